/*
 * A fragment that shows one image from a web address or a local path. The source goes in through
 * the arguments, and onCreateView builds a full-size ImageView that Universal Image Loader fills.
 */
package com.solnelix.runningman.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 显示一张图片，可以是网址也可以是本地文件路径
 */
public class ImageDetailFragment extends Fragment {

    private static final String URL_KEY = "url";

    /**
     * The url is kept in the arguments bundle, so it is restored when the system recreates the
     * fragment.
     */
    public static ImageDetailFragment newInstance(String url) {
        ImageDetailFragment fragment = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putString(URL_KEY, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // FIT_CENTER keeps the aspect ratio and shows the whole image inside the view.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String url = getArguments().getString(URL_KEY);
        // A local path (a receipt photo) has no scheme; Universal Image Loader reads it as file://.
        if (!url.contains("://")) {
            url = "file://" + url;
        }
        ImageLoader.getInstance().displayImage(url, imageView);
        return imageView;
    }
}
