/*
 * A FrameLayout that inflates view_expand as its only child and toggles it between two states. In
 * the collapsed state, iv_get_more is visible and the ll_show_more_pics panel is hidden. Tapping
 * iv_get_more hides that icon and shows the panel. Tapping the close icon or the shadow view
 * reverses this.
 */
package com.lordelin.identifiar.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lordelin.identifiar.R;

public class ExpandView extends FrameLayout {
    private ImageView iv_get_more;
    private ImageView iv_close_more;
    private View view_shadow;//全屏的阴影

    private Context context;
    private View view;
    private LinearLayout ll_show_more_pics;

    public ExpandView(Context context)
    {
        this(context, null);
    }

    /**
     * Returns the same layout the constructor inflated and added as this view's child, because the
     * constructor always sets view first.
     */
    public View getView()
    {
        if(view == null)
        {
            view = LayoutInflater.from(context).inflate(R.layout.view_expand,null);

        }
        return view;

    }

    public ExpandView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * The one- and two-argument constructors chain here with a null AttributeSet and a
     * defStyleAttr of 0, so every path inflates and wires the layout.
     */
    public ExpandView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Inflated without a parent and attached by addView below. It must exist before initViews,
        // which looks up its children.
        view = LayoutInflater.from(context).inflate(R.layout.view_expand,null);
        initViews(view);
        addView(view);
    }

    private void initViews(View view)
    {

        iv_get_more = view.findViewById(R.id.iv_get_more);
        iv_close_more = view.findViewById(R.id.iv_close_more_pic);
        view_shadow = view.findViewById(R.id.view_history_shadow);
        ll_show_more_pics = view.findViewById(R.id.ll_show_more_pics);

        // One listener instance serves all three clickable views and tells them apart by view id
        // in onClick.
        ViewListener viewListener = new ViewListener();
        iv_get_more.setOnClickListener(viewListener);
        iv_close_more.setOnClickListener(viewListener);
        view_shadow.setOnClickListener(viewListener);

    }

    private final class ViewListener implements OnClickListener {

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.iv_get_more:
                    // INVISIBLE rather than GONE keeps the icon's space, so the layout around it
                    // does not shift while the panel is open.
                    iv_get_more.setVisibility(INVISIBLE);
                    ll_show_more_pics.setVisibility(VISIBLE);
                    break;
                case R.id.iv_close_more_pic:
                // The close icon and the shadow fall through to the same collapse branch.
                case R.id.view_history_shadow:
                    iv_get_more.setVisibility(VISIBLE);
                    ll_show_more_pics.setVisibility(GONE);
                    break;


            }
        }
    }
}
