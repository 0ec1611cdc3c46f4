/*
 * Plays a GIF resource through android.graphics.Movie. setMovieResource decodes the resource and
 * resets the start time, and onMeasure uses the GIF's own size as the preferred size. onDraw picks
 * the frame from the elapsed time, scales it to fit and centres it, then schedules the next frame
 * while the view is visible.
 */
package com.lordelin.identifiar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 用 Movie 播放 res 中的 gif，按比例缩放居中，循环播放
 */
public class GifMovieView extends View {
    private Movie movie;
    private long movieStart;

    public GifMovieView(Context context) {
        this(context, null);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie 需要软件绘制
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int resId) {
        // Movie.decodeStream returns null for data it cannot decode; onMeasure and onDraw both
        // handle a null movie.
        movie = Movie.decodeStream(getResources().openRawResource(resId));
        movieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // resolveSize takes the GIF's size unless the parent sets an exact size or a smaller
        // maximum.
        setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec),
                resolveSize(movie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Zero means the playback has not started; the first draw after loading sets the starting
        // time.
        if (movieStart == 0) {
            movieStart = now;
        }
        // Uses a one-second loop when the GIF reports no duration, which avoids a modulo by zero.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        // Wraps the elapsed time into one loop: after 2500 ms with a 1000 ms GIF, the frame shown
        // is the one at 500.
        movie.setTime((int) ((now - movieStart) % duration));

        // Fit-inside scale. A 200x100 GIF in a 300x300 view gets min(1.5, 3) = 1.5, so it is drawn
        // at 300x150 and moved down 75 px.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Redraws on every animation frame while visible. Once the view is hidden the loop stops
        // until something invalidates it again.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
