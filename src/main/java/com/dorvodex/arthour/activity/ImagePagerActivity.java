/*
 * Shows the image URLs passed in the intent as a swipeable pager, one ImageDetailFragment per URL,
 * with a "current of total" indicator. The "method" extra picks a mode: "work" shows an author
 * card with a flower toggle backed by Api calls, "view" hides the card, and "handle" hides card
 * and indicator and shows a delete button. In handle mode picList and fragments are edited
 * together, and setMyResult hands the remaining URLs back when the screen closes. The visible page
 * is saved under STATE_POSITION and read back when the layout is rebuilt.
 */
package com.dorvodex.arthour.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.dorvodex.arthour.R;
import com.dorvodex.arthour.base.BaseActivity;
import com.dorvodex.arthour.bean.beans.FriendCircleList;
import com.dorvodex.arthour.bean.entity.BaseEntity;
import com.dorvodex.arthour.bean.entity.StrEntity;
import com.dorvodex.arthour.fragments.FriendFragment;
import com.dorvodex.arthour.fragments.ImageDetailFragment;
import com.dorvodex.arthour.interfaces.Cback;
import com.dorvodex.arthour.net.Api;
import com.dorvodex.arthour.view.HackyViewPager;
import com.dorvodex.arthour.view.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ImagePagerActivity extends BaseActivity {

    /**
     * Bundle key for the current pager index, written in onSaveInstanceState and read in
     * initViews.
     */
    private static final String STATE_POSITION = "STATE_POSITION";
    public static final String EXTRA_IMAGE_INDEX = "image_index";
    public static final String EXTRA_IMAGE_URLS = "image_urls";
    public static final String EXTRA_USER_ID = "User_ID";

    private HackyViewPager mPager;
    private int pagerPosition;
    private TextView indicator;
    /**
     * Mode string from the "method" extra; it decides which controls initViews shows and whether
     * setMyResult returns anything.
     */
    private String method;

    /**
     * URLs still shown, kept index-aligned with fragments; in handle mode this list is the
     * returned result.
     */
    public ArrayList<String> picList;
    /**
     * One fragment per entry of picList at the same index; the adapter holds this same list, so
     * removing from it changes what the pager counts.
     */
    private ArrayList<Fragment> fragments;
    private ImagePagerAdapter mAdapter;
    private FriendCircleList circle;
    /**
     * Set before a flower request starts and cleared by either callback, so a second tap cannot
     * start an overlapping request.
     */
    private boolean block = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the page the user is on so a recreated activity opens on it instead of the
        // intent's starting index.
        outState.putInt(STATE_POSITION, mPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void clickButton(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                setMyResult();
                finish();
                break;
            case R.id.del_btn:
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle("确定删除这张图片吗?");
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (picList.size() > 0) {
                            // Both removals use the same current index, which keeps picList and
                            // fragments aligned; e.g. with three images on the second page, index
                            // 1 goes from both lists.
                            picList.remove(mPager.getCurrentItem());
                            fragments.remove(mPager.getCurrentItem());
                            // Deleting the last image closes the screen, returning an empty list
                            // in handle mode.
                            if (picList.size() == 0) {
                                setMyResult();
                                finish();
                            } else {
                                // Because getItemPosition returns POSITION_NONE, this makes the
                                // pager drop and rebuild every page rather than keep stale
                                // fragments at shifted indices.
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }
    }

    /**
     * Only handle mode sets a result, so callers in the other modes receive no data; both the back
     * button and onBackPressed call this before finishing.
     */
    private void setMyResult() {
        if ("handle".equals(method)) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("result", picList);
            setResult(RESULT_OK, intent);
        }
    }

    @Override
    public void onBackPressed() {
        setMyResult();
        super.onBackPressed();
    }

    @Override
    protected void initViews() {

        setContentView(R.layout.activity_image_pager);

        // The URL list from the caller becomes the working list that deletions edit in place.
        picList = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
        String userId = getIntent().getStringExtra(EXTRA_USER_ID);

        fragments = new ArrayList<>();

        // Builds every fragment up front, each given the same user id, so fragments.get(i) always
        // matches picList.get(i).
        for (int i = 0; i < picList.size(); i++) {
            fragments.add(ImageDetailFragment.newInstance(picList.get(i),userId));
        }
        method = getIntent().getStringExtra("method");
        pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);

        mPager = findViewById(R.id.pager);
        // Keeps two pages on each side of the current one alive, so nearby images need no reload
        // when swiping back.
        mPager.setOffscreenPageLimit(2);
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), fragments);
        mPager.setAdapter(mAdapter);
        indicator = findViewById(R.id.indicator);

        // The indicator starts at 1 of the page count; later values come from the scroll listener.
        CharSequence text = getString(R.string.viewpager_indicator, 1, mPager.getAdapter().getCount());
        indicator.setText(text);
        // 更新下标
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Shows the 1-based position, e.g. index 2 of 5 displays as 3 of 5.
                CharSequence text = getString(R.string.viewpager_indicator, position + 1, mPager.getAdapter().getCount());
                indicator.setText(text);
            }

            @Override
            public void onPageSelected(int position) {
            }

        });
        // A saved position takes precedence over the EXTRA_IMAGE_INDEX value read earlier.
        if (getSavedInstanceState() != null) {
            pagerPosition = getSavedInstanceState().getInt(STATE_POSITION);
        }
        mPager.setCurrentItem(pagerPosition);
        if (method.equals("work")){
            findViewById(R.id.card_view).setVisibility(View.VISIBLE);
            circle = getIntent().getParcelableExtra("circles");
            if (circle != null){
                Glide.with(this).load(circle.getAuthorPortrait()).into((RoundedImageView) findViewById(R.id.pic_iv));
                ((TextView)findViewById(R.id.name_tv)).setText(circle.getAuthorName());
                if (circle.getCreateDate() != null){
                    ((TextView)findViewById(R.id.date_tv)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(circle.getCreateDate()));
                }
                if (circle.getFlowerCount() != null){
                    ((TextView)findViewById(R.id.hot_tv)).setText(circle.getFlowerCount()+"");
                }
            }
            final int active = Color.parseColor("#FF8E16");
            final int normal = Color.parseColor("#999999");
            // A non-null collection id means the flower is already given, so the filled icon is
            // shown; otherwise the empty one.
            if (circle != null && circle.getCollectionId() != null) {
                Glide.with(context).load(R.mipmap.flower).into((ImageView) findViewById(R.id.flower_iv));
            } else {
                Glide.with(context).load(R.mipmap.flower0).into((ImageView) findViewById(R.id.flower_iv));
            }
            findViewById(R.id.flower).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps while a request is in flight, and without a circle. Both
                    // callbacks of each request clear the flag, on the UI thread.
                    if (!block && circle != null) {
                        block = true;
                        // With a collection id the tap cancels the flower; otherwise, if the item
                        // has an id, it adds one.
                        if (circle.getCollectionId() != null) {
                            showProgressDialog(true);
                            Api.INSTANCE.cancelZan(circle.getCollectionId(), new Cback<BaseEntity>() {
                                @Override
                                public void onSuccess(BaseEntity entity) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            block = false;
                                            dialogCancel();
                                            Glide.with(context).load(R.mipmap.flower0).into((ImageView) findViewById(R.id.flower_iv));
                                            // Lowers the count by one after a cancel, e.g. 6
                                            // becomes 5; a missing count becomes 0.
                                            circle.setFlowerCount(circle.getFlowerCount() != null ? circle.getFlowerCount() - 1 : 0);
                                            ((TextView)findViewById(R.id.hot_tv)).setText(circle.getFlowerCount()+"");
                                            // Clearing the id makes the next tap take the add
                                            // branch.
                                            circle.setCollectionId(null);
                                            // Flags FriendFragment to reload so its list reflects
                                            // the changed flower state.
                                            FriendFragment.Companion.setNeedRefresh(true);
                                        }
                                    });
                                }

                                @Override
                                public void onErr(final int errCode, final String errorDesc) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            block = false;
                                            dialogCancel();
                                            showErrMsg(errCode, errorDesc);
                                        }
                                    });
                                }
                            });
                        } else if (circle.getId() != null) {
                            showProgressDialog(true);
                            Api.INSTANCE.addZan(circle.getId(), new Cback<StrEntity>() {
                                @Override
                                public void onSuccess(StrEntity data) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            block = false;
                                            dialogCancel();
                                            Glide.with(context).load(R.mipmap.flower).into((ImageView) findViewById(R.id.flower_iv));
                                            // Raises the count by one after an add, e.g. 5 becomes
                                            // 6; a missing count starts at 1.
                                            circle.setFlowerCount(circle.getFlowerCount() != null ? circle.getFlowerCount() + 1 : 1);
                                            ((TextView)findViewById(R.id.hot_tv)).setText(circle.getFlowerCount()+"");
                                            // Stores the id returned by the server, which the next
                                            // tap passes to cancelZan.
                                            circle.setCollectionId(data.getData());
                                            FriendFragment.Companion.setNeedRefresh(true);
                                        }
                                    });
                                }

                                @Override
                                public void onErr(final int errCode, final String errorDesc) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            block = false;
                                            dialogCancel();
                                            showErrMsg(errCode, errorDesc);
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            });
        } else if (method.equals("view")){
            findViewById(R.id.card_view).setVisibility(View.GONE);
        } else if (method.equals("handle")) {
            findViewById(R.id.card_view).setVisibility(View.GONE);
            findViewById(R.id.indicator).setVisibility(View.GONE);
            findViewById(R.id.del_btn).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Serves fragments straight from the activity's shared list, so getCount and getItem follow
     * deletions made there.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments;

        private ImagePagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone forces a full rebuild on notifyDataSetChanged, which is
            // needed because deletions shift the remaining fragments to new indices.
            return POSITION_NONE;
        }

    }

}
