package com.belnoro.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * This {@link VideoView} scales the video to fit inside the view while keeping the video's aspect ratio.
 */
public class AspectRatioVideoView extends VideoView {

    /**
     * Both sizes stay 0 until setVideoSize is called, and onMeasure falls back to VideoView's own
     * measuring while either is not positive.
     */
    private int    mVideoWidth  = 0;
    private int    mVideoHeight = 0;

    public AspectRatioVideoView(Context context) {
        this(context, null);
    }

    public AspectRatioVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mVideoWidth <= 0 || mVideoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            float heightFactor = (float) mVideoHeight / MeasureSpec.getSize(heightMeasureSpec);
            float widthFactor = (float) mVideoWidth / MeasureSpec.getSize(widthMeasureSpec);

            int newHeight;
            int newWidth;

            // Dividing by the larger ratio keeps both sides within the offered size. Example:
            // a 1280x720 video in a 640x640 view gives factors 1.125 and 2, so it measures
            // 640x360.
            if (heightFactor > widthFactor) {
                newHeight = (int) Math.ceil(mVideoHeight / heightFactor);
                newWidth = (int) Math.ceil(mVideoWidth / heightFactor);
            } else {
                newHeight = (int) Math.ceil(mVideoHeight / widthFactor);
                newWidth = (int) Math.ceil(mVideoWidth / widthFactor);
            }

            setMeasuredDimension(newWidth, newHeight);
        }
    }

    /**
     * Fixes the surface buffer to the video size and requests a layout so onMeasure can apply the
     * ratio.
     */
    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        requestLayout();
        invalidate();
    }
}
