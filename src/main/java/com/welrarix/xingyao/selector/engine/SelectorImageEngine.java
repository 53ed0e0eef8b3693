/*
 * A single shared ImageEngine that hands PictureSelector's image loads to Glide. Full-size loads
 * go in unchanged, while folder covers and grid thumbnails are center-cropped. The long-image
 * variant ignores the scale view and the completion callback and loads into the plain ImageView.
 */
package com.welrarix.xingyao.selector.engine;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * PictureSelector用Glide加载图片
 */
public class SelectorImageEngine implements ImageEngine {
    /**
     * The engine holds no state, so one eagerly created instance is shared through getInstance.
     */
    private static final SelectorImageEngine INSTANCE = new SelectorImageEngine();

    public static SelectorImageEngine getInstance() {
        return INSTANCE;
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView, SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
        loadImage(context, url, imageView);
    }

    @Override
    public void loadFolderImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).centerCrop().into(imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        // Grid cells reuse the folder load, so they get the same center crop.
        loadFolderImage(context, url, imageView);
    }
}
