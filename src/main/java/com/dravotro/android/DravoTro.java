/*
 * Lays out a horizontal strip of adapter views centred on a selected position, shifted by a
 * fractional offset measured in items, and scales and fades each child by its distance from the
 * centre. Touch events go to a GestureDetector. Its scroll callback changes the offset directly
 * through scrollByItems. Fling, tap and finger release call animateTo, which animates the offset
 * with a ValueAnimator and, on a normal end, resets it to zero and calls select. fill is the one
 * placement routine: most paths that change mSelected or mOffset call it directly, and setAdapter
 * reaches it through requestLayout. fill reuses still-visible children by position and parks the
 * rest in mPool, where obtain hands them back to the adapter. mStep, one item's width plus
 * spacing, is measured from a real child and drives every conversion between pixels and items.
 */
package com.dravotro.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

import us.feras.ecogallery.EcoGalleryAdapterView;

/**
 * 横向画廊：选中项居中并按 selectedScale 放大，其余按 unselectedAlpha 半透明；
 * 拖动、快速滑动或点击某项会在 animationDuration 内滚到新的选中项并回调监听。
 * 只为屏幕上可见的位置建 View，所以适配器可以报一个近乎无限的数量。
 */
public class DravoTro extends EcoGalleryAdapterView<SpinnerAdapter> {
    /**
     * Values of the scalePivot attribute; any other value puts the scale pivot at the child's
     * bottom edge, as chosen in fill.
     */
    private static final int PIVOT_TOP = 0, PIVOT_CENTER = 1;

    /**
     * Read once from XML attributes in the constructor; nothing in this class changes them
     * afterwards.
     */
    private int mGravity, mDuration, mSpacing, mPivot;
    private float mUnselectedAlpha, mSelectedScale;

    private SpinnerAdapter mAdapter;
    private OnItemSelectedListener mListener;
    /**
     * Adapter position that sits at the centre when mOffset is zero; only select and setAdapter
     * assign it.
     */
    private int mSelected;
    // 偏离选中项的距离（单位：项），拖动和动画时改变
    private float mOffset;
    /**
     * Zero means not yet measured, and fill treats it as the signal to measure a view first. Each
     * obtain overwrites it from the view it just measured and keeps it at least 1, so the
     * divisions by mStep never divide by zero.
     */
    private int mStep;// 一项的宽度加间距
    /**
     * Children are appended in position order, so child i shows position mFirst + i.
     */
    private int mFirst;// 第一个子 View 对应的位置
    /**
     * Views taken out of the layout and waiting to be passed back to the adapter as convertView;
     * obtain takes from the end.
     */
    private List<View> mPool = new ArrayList<>();
    /**
     * The current offset animation, or null before the first one; it is cancelled by a new
     * animateTo, a touch-down and setSelection.
     */
    private ValueAnimator mAnimator;
    private GestureDetector mDetector;

    public DravoTro(Context context) {
        this(context, null);
    }

