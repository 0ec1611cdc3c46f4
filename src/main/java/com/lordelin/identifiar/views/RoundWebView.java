/*
 * A WebView with rounded corners. Every draw clips the canvas to a rounded rectangle that matches
 * the visible area, then lets the normal drawing run. The path and rectangle are reused from frame
 * to frame instead of being created for each draw.
 */
package com.lordelin.identifiar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 圆角 WebView：绘制时按可见区域裁出圆角
 */
public class RoundWebView extends WebView {
    private Path path = new Path();
    private RectF rect = new RectF();
    private float radius;

    public RoundWebView(Context context) {
        this(context, null);
    }

    public RoundWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public RoundWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A 10 dp corner radius, which is 30 px on a 3x density screen.
        radius = 10 * getResources().getDisplayMetrics().density;
    }

    @Override
    public void draw(Canvas canvas) {
        // 画布已按滚动偏移平移，可见区域从 (scrollX, scrollY) 开始
        rect.set(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
        // Reset on every frame because scrolling moves the rectangle.
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(path);
        super.draw(canvas);
        // Restores to the saved count so the clip does not affect later drawing on the shared
        // canvas.
        canvas.restoreToCount(save);
    }
}
