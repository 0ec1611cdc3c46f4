/*
 * Scanning indicator drawn on a canvas. startAnim moves a progress field from 0 to 1 over 1.2
 * seconds and redraws on each update. onDraw takes both the scan line's position and the overall
 * opacity from that progress. When the animator ends, the registered listener, if any, is
 * notified.
 */
package com.lordelin.identifiar.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 等待识别时的扫描标记：四角框加一条自上而下扫过的线，淡入淡出，结束后回调 onAnimFinishListener
 */
public class LineView extends View {
    private static final long DURATION = 1200;

    /**
     * One shared paint; its colour and stroke are set in the constructor and only its alpha
     * changes per frame.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at 0, which gives alpha 0, so the view draws nothing visible before startAnim runs.
     */
    private float progress;// 0..1
    private onAnimFinishListener listener;

    public LineView(Context context) {
        this(context, null);
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnAnimFinishListener(onAnimFinishListener listener) {
        this.listener = listener;
    }

    public void startAnim() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each animator update stores the new value and asks for a redraw, and onDraw
                // reads it.
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Also called after a cancel, since Android follows onAnimationCancel with
                // onAnimationEnd.
                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The corner arm length is a quarter of the shorter side, so a 400x200 view has 50 px
        // arms. The alpha set next peaks at 255 at progress 0.5 and is about 180 at 0.25.
        float w = getWidth(), h = getHeight(), c = Math.min(w, h) / 4;
        // 中间最亮，两头透明
        paint.setAlpha((int) (255 * Math.sin(Math.PI * progress)));
        // Four L shapes made of eight segments with four floats each: every corner draws a
        // horizontal and a vertical arm of length c from its corner point.
        float[] corners = {
                0, 0, c, 0, 0, 0, 0, c,
                w, 0, w - c, 0, w, 0, w, c,
                0, h, c, h, 0, h, 0, h - c,
                w, h, w - c, h, w, h, w, h - c};
        canvas.drawLines(corners, paint);
        // The line moves from top to bottom, kept half an arm length in from each side.
        float y = h * progress;
        canvas.drawLine(c / 2, y, w - c / 2, y, paint);
    }

    public interface onAnimFinishListener {
        void onFinish();
    }
}