    public DravoTro(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DravoTro(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attribute defaults are vertical centring, 400 ms, half alpha for unselected items, no
        // spacing, no extra scale and a centre pivot.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DravoTro, defStyle, 0);
        mGravity = a.getInt(R.styleable.DravoTro_dravoTro_gravity, Gravity.CENTER_VERTICAL);
        mDuration = a.getInt(R.styleable.DravoTro_dravoTro_animationDuration, 400);
        mUnselectedAlpha = a.getFloat(R.styleable.DravoTro_dravoTro_unselectedAlpha, 0.5f);
        mSpacing = a.getDimensionPixelSize(R.styleable.DravoTro_dravoTro_spacing, 0);
        mSelectedScale = a.getFloat(R.styleable.DravoTro_dravoTro_selectedScale, 1f);
        mPivot = a.getInt(R.styleable.DravoTro_dravoTro_scalePivot, PIVOT_CENTER);
        a.recycle();
        // Without this, getChildDrawingOrder is never consulted and the selected child could not
        // be drawn on top.
        setChildrenDrawingOrderEnabled(true);
        mDetector = new GestureDetector(context, new GestureListener());
    }

    public void setAdapter(SpinnerAdapter adapter) {
        mAdapter = adapter;
        // Children and pooled views belong to the old adapter, so all are dropped. mStep returns
        // to zero so the next fill measures anew.
        removeAllViewsInLayout();
        mPool.clear();
        mStep = 0;
        mSelected = 0;
        mOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setSelection(int position) {
        // Cancelling first means the animator's end callback skips its own select, so it cannot
        // override this position afterwards.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mOffset = 0;
        select(position);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    private int count() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    /**
     * The listener fires only when the position actually changes, and only after fill has placed
     * the new children, so getChildAt(position - mFirst) looks up the view now at that position.
     */
    private void select(int position) {
        boolean changed = position != mSelected;
        mSelected = position;
        fill();
        invalidate();
        if (changed && mListener != null) {
            mListener.onItemSelected(this, getChildAt(position - mFirst), position, mAdapter.getItemId(position));
        }
    }

    /** 取一个 View（尽量复用）并测量，同时记下步长 */
    private View obtain(int position, int widthSpec, int heightSpec) {
        // Reuses the most recently pooled view as convertView, or passes null when the pool is
        // empty.
        View v = mAdapter.getView(position, mPool.isEmpty() ? null : mPool.remove(mPool.size() - 1), this);
        LayoutParams lp = v.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
            v.setLayoutParams(lp);
        }
        // The padding argument is zero, so the child's requested width and height are resolved
        // straight against the given specs.
        v.measure(getChildMeasureSpec(widthSpec, 0, lp.width), getChildMeasureSpec(heightSpec, 0, lp.height));
        // Example: a 200 px item with 16 px spacing gives mStep 216; the max keeps a zero-width
        // item with no spacing at 1.
        mStep = Math.max(1, v.getMeasuredWidth() + mSpacing);
        return v;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width always follows the parent's spec; only the height can come from content.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // When the height is not exact, the selected item is measured once. Its height, enlarged
        // by selectedScale when that is above 1, plus vertical padding, sets the height. Example:
        // a 100 px item at scale 1.2 with 10 px padding on each side asks for 140 px, capped by an
        // AT_MOST limit.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && count() > 0) {
            int pad = getPaddingTop() + getPaddingBottom();
            int hSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? heightMeasureSpec
                    : MeasureSpec.makeMeasureSpec(Math.max(0, height - pad), MeasureSpec.AT_MOST);
            View v = obtain(mSelected, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), hSpec);
            // The measured view goes straight to the pool, so fill can rebind it instead of asking
            // the adapter for a fresh one.
            mPool.add(v);
            height = resolveSize((int) (v.getMeasuredHeight() * Math.max(1f, mSelectedScale)) + pad, heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            // 尺寸变了：全部重新取、重新测量
            for (int i = 0; i < getChildCount(); i++) {
                // Children are pooled before removal so the adapter can rebind them at the new
                // size.
                mPool.add(getChildAt(i));
            }
            removeAllViewsInLayout();
            mStep = 0;
        }
        fill();
    }

    /** 按当前选中项和偏移摆放可见的子 View */
    private void fill() {
        int count = count();
        int width = getWidth(), height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is placed with an empty adapter or before the first layout gives a width.
        if (count == 0 || width == 0) {
            return;
        }
        int wSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int hSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY);
        if (mStep == 0) {
            // A measurement of the selected item sets mStep; the view is parked in the pool so the
            // loop below gets it back.
            mPool.add(obtain(mSelected, wSpec, hSpec));
        }
        // 旧的子 View 按位置留着，仍可见的直接挂回去
        SparseArray<View> old = new SparseArray<>();
        for (int i = 0; i < getChildCount(); i++) {
            old.put(mFirst + i, getChildAt(i));
        }
        // Detached views stay intact and can be reattached without new measuring; the ones left in
        // old are removed at the end.
        detachAllViewsFromParent();

        // half is how many items fit in half the width, plus one item of margin. Example: width
        // 1080 and mStep 216 give half 3.5. With mSelected 10 and mOffset 0.4, positions 10 +
        // floor(-3.1) = 6 through 10 + ceil(3.9) = 14 are placed, clamped to 0 and count - 1. The
        // long arithmetic keeps the sum from overflowing int before the clamp.
        float half = width / 2f / mStep + 1;
        mFirst = (int) Math.max(0, mSelected + (long) Math.floor(mOffset - half));
        int last = (int) Math.min(count - 1, mSelected + (long) Math.ceil(mOffset + half));
        for (int p = mFirst; p <= last; p++) {
            View v = old.get(p);
            if (v != null) {
                old.remove(p);
                attachViewToParent(v, -1, v.getLayoutParams());
            } else {
                v = obtain(p, wSpec, hSpec);
                addViewInLayout(v, -1, v.getLayoutParams(), true);
            }
            int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
            // d is the signed distance from the centre in items. Example: d 1, mStep 216, width
            // 1080 and w 200 give left 540 + 216 - 100 = 656.
            float d = p - mSelected - mOffset;
            int left = Math.round(width / 2f + d * mStep - w / 2f);
            int top;
            // Only the vertical part of gravity is used; anything other than TOP or BOTTOM centres
            // the view within the padded height.
            switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.TOP:
                    top = getPaddingTop();
                    break;
                case Gravity.BOTTOM:
                    top = getHeight() - getPaddingBottom() - h;
                    break;
                default:
                    top = getPaddingTop() + (height - h) / 2;
                    break;
            }
            v.layout(left, top, left + w, top + h);
            // 离中心越近越接近选中效果
            float f = Math.max(0f, 1f - Math.abs(d));
            // f falls linearly from 1 at the centre to 0 one item away. So with selectedScale 1.2
            // and unselectedAlpha 0.5, an item half a step off draws at scale 1.1 and alpha 0.75.
            float scale = 1f + (mSelectedScale - 1f) * f;
            v.setPivotX(w / 2f);
            v.setPivotY(mPivot == PIVOT_TOP ? 0 : mPivot == PIVOT_CENTER ? h / 2f : h);
            v.setScaleX(scale);
            v.setScaleY(scale);
            v.setAlpha(mUnselectedAlpha + (1f - mUnselectedAlpha) * f);
        }
        // Children that left the visible range are removed from the view group and pooled for
        // reuse.
        for (int i = 0; i < old.size(); i++) {
            removeDetachedView(old.valueAt(i), false);
            mPool.add(old.valueAt(i));
        }
    }

    /** 选中项最后画，盖在两边之上 */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // The selected child's index s moves to the end and the children after it shift down by
        // one. Example: 5 children with s = 2 draw in the order 0, 1, 3, 4, 2.
        int s = mSelected - mFirst;
        // If the selected position has no child, the natural order is kept.
        if (s < 0 || s >= childCount || i < s) {
            return i;
        }
        return i == childCount - 1 ? s : i + 1;
    }

    private void scrollByItems(float items) {
        // Clamps the centre between position 0 and count - 1 and changes only mOffset, never
        // mSelected. Example: mSelected 0, mOffset 0.2 and items -0.5 clamp the centre to 0, so
        // mOffset becomes 0.
        double center = Math.max(0, Math.min(count() - 1, (double) mSelected + mOffset + items));
        mOffset = (float) (center - mSelected);
        fill();
        invalidate();
    }

    /** 在 animationDuration 内滚到 target，结束时选中它 */
    private void animateTo(int target) {
        final int to = Math.max(0, Math.min(count() - 1, target));
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // When the strip already rests on the target, nothing animates and no listener fires.
        if (to == mSelected && mOffset == 0) {
            return;
        }
        // Starts from the current mOffset, so a drag in progress continues smoothly; mSelected
        // changes only when the animation ends.
        mAnimator = ValueAnimator.ofFloat(mOffset, to - mSelected);
        mAnimator.setDuration(mDuration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffset = (float) animation.getAnimatedValue();
                fill();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // Set on cancel because the animator still calls onAnimationEnd after a cancel, and a
            // cancelled run must not select its target.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled) {
                    mOffset = 0;
                    select(to);
                }
            }
        });
        mAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0) {
            // With an empty adapter, touches are not consumed.
            return false;
        }
        boolean handled = mDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // The detector runs first, so a fling or tap has already started an animation. Otherwise
        // the strip settles on the nearest item: mOffset 1.6 from position 4 animates to 6.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && (mAnimator == null || !mAnimator.isRunning())) {
            // 拖动后松手：停到最近的一项
            animateTo(mSelected + Math.round(mOffset));
        }
        return handled || action == MotionEvent.ACTION_UP;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (mAnimator != null) {
                // Grabbing the strip stops any running animation and leaves mOffset where it was,
                // so the drag continues from there. Returning true keeps the later events of the
                // gesture coming.
                mAnimator.cancel();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Claims the gesture so an enclosing scrolling parent does not intercept the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            // A drag of 108 px with mStep 216 moves the centre by half an item.
            scrollByItems(distanceX / mStep);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // 按 0.25 秒的惯性估算滑过的项数
            animateTo(mSelected + Math.round(mOffset - velocityX * 0.25f / mStep));
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The hit test uses only the horizontal bounds from layout, without the scale; the
            // tapped child animates to the centre.
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (e.getX() >= v.getLeft() && e.getX() < v.getRight()) {
                    animateTo(mFirst + i);
                    return true;
                }
            }
            return false;
        }
    }
}
