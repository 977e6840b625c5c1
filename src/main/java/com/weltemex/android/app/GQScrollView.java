/*
 * A scroll view that, while clicks are disabled, steals the finger-lift from its children so none
 * of them registers a click, and tells an optional listener each time this happens.
 */
package com.weltemex.android.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.weltemex.android.app.util.LogUtils;

public class GQScrollView extends ScrollView {
    public static final String TAG = LogUtils.makeLogTag(GQScrollView.class);

    /**
     * Starts false, so touches pass through normally until setDisableClicks(true) is called.
     */
    public boolean clicksDisabled = false;
    public OnClickWhileDisabledListener clickWhileDisabledListener;

    public interface OnClickWhileDisabledListener {
        void onClickWhileDisabled();
    }

    public GQScrollView(Context context) {
        super(context);
    }

    public GQScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GQScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDisableClicks(boolean disableClicks) {
        clicksDisabled = disableClicks;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only ACTION_UP is intercepted, so down and move events still go through the normal path
        // and scrolling keeps working. Taking the up event makes the touched child receive a
        // cancel instead of completing its click.
        if (clicksDisabled && ev.getAction() == MotionEvent.ACTION_UP) {
            if (clickWhileDisabledListener != null) {
                clickWhileDisabledListener.onClickWhileDisabled();
            }
            return true; // Intercept the event
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setOnClickWhileDisabledListener(OnClickWhileDisabledListener listener) {
        this.clickWhileDisabledListener = listener;
    }
}
