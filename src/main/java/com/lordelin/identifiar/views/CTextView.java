/*
 * Floating label that plays a one-time appear, rise and fade animation. The caller positions the
 * view, can register a finish listener, and then calls startAnim. startAnim runs alpha, scale and
 * vertical movement together for two seconds and notifies the listener when the set ends.
 */
package com.lordelin.identifiar.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 识别结果的浮动文字：淡入放大、向上飘、再淡出，结束后回调 onAnimFinishListener
 */
public class CTextView extends TextView {
    private static final long DURATION = 2000;

    /**
     * Optional; a null listener means the animation just ends without notice.
     */
    private onAnimFinishListener listener;

    public CTextView(Context context) {
        super(context);
    }

    public CTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnAnimFinishListener(onAnimFinishListener listener) {
        this.listener = listener;
    }

    /**
     * 从调用者设置的位置(setY)开始向上飘 30dp
     */
    public void startAnim() {
        float rise = 30 * getResources().getDisplayMetrics().density;
        // Four keyframes spread evenly over the duration: the label fades in during the first
        // third, stays fully visible, and fades out in the last third.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f, 1f, 0f);
        // Starts at 60% size and grows to full size around the view's pivot, which is its centre
        // by default.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 0.6f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 0.6f, 1f);
        // Reads the current y when the call is made, so the caller must set the position first. On
        // a 3x density screen the label rises 90 px.
        ObjectAnimator up = ObjectAnimator.ofFloat(this, "y", getY(), getY() - rise);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(alpha, scaleX, scaleY, up);
        set.setDuration(DURATION);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Android also calls onAnimationEnd after a cancel, so the listener is notified in
                // both cases.
                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
        set.start();
    }

    public interface onAnimFinishListener {
        void onFinish();
    }
}
