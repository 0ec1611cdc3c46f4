/*
 * Builds state-dependent drawables and text colours in code through two small builders: set the
 * values with the chained setters, then call create. GeneralSelector shows its selected drawable
 * in the selected state and its default otherwise. ColorSelector gives a disabled colour and a
 * default colour.
 */
package com.lordelin.identifiar.Utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;

/**
 * 代码生成 selector
 */
public class SelectorFactory {

    public static GeneralSelector newGeneralSelector() {
        return new GeneralSelector();
    }

    public static ColorSelector newColorSelector() {
        return new ColorSelector();
    }

    /**
     * 图片 selector：选中 / 默认
     */
    public static class GeneralSelector {
        private Drawable defaultDrawable;
        private Drawable selectedDrawable;

        public GeneralSelector setDefaultDrawable(Context context, int resId) {
            defaultDrawable = ContextCompat.getDrawable(context, resId);
            return this;
        }

        public GeneralSelector setSelectedDrawable(Context context, int resId) {
            selectedDrawable = ContextCompat.getDrawable(context, resId);
            return this;
        }

        public StateListDrawable create() {
            StateListDrawable selector = new StateListDrawable();
            // Order matters, because the first matching entry wins: the empty state set matches
            // every state, so adding it first would hide the selected drawable.
            selector.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
            selector.addState(new int[]{}, defaultDrawable);
            return selector;
        }
    }

    /**
     * 文字颜色 selector：不可用 / 默认（不可用状态优先）
     */
    public static class ColorSelector {
        private int defaultColor;
        private int disabledColor;

        public ColorSelector setDefaultColor(int color) {
            defaultColor = color;
            return this;
        }

        public ColorSelector setDisabledColor(int color) {
            disabledColor = color;
            return this;
        }

        public ColorStateList create() {
            // -state_enabled matches a view that is not enabled; the empty set after it catches
            // every other state.
            int[][] states = new int[][]{{-android.R.attr.state_enabled}, {}};
            return new ColorStateList(states, new int[]{disabledColor, defaultColor});
        }
    }
}
