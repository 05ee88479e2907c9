/*
 * Shows a swipeable full-screen gallery of the image URLs passed in the EXTRA_IMAGE_URLS extra,
 * with one ImageDetailFragment per page. A row of dot icons marks the current page. onCreate
 * builds the adapter and the dots from the same array and then restores the saved page index.
 * onPageSelected keeps one dot white and the rest gray as the user swipes. The current page
 * survives recreation through onSaveInstanceState under STATE_POSITION.
 */
package com.solnelix.runningman.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.solnelix.runningman.R;
import com.solnelix.runningman.view.HackyViewPager;
import com.solnelix.runningman.view.ImageDetailFragment;
import com.solnelix.runningman.widget.FontIconView;

/**
 * Image Pager
 */
public class ImagePagerActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    private static final String STATE_POSITION = "STATE_POSITION";
    /**
     * Callers put a String[] of image URLs under this key; the order of the array is the page
     * order.
     */
    public static final String EXTRA_IMAGE_URLS = "image_urls";

    private String[] images;
    private HackyViewPager mPager;
    private ImagePagerAdapter mAdapter;
    private LinearLayout dotLayout;
    /**
     * Parallel to images: dots[i] is the indicator for page i, so both arrays have the same
     * length.
     */
    private FontIconView[] dots;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail_pager);
        images = getIntent().getStringArrayExtra(EXTRA_IMAGE_URLS);

        mPager = (HackyViewPager) findViewById(R.id.imageViewPager);
        mPager.addOnPageChangeListener(this);
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), images);
        mPager.setAdapter(mAdapter);
        dotLayout = (LinearLayout) findViewById(R.id.dotLayout);

        initDots();

        // Defaults to the first page; after recreation the saved index is used instead, so a
        // rotation while on page 2 reopens page 2.
        int pagerPosition = 0;
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }
        mPager.setCurrentItem(pagerPosition);
        // Highlights the starting dot directly; every other dot keeps the gray set in initDots.
        dots[pagerPosition].setTextColor(Color.WHITE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, mPager.getCurrentItem());
    }

    /**
     * 初始化小点
     */
    private void initDots() {
        // Builds one dot per URL, each a FontIconView showing the icon_dot glyph at 30sp, and
        // appends them in order to dotLayout.
        dots = new FontIconView[images.length];
        for (int i = 0; i < images.length; i++) {
            FontIconView dot = new FontIconView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            dot.setLayoutParams(params);
            dot.setTextColor(Color.GRAY);
            dot.setText(R.string.icon_dot);
            dot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            dots[i] = dot;
            dotLayout.addView(dot);
        }
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps only their saved state, so
     * memory stays bounded for long image lists.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public String[] images;

        public ImagePagerAdapter(FragmentManager fm, String[] images) {
            super(fm);
            this.images = images;
        }

        @Override
        public int getCount() {
            // A null array yields zero pages from the adapter instead of an exception.
            return images == null ? 0 : images.length;
        }

        @Override
        public Fragment getItem(int position) {
            String url = images[position];
            return ImageDetailFragment.newInstance(url);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The range check keeps the dots index valid; with 3 images and position 1, dot 1 turns
        // white while dots 0 and 2 turn gray.
        if ((position >= 0) && (position <= images.length - 1)) {
            for (int i = 0; i < images.length; i++) {
                if (i == position) {
                    dots[i].setTextColor(Color.WHITE);
                } else {
                    dots[i].setTextColor(Color.GRAY);
                }
            }
        }
    }
}
