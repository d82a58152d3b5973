/*
 * Builds an auto-advancing banner carousel: it inflates a layout holding a ViewPager and a row of
 * dot indicators, fills the pager with rounded images loaded by Glide, and moves to the next page
 * every five seconds. setCoverData and setBookCoverData both clear the shared page and dot lists,
 * add one image and one dot per item, and then call setADImage. setADImage lights the first dot,
 * starts the timer when there are at least two pages, refreshes the adapter and returns to page 0.
 * The page-change listener keeps the lit dot in step with the pager, and pause, resume and destroy
 * control the timer.
 */
package com.dorvodex.arthour.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.dorvodex.arthour.MyApplication;
import com.dorvodex.arthour.R;
import com.dorvodex.arthour.activity.BookDetailActivity;
import com.dorvodex.arthour.activity.ImagePagerActivity;
import com.dorvodex.arthour.activity.StaticWebActivity;
import com.dorvodex.arthour.adapter.ViewPagerAdapter;
import com.dorvodex.arthour.bean.beans.BannerBean;
import com.dorvodex.arthour.bean.beans.QualityBookBean;
import com.dorvodex.arthour.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ADView {

    /**
     * Root view set by initView; it stays null when the constructor gets a null context, so
     * getRootView then returns null.
     */
    private View view;

    // 广告图片指示器列表
    private List<View> imgIndicators;
    // 广告图片列表
    private List<View> ad_imgs;
    private ViewPager adImageViewpager;
    private LinearLayout imgIndicatorsLayout;
    /**
     * Built once around ad_imgs; setADImage calls notifyDataSetChanged after each rebuild of that
     * list.
     */
    private ViewPagerAdapter mViewPagerAdapter;
    private List<String> ad_img_urls = new ArrayList<>();
    private Timer mADTimer;
    private Context context;
    /**
     * Read by the timer on each tick; while it is true the page stays put, but the timer keeps
     * running.
     */
    private boolean pause = false;
    int z = 0;

    public ADView(Context context) {
        if (context == null) {
            return;
        }
        this.context = context;
        view = initView(LayoutInflater.from(context));
    }

    public View getRootView() {
        return view;
    }

    /**
     * The listener repaints every dot on each page selection: dot_ck for the selected index and
     * dot_uc for the rest, so selecting page 2 of 4 lights only the third dot.
     */
    public View initView(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.view_ad, null);
        ad_imgs = new ArrayList<View>();
        imgIndicators = new ArrayList<View>();
        adImageViewpager = view.findViewById(R.id.ad_img_viewpager);
        imgIndicatorsLayout = view.findViewById(R.id.bottom_dot_layout);
        //设置适配器
        mViewPagerAdapter = new ViewPagerAdapter(ad_imgs);
        adImageViewpager.setAdapter(mViewPagerAdapter);
        //页面切换时更新指示器
        adImageViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < imgIndicators.size(); i++) {
                    if (position == i) {
                        imgIndicators.get(i).setBackgroundResource(R.drawable.dot_ck);
                    } else {
                        imgIndicators.get(i).setBackgroundResource(R.drawable.dot_uc);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return view;
    }

    /**
     * 设置轮播图数据
     */

    public void setCoverData(List<BannerBean> list) {
        // Sorts the caller's list in place by ascending show order; comparing orders 3 and 1 gives
        // 2, so the banner with order 1 comes first.
        Collections.sort(list, new Comparator<BannerBean>() {
            @Override
            public int compare(BannerBean o1, BannerBean o2) {
                return o1.getShowOrder() - o2.getShowOrder();
            }
        });
        List<BannerBean> blist = new ArrayList<>();
        // Keeps only banners for the current device class: "phone" banners when the device is not
        // a pad and "pad" banners when it is; any other device type, including null, is dropped.
        boolean ispad = MyApplication.Companion.isPad();
        for (int i = 0; i < list.size(); i++) {
            BannerBean bean = list.get(i);
            if ("phone".equals(bean.getDeviceType())) {
                if (!ispad) {
                    blist.add(bean);
                }
            } else {
                if ("pad".equals(bean.getDeviceType())) {
                    if (ispad) {
                        blist.add(bean);
                    }
                }
            }
        }
        // Clearing first lets a repeated call replace the pages instead of appending to them; when
        // nothing passes the filter, the pager ends up with no pages.
        ad_imgs.clear();
        imgIndicators.clear();
        imgIndicatorsLayout.removeAllViews();
        if (blist.size() > 0) {
            for (int i = 0; i < blist.size(); i++) {
                RoundedImageView imageView = new RoundedImageView(context);
                imageView.setCornerRadius(R.dimen.dp10);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The click handler reads blist by this captured index when it is clicked.
                final int finalI = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BannerBean bean = blist.get(finalI);
                        // An empty content string makes the click do nothing. With "app", the
                        // content is passed as the book id; with "html", it is passed as the URL,
                        // with the name as the title; any other type is ignored.
                        if (!TextUtils.isEmpty(bean.getContent())) {
                            if ("app".equals(bean.getType())) {//书籍详情
                                context.startActivity(new Intent(context, BookDetailActivity.class)
                                        .putExtra("bookId", bean.getContent()));
                            } else if ("html".equals(bean.getType())) {
                                context.startActivity(new Intent(context, StaticWebActivity.class)
                                        .putExtra("type", "data")
                                        .putExtra("title", bean.getName())
                                        .putExtra("url", bean.getContent()));
                            }

                        }

                    }
                });
                if (context != null) {
                    // Loads asynchronously and shows error_short if the load fails.
                    Glide.with(context).load(blist.get(i).getImage())
                            .error(R.mipmap.error_short)
                            .into(imageView);
                }
                ad_imgs.add(imageView);
                addImageIndicator();
            }
        }
        setADImage();
    }

    /**
     * Same rebuild as setCoverData, but with no sorting or device filtering; each page opens the
     * book detail screen for its own book id.
     */
    public void setBookCoverData(List<QualityBookBean> list) {
        ad_imgs.clear();
        imgIndicators.clear();
        imgIndicatorsLayout.removeAllViews();
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                RoundedImageView imageView = new RoundedImageView(context);
                imageView.setCornerRadius(R.dimen.dp10);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                final int finalI = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QualityBookBean bean = list.get(finalI);
                        context.startActivity(new Intent(context, BookDetailActivity.class)
                                .putExtra("bookId", bean.getBookId()));
                    }
                });
                if (context != null) {
                    Glide.with(context).load(list.get(i).getBookBigImage())
                            .error(R.mipmap.error_short)
                            .into(imageView);
                }
                ad_imgs.add(imageView);
                addImageIndicator();
            }
        }
        setADImage();
    }

    /**
     * Opens the full-screen image pager in "view" mode at the given index of the URL list.
     */
    private void imageBrowser(int position, ArrayList<String> urls) {
        Intent intent = new Intent(context, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        intent.putExtra("method", "view");
        context.startActivity(intent);
    }

    /**
     * Must run after the page and dot lists are rebuilt, since it reads both sizes.
     */
    private void setADImage() {
        //如果存在广告图
        if (imgIndicators.size() > 0) {
            imgIndicators.get(0).setBackgroundResource(R.drawable.dot_ck);
        }
        //多于1张图才进行轮播
        if (ad_imgs.size() > 1) {
            setADTimerTask();
        }
        mViewPagerAdapter.notifyDataSetChanged();
        // Returning to page 0 keeps the pager in step with the dot lit just above.
        adImageViewpager.setCurrentItem(0);
    }

    private void addImageIndicator() {
        ImageView imageView = new ImageView(context);
        // Each dot is 6 dp square, with margins of 5 raw pixels on each side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ScreenUtils.Companion.dp2px(context, 6.0F), ScreenUtils.Companion.dp2px(context, 6.0F));
        lp.leftMargin = 5;
        lp.rightMargin = 5;
        imageView.setLayoutParams(lp);
        imageView.setBackgroundResource(R.drawable.dot_uc);
        imgIndicators.add(imageView);
        imgIndicatorsLayout.addView(imageView);
        // The row is set visible only once a second dot exists; with a single page, the layout's
        // own visibility applies.
        if (imgIndicators.size() > 1) {
            imgIndicatorsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 开启轮播的任务
     */
    private void setADTimerTask() {
        // Cancelling the previous timer keeps repeated data loads from stacking several timers
        // that would each advance the pager.
        if (mADTimer != null) {
            mADTimer.cancel();
            mADTimer = null;
        }
        mADTimer = new Timer();
        mADTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!pause) {
                            int position = adImageViewpager.getCurrentItem();
                            // Wraps around: on the last of 3 pages (index 2) it goes back to 0,
                            // otherwise it moves to the next index.
                            if (position == ad_imgs.size() - 1) {
                                position = 0;
                            } else {
                                position++;
                            }
                            adImageViewpager.setCurrentItem(position);
                        }
                    }
                });

            }
        }, 5 * 1000, 5 * 1000);
    }

    /**
     * 暂停轮播
     */
    public void pause() {
        pause = true;
    }

    public void resume() {
        pause = false;
    }

    /**
     * Unlike pause, this stops the timer thread; auto-advance restarts only when a later data load
     * calls setADTimerTask.
     */
    public void destroy() {
        if (mADTimer != null) {
            mADTimer.cancel();
        }
    }
}
