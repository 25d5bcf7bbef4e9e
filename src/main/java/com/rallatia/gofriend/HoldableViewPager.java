/*
 * A ViewPager that can be locked: while the hold flag is set, both touch entry points return false
 * without calling the superclass, so swipes do not move pages and page changes come from code such
 * as tab selection.
 */
package com.rallatia.gofriend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class HoldableViewPager extends ViewPager {

    boolean swipeHold=false;

    public HoldableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * タッチイベント処理
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Returning false here means the pager does not intercept, so child views inside the page
        // still receive and handle the gesture themselves.
        if(swipeHold){
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * タッチイベント処理
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if(swipeHold){
            return false;
        }
        return super.onTouchEvent(ev);
    }


    /**
     * スワイプホールドの変更
     * @param isHold trueでスワイプを無効化
     */
    public void setSwipeHold(boolean isHold){
        swipeHold=isHold;
    }
}
