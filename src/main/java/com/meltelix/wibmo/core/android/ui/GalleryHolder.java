/*
 * Gallery whose user scrolling can be switched off: while disabled it swallows touches and left or
 * right d-pad keys, and every fling has its horizontal speed dropped.
 */
package com.meltelix.wibmo.core.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class GalleryHolder extends Gallery {
	/**
	 * Starts false, so scrolling works until setScrollingEnabled(false) is called.
	 */
	private boolean scrollingDisabled = false;
	
	public GalleryHolder(Context context) {
		super(context);
	}
	
	public GalleryHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GalleryHolder(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ( scrollingDisabled ){
            // Returning true reports the event as handled, so the Gallery's own touch handling
            // never runs.
            return true;
        }
        // free scrolling of gallery
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if ( scrollingDisabled ){
                    return true;
                }else{
                    return super.onKeyDown(keyCode, event);
                }

            // Other keys always reach the Gallery, even while scrolling is disabled.
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public void setScrollingEnabled(boolean enabled){
        scrollingDisabled = !enabled;
    }

    /**
     * velocityX is replaced by 0 whether or not scrolling is enabled, so a fling adds no sideways
     * momentum.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // keep fling actions vertical in case of need
        return super.onFling(e1, e2, 0f, velocityY);
    }
}
