package com.dorvodex.arthour.fragments

import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.dorvodex.arthour.base.BaseFragment

/**
 * One page of ImagePagerActivity: the image at "url", fitted to the screen.
 */
class ImageDetailFragment : BaseFragment() {

    companion object {
        /** userId (the author of the image) is taken for the caller's sake; the page does not use it. */
        @JvmStatic
        fun newInstance(url: String?, userId: String?): Fragment {
            val fragment = ImageDetailFragment()
            val bundle = Bundle()
            bundle.putString("url", url)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initViews() {
        val iv = ImageView(requireActivity())
        iv.scaleType = ImageView.ScaleType.FIT_CENTER
        v = iv
        Glide.with(this).load(arguments?.getString("url")).into(iv)
    }
}
