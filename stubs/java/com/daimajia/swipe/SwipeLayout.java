// 替身（stand-in）：代替未在仓库发布的 daimajia 滑动库（com.daimajia.swipe:library）的 SwipeLayout，只写 app 调用到的成员。
package com.daimajia.swipe;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 可左滑的行：第一个子 View 是底层（靠右，滑开后露出），最后一个子 View 是表层；
 * 水平拖动表层，松手后按位置和速度滑到打开（左移底层宽度）或关闭。
 */
public class SwipeLayout extends FrameLayout {

    /** LayDown：底层固定不动，表层移开后露出底层 */
    public enum ShowMode {
        /**
         * Only LayDown exists here. The library's ShowMode also has PullOut, where the bottom view
         * slides in together with the surface.
         */
        LayDown
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private enum Status {
        Close, Middle, Open
    }

    private final ViewDragHelper mDragHelper;
    private final List<SwipeListener> mSwipeListeners = new ArrayList<>();
    private boolean mSwipeEnabled = true;
    private boolean mClickToClose;
    /** 表层相对正常位置的水平偏移（0 关闭，-底层宽度 打开） */
    private int mOffset;
    private Status mStatus = Status.Close;
    /** 打开状态下点击表层：整个手势由本 View 处理，抬起时关闭 */
    private boolean mTapToClose;
    /** 本次手势是否已横向移动超过 touch slop（算拖动，不算点击） */
    private boolean mMoved;
    private float mDownX;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    /** 只有 LayDown 一种模式，布局始终按它进行 */
    public void setShowMode(ShowMode mode) {
        // The mode argument is ignored, and this only requests a layout. The library's SwipeLayout
        // stores the mode and lays out its bottom views by it.
        requestLayout();
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public void setClickToClose(boolean clickToClose) {
        mClickToClose = clickToClose;
    }

    public void addSwipeListener(SwipeListener listener) {
        mSwipeListeners.add(listener);
    }

    public void removeAllSwipeListener() {
        mSwipeListeners.clear();
    }

    public void open() {
        moveSurfaceTo(-getBottomWidth(), true);
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        moveSurfaceTo(0, smooth);
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private int getBottomWidth() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getMeasuredWidth();
    }

    private void moveSurfaceTo(int offset, boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        int left = getPaddingLeft() + offset;
        if (smooth && isLaidOut() && mDragHelper.smoothSlideViewTo(surface, left, surface.getTop())) {
            ViewCompat.postOnAnimation(this, mSettleRunnable);
        } else {
            mDragHelper.abort();
            surface.offsetLeftAndRight(left - surface.getLeft());
            onSurfaceMoved(left, surface.getTop());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        if (bottomView != null) {
            // 底层贴右边
            int r = right - left - getPaddingRight();
            // Only one bottom view is supported, and it is always pinned to the right edge. The
            // library places bottom views by drag edge (left, right, top or bottom) and lets
            // callers set that edge.
            bottomView.layout(r - bottomView.getMeasuredWidth(), bottomView.getTop(), r, bottomView.getBottom());
        }
        View surface = getSurfaceView();
        if (surface != null) {
            // 重新布局后保持滑开的位置
            surface.offsetLeftAndRight(mOffset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled) {
            return false;
        }
        trackMove(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View surface = getSurfaceView();
            mTapToClose = mClickToClose && mStatus == Status.Open && surface != null
                    && mDownX >= surface.getLeft() && mDownX < surface.getRight();
        }
        return mDragHelper.shouldInterceptTouchEvent(ev) || mTapToClose;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled) {
            return super.onTouchEvent(ev);
        }
        trackMove(ev);
        mDragHelper.processTouchEvent(ev);
        if (mMoved || mTapToClose) {
            // 拖动或点击关闭时不触发本 View 的点击
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            if (!mMoved && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                close();
            }
        } else {
            super.onTouchEvent(ev);
        }
        return true;
    }

    /** 记录按下位置；横向移动超过 touch slop 才算拖动，之后才允许捕获表层 */
    private void trackMove(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mMoved = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - mDownX) > mDragHelper.getTouchSlop()) {
            mMoved = true;
        }
    }

    /** 逐帧推进松手或 open()/close() 后的滑动 */
    private final Runnable mSettleRunnable = new Runnable() {
        @Override
        public void run() {
            if (mDragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(SwipeLayout.this, this);
            }
        }
    };

    /** 表层位置变化：记录偏移，按状态变化通知监听 */
    private void onSurfaceMoved(int left, int top) {
        mOffset = left - getPaddingLeft();
        int width = getBottomWidth();
        Status status = mOffset == 0 ? Status.Close
                : (width > 0 && mOffset <= -width ? Status.Open : Status.Middle);
        Status old = mStatus;
        mStatus = status;
        List<SwipeListener> listeners = new ArrayList<>(mSwipeListeners);
        for (SwipeListener l : listeners) {
            if (old == Status.Close && status != Status.Close) {
                l.onStartOpen(this);
            } else if (old == Status.Open && status != Status.Open) {
                l.onStartClose(this);
            }
            l.onUpdate(this, mOffset, top - getPaddingTop());
            if (status != old && status == Status.Open) {
                l.onOpen(this);
            } else if (status != old && status == Status.Close) {
                l.onClose(this);
            }
        }
    }

    private final class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return mSwipeEnabled && mMoved && child == getSurfaceView() && getBottomWidth() > 0;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getBottomWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int l = getPaddingLeft();
            return Math.max(l - getBottomWidth(), Math.min(l, left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            // 横向拖动时不让列表拦截
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            onSurfaceMoved(left, top);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            for (SwipeListener l : new ArrayList<>(mSwipeListeners)) {
                l.onHandRelease(SwipeLayout.this, xvel, yvel);
            }
            int width = getBottomWidth();
            float minVel = mDragHelper.getMinVelocity();
            boolean open = xvel < -minVel || (xvel <= minVel && mOffset < -width / 2);
            int left = getPaddingLeft() + (open ? -width : 0);
            mDragHelper.settleCapturedViewAt(left, releasedChild.getTop());
            ViewCompat.postOnAnimation(SwipeLayout.this, mSettleRunnable);
        }
    }
}
