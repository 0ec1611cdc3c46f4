// 替身（stand-in）：代替 daimajia 滑动库的 BaseSwipeAdapter，只写 app 调用和重写的成员。
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * 带滑动行的 BaseAdapter：新建行由 generateView 生成，再由 fillValues 填数据；
 * 同一时间只有一行滑开，一行开始打开时其它已打开的行关闭。
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {
    /**
     * Open rows are kept as a set of layouts, and only one row is ever open at a time. The
     * library's adapter also has a Multiple mode and tracks open rows by position.
     */
    private final Set<SwipeLayout> mOpenLayouts = new HashSet<>();

    /** 行布局中 SwipeLayout 的 id */
    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = generateView(position, parent);
            SwipeLayout swipeLayout = v.findViewById(getSwipeLayoutResourceId(position));
            if (swipeLayout != null) {
                swipeLayout.addSwipeListener(new SingleOpenListener());
            }
        }
        fillValues(position, v);
        return v;
    }

    private final class SingleOpenListener implements SwipeLayout.SwipeListener {
        @Override
        public void onStartOpen(SwipeLayout layout) {
            for (SwipeLayout other : mOpenLayouts.toArray(new SwipeLayout[0])) {
                if (other != layout) {
                    other.close();
                }
            }
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            mOpenLayouts.add(layout);
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
        }

        @Override
        public void onClose(SwipeLayout layout) {
            mOpenLayouts.remove(layout);
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
        }
    }
}
