/*
 * Feeds a list of guess-like entries to a RecyclerView, with an optional header view at adapter
 * position 0. getItemViewType, getItemCount and onBindViewHolder all shift by one when a header is
 * set, so the list index is the adapter position minus one. The header holder wraps the single
 * header view and is never bound. Each item shows its name and an image loaded with Glide, with a
 * default drawable on error. Clicks report the list index, not the adapter position.
 */
package com.lordelin.identifiar.home.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordelin.identifiar.R;
import com.lordelin.identifiar.beans.SKBean.DetailBean;

import java.util.List;

/**
 * "猜你喜欢"横向列表：可带一个头部View，点击回调的位置是数据列表中的下标（不含头部）。
 */
public class RecyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_NORMAL = 1;

    private Context context;
    private List<DetailBean.DataBean.GuessLikeBean> list;
    private View mHeaderView;
    private OnItemClickListener mListener;

    public RecyAdapter(Context context, List<DetailBean.DataBean.GuessLikeBean> list) {
        this.context = context;
        this.list = list;
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        // Notifying an insert at 0 lets an attached RecyclerView add the header without a full
        // refresh.
        notifyItemInserted(0);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return (mHeaderView != null && position == 0) ? TYPE_HEADER : TYPE_NORMAL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The anonymous subclass is there because ViewHolder is abstract; every header holder
            // wraps the same header view.
            return new RecyclerView.ViewHolder(mHeaderView) {
            };
        }
        View view = LayoutInflater.from(context).inflate(R.layout.item_recy, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            return;
        }
        // Example: with a header, adapter position 3 maps to list index 2.
        final int realPosition = mHeaderView == null ? position : position - 1;
        DetailBean.DataBean.GuessLikeBean bean = list.get(realPosition);
        ItemHolder itemHolder = (ItemHolder) holder;
        itemHolder.tv_name.setText(bean.getGuess_name());
        Glide.with(context).load(bean.getGuess_img()).error(R.drawable.img_default).into(itemHolder.iv_img);
        // A new listener is set on each bind, so a recycled holder reports the index from its
        // latest bind.
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(realPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The header adds one to the count; with no header, the count is exactly the list size.
        return mHeaderView == null ? list.size() : list.size() + 1;
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        private ImageView iv_img;
        private TextView tv_name;

        ItemHolder(View itemView) {
            super(itemView);
            iv_img = itemView.findViewById(R.id.iv_recy_item_img);
            tv_name = itemView.findViewById(R.id.tv_recy_item_name);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
