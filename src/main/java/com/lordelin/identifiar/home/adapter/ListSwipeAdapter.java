/*
 * Binds each collected or recognised record in the list to a swipeable row with its name, its
 * newest small picture, star buttons and a right-hand button. On the home page that button deletes
 * the record; elsewhere it toggles the collection. Tapping the name area sets the record's select
 * flag and calls getDetail. The detail it returns is kept in detailData, and notifyDataSetChanged
 * rebinds every row. fillValues then expands only the selected row whose type name matches
 * detailData, filling its history pictures, names, encyclopedia, poetry and guess-like strip. The
 * list, detailData, uid and token are shared by the bind code and the network callbacks, and those
 * callbacks rebind the rows again.
 */
package com.lordelin.identifiar.home.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.lordelin.identifiar.Base.BaseFragment;
import com.lordelin.identifiar.R;
import com.lordelin.identifiar.Utils.OkGoUtils;
import com.lordelin.identifiar.Utils.SharedPreferencesUtil;
import com.lordelin.identifiar.Utils.Utils;
import com.lordelin.identifiar.beans.SKBean.BaseBean;
import com.lordelin.identifiar.beans.SKBean.CollectBean;
import com.lordelin.identifiar.beans.SKBean.DetailBean;
import com.lordelin.identifiar.beans.SKBean.PictureBean;
import com.lordelin.identifiar.home.CameraFragment;
import com.lordelin.identifiar.home.FavoriteFragment;
import com.lordelin.identifiar.home.HistoryPicActivity;
import com.lordelin.identifiar.home.HomeActivity;
import com.lordelin.identifiar.home.IssueTopicActivity;
import com.lordelin.identifiar.home.WebActivity;
import com.lordelin.identifiar.interfaces.SKBeanCallBack;
import com.lordelin.identifiar.interfaces.SKMapCallBack;
import com.lordelin.identifiar.views.ExpandView;
import com.lordelin.identifiar.views.GifMovieView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 带滑动功能的Item列表
 */
public class ListSwipeAdapter extends BaseSwipeAdapter {

    /**
     * Created once in the constructor from homeActivity and used only by generateView.
     */
    private LayoutInflater mLayoutInflater;
    private HomeActivity homeActivity;
    /**
     * Read only in the deleteItem and addOrRemoveCollect callbacks, where instanceof checks decide
     * whether a CameraFragment or FavoriteFragment reload is triggered.
     */
    private BaseFragment fragment;
    /**
     * Holds the reference passed in, not a copy. The delete click removes entries from it in
     * place, and addData swaps in a new reference.
     */
    private List<CollectBean.DataBean> list;
    /**
     * Holds the last detail received by getDetail and stays null until the first successful reply.
     * fillValues compares its type name with each row's to decide which row gets the detail.
     */
    private DetailBean.DataBean detailData;
    /**
     * Fixed for the adapter's life. It picks the home variant (two stars, topic button, delete) or
     * the other variant (star hidden, right button toggles the collection).
     */
    private boolean isHomePage;
    /**
     * Read once at construction from the "SP_NAME_USER" preferences with an empty default. These
     * values are sent with every request, so a later login change is not seen by this adapter.
     */
    private String uid;
    private String token;

    public ListSwipeAdapter(HomeActivity homeActivity, List<CollectBean.DataBean> list, BaseFragment fragment, boolean isHomePage) {
        super();
        this.homeActivity = homeActivity;
        this.fragment = fragment;
        this.list = list;
        this.isHomePage = isHomePage;
        mLayoutInflater = (LayoutInflater) homeActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        uid = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "uid", "");
        token = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "token", "");
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe layout id, whatever the position.
        return R.id.swipe_layout;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        // Inflated without a parent, so the parent does not size the root's layout params.
        // fillValues finds every child view later.
        View view = mLayoutInflater.inflate(R.layout.item_swipe, null);
        return view;
    }

    /**
     * Replaces the list reference instead of appending to it, and does not refresh. The caller
     * must call notifyDataSetChanged for the rows to change.
     */
    public void addData(List<CollectBean.DataBean> list) {
        this.list = list;
    }

    @Override
    public void fillValues(final int position, final View convertView) {

        final CollectBean.DataBean dataBean = list.get(position);

        // Null only on the first bind of a freshly generated view; the holder is then built once
        // and stored with setTag.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // A new, empty guess-like list and adapter are made on every bind. They are filled only
        // when this row is expanded, and the item click at the bottom of the expansion reads the
        // same listLikeBean.
        List<DetailBean.DataBean.GuessLikeBean> listLikeBean = new ArrayList<>();
        final RecyAdapter recyAdapter = new RecyAdapter(homeActivity, listLikeBean);

        // Everything in this block runs once per generated view. Because isHomePage never changes,
        // the variant chosen here stays valid when the view is reused.
        if (holder == null) {
            holder = new ViewHolder();

            holder.swipeLayout = convertView.findViewById(R.id.swipe_layout);
            // LayDown keeps the right-hand button fixed underneath while the surface slides over
            // it.
            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

            holder.tv_name = convertView.findViewById(R.id.tv_item_name);

            holder.iv_icon_pic = convertView.findViewById(R.id.iv_icon_last_pic);

            holder.iv_add_star1 = convertView.findViewById(R.id.iv_star_shoucang1);
            holder.ll_name_item = convertView.findViewById(R.id.ll_name_item);
            holder.ll_star_issue_topic = convertView.findViewById(R.id.ll_item_star_issue_topic);
            holder.rl_del_star_parent = convertView.findViewById(R.id.rl_item_delete_or_star);
            holder.iv_delete = convertView.findViewById(R.id.iv_delete);

            //动态加载展开视图
            ExpandView expandView = new ExpandView(homeActivity);
            // The expansion view is added inside the once-per-view block, so a reused row never
            // gets a second copy.
            holder.ll_expand = convertView.findViewById(R.id.ll_expand);
            holder.ll_expand.addView(expandView);

            holder.ll_pic_all = convertView.findViewById(R.id.ll_history_all);
            holder.ll_pic_all_place_holder = convertView.findViewById(R.id.view_repeat_pic_1);

            holder.ll_pic_1 = convertView.findViewById(R.id.ll_for_history_pic_1);
            holder.ll_pic_2 = convertView.findViewById(R.id.ll_for_history_pic_2);
            holder.iv_get_more = convertView.findViewById(R.id.iv_get_more);
            holder.ll_show_more_pics = convertView.findViewById(R.id.ll_show_more_pics);

            holder.fl_unknown_shadow = convertView.findViewById(R.id.fl_unknown_shadow);

            holder.ex_wp_rl = convertView.findViewById(R.id.rl_wupin);
            holder.ex_wp_rl_tv_root = convertView.findViewById(R.id.rl_wupin_tv_root);
            holder.ex_wp_tv_cn_name = convertView.findViewById(R.id.tv_chinese_name);
            holder.ex_wp_tv_en_name = convertView.findViewById(R.id.tv_english_name);
            holder.ex_wp_tv_pinyin = convertView.findViewById(R.id.tv_pinyin);
            //发音按钮
            holder.ex_wp_iv_mp3 = convertView.findViewById(R.id.iv_speaker);
            holder.gifMovieView = convertView.findViewById(R.id.iv_gif_speaker);

            holder.ex_bk_rl = convertView.findViewById(R.id.rl_baike);
            holder.ex_bk_tv_name = convertView.findViewById(R.id.tv_baike_name);
            holder.ex_bk_tv_content = convertView.findViewById(R.id.tv_baike_content);

            holder.ex_qw_rl = convertView.findViewById(R.id.rl_quwen);
            holder.ex_qw_tv_name = convertView.findViewById(R.id.tv_quwen_name);
            holder.ex_qw_tv_content = convertView.findViewById(R.id.tv_quwen_content);

            holder.recyclerView = convertView.findViewById(R.id.ex_recyclerView);
            // The guess-like strip scrolls horizontally.
            holder.recyclerView.setLayoutManager(new LinearLayoutManager(homeActivity, LinearLayoutManager.HORIZONTAL, false));

            // Only the home variant looks up the topic button and the second star; on other pages
            // iv_add_star2 and rl_issue_topic stay null.
            if (isHomePage) {
                setViewWidth(holder.tv_name, 180);//设置item_name的宽度
                holder.rl_issue_topic = convertView.findViewById(R.id.rl_item_issue_topic);
                holder.iv_add_star2 = convertView.findViewById(R.id.iv_star_shoucang2);
                holder.iv_add_star1.setVisibility(View.VISIBLE);
                holder.iv_add_star1.setImageResource(R.drawable.star);
                //右侧滑动删除或收藏的图标更新
                holder.iv_delete.setImageResource(R.drawable.delete_topic);
                //右侧删除或收藏按钮的背景色更新
                holder.rl_del_star_parent.setBackgroundResource(R.color.delete_red);
            } else {
                setViewWidth(holder.tv_name, 240);//设置item_name的宽度
                holder.iv_add_star1.setVisibility(View.GONE);
                //右侧滑动删除或收藏的图标更新
                holder.iv_delete.setImageResource(R.drawable.star_white);
                //右侧删除或收藏按钮的背景色更新
                holder.rl_del_star_parent.setBackgroundResource(R.color.main_yellow);
            }
            convertView.setTag(holder);
        }
        final ViewHolder finalHolder = holder;

        // A record counts as unknown when its type name equals the unknown string resource;
        // unknown records get no star.
        boolean unKnown = dataBean.getType_name().equals(homeActivity.getString(R.string.unknown));
        if (unKnown) {
            holder.iv_add_star1.setVisibility(View.GONE);
        } else {
            // The star is first reset to unselected, so a reused view does not keep the previous
            // record's selected star.
            holder.iv_add_star1.setImageResource(R.drawable.star);
            boolean star2Exist = holder.iv_add_star2 != null;
            if (star2Exist) {
                holder.iv_add_star2.setImageResource(R.drawable.star);
            }
            // An iscoll of 1 marks a collected record and selects both stars.
            if (dataBean.getIscoll() == 1) {
                holder.iv_add_star1.setImageResource(R.drawable.star_selected);
                if (star2Exist) {
                    holder.iv_add_star2.setImageResource(R.drawable.star_selected);
                }
            }
        }

        // The expansion is hidden and swiping re-enabled on every bind. Rows are reused, so
        // without this an expansion would stay on another record; only the matching selected row
        // opens again below.
        holder.ll_expand.setVisibility(View.GONE);
        holder.swipeLayout.setSwipeEnabled(true);
        //若果是主页面
        if (isHomePage) {
            setViewWidth(holder.tv_name, 180);
            holder.ll_star_issue_topic.setVisibility(View.GONE);
            if (!unKnown) {
                holder.iv_add_star1.setVisibility(View.VISIBLE);
            }
        }

        // Also reset on each bind, because an earlier bind with no pictures may have disabled the
        // icon and hidden the picture area.
        holder.iv_icon_pic.setEnabled(true);
        holder.ll_pic_all.setVisibility(View.VISIBLE);
        holder.ll_pic_all_place_holder.setVisibility(View.VISIBLE);

        //判断点击展开时候的数据对应的是相同名字
        if (detailData != null && detailData.getType_name().equals(dataBean.getType_name())) {
            List<PictureBean> listPic = new ArrayList<>();
            List<PictureBean> detailPics = detailData.getPicture();

            // With pictures present, the row's picture becomes the first entry. For example, a
            // detail with three pictures puts picture 0 on the row; an empty list disables the
            // icon and clears the row's small source, so the check after the name hides the
            // picture area on later binds too.
            if (detailPics != null) {
                listPic.clear();
                listPic.addAll(detailPics);
                //以最新的图片更新条目
                if (detailPics.size() > 0) {
                    dataBean.setPicture(detailData.getPicture().get(0));
                } else {
                    holder.iv_icon_pic.setEnabled(false);
                    holder.ll_pic_all.setVisibility(View.GONE);
                    holder.ll_pic_all_place_holder.setVisibility(View.GONE);
                    dataBean.getPicture().setSmall_src("");
                }
            }

            // The row opens only when its select flag is also set, which the name-area click does
            // just before getDetail.
            if (detailData.getType_name().equals(dataBean.getType_name()) && dataBean.getSelect()) {
                holder.ll_show_more_pics.setVisibility(View.GONE);
                holder.ll_expand.setVisibility(View.VISIBLE);
                // Swiping is turned off while the row is open, and the owning fragment is told the
                // position so it can keep the row in view.
                holder.swipeLayout.setSwipeEnabled(false);//选中展开时候停止item滑动
                if (isHomePage) {
                    // On the home page the camera panel is expanded first, if it is not already,
                    // before the position is stored.
                    if (!CameraFragment.isExpanded()) {
                        CameraFragment.setPanelExpanded();
                    }
                    CameraFragment.setListViewPosition(position);
                } else {
                    FavoriteFragment.setListViewPosition(position);
                }

                // Both picture rows are emptied first; otherwise a reused or rebound row would add
                // its pictures again after the old ones.
                holder.ll_pic_1.removeAllViews();
                holder.ll_pic_2.removeAllViews();

                holder.iv_get_more.setVisibility(View.VISIBLE);
                // The more arrow shows only above six pictures. For example, eight pictures put
                // six in the first row and two in the second, and the arrow is visible.
                if (listPic.size() <= 6)
                    holder.iv_get_more.setVisibility(View.INVISIBLE);
                // 更新小图的布局排列
                int len = listPic.size();

                for (int i = 0; i < len; i++) {

                    ImageView iv_his_pic = new CircleImageView(homeActivity);
                    final PictureBean pictureBean = listPic.get(i);//第i张图片的下表
                    Glide.with(homeActivity).load(pictureBean.getSmall_src()).error(R.drawable.img_default).into(iv_his_pic);
                    // Each history thumbnail is a 32dp circle with an 8dp left margin.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.dip2px(32), Utils.dip2px(32));
                    lp.setMargins(Utils.dip2px(8), 0, 0, 0);
                    // Indexes 0 to 5 go into the first row and every later picture into the second
                    // row.
                    if (i < 6) {
                        holder.ll_pic_1.addView(iv_his_pic, lp);
                    } else {
                        holder.ll_pic_2.addView(iv_his_pic, lp);
                    }
                    // The loop index is copied into a final so each click opens the viewer at that
                    // picture's own index in the detail list.
                    final int pic_position = i;
                    iv_his_pic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //点击查看大图
                            Bundle bundle = new Bundle();
                            bundle.putString("picture_name", dataBean.getType_name());
                            bundle.putInt("picture_position", pic_position);
                            bundle.putSerializable("pictureBean", pictureBean);//将当前的PictureBean对象传入
                            homeActivity.startActivity(HistoryPicActivity.class, bundle);
                            homeActivity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                        }
                    });
                }

                // The shadow is hidden by default and shown only for unknown records.
                holder.fl_unknown_shadow.setVisibility(View.GONE);
                //未知物品显示遮罩
                if (unKnown) {
                    holder.fl_unknown_shadow.setVisibility(View.VISIBLE);
                    // The empty listener makes the shadow clickable, so it consumes taps and the
                    // controls under it do not get them.
                    holder.fl_unknown_shadow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //无操作性
                        }
                    });
                    // 不显示第二颗星级
                    holder.iv_add_star2.setVisibility(View.INVISIBLE);
                } else {
                    // 修饰物品名称
                    DetailBean.DataBean.CategoryBean categoryBean = detailData.getCategory();
                    if (categoryBean != null) {
                        holder.ex_wp_tv_cn_name.setText(categoryBean.getType_name());
                        holder.ex_wp_tv_pinyin.setText(Utils.HanZiToPinYin(categoryBean.getType_pinyin()));
                        holder.ex_wp_tv_en_name.setText(categoryBean.getType_english());

                        {
                            // The text root is 216dp wide with an 80dp left and 16dp top margin.
                            // The English name first sits right of the Chinese name on its
                            // baseline, with an 18dp gap.
                            RelativeLayout.LayoutParams lpRoot = new RelativeLayout.LayoutParams(Utils.dip2px(216), RelativeLayout.LayoutParams.MATCH_PARENT);
                            lpRoot.setMargins(Utils.dip2px(80), Utils.dip2px(16), 0, 0);
                            holder.ex_wp_rl_tv_root.setLayoutParams(lpRoot);
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            int anchorId = holder.ex_wp_tv_cn_name.getId();
                            lp.setMargins(Utils.dip2px(18), 0, 0, 0);
                            lp.addRule(RelativeLayout.ALIGN_BASELINE, anchorId);
                            lp.addRule(RelativeLayout.RIGHT_OF, anchorId);
                            holder.ex_wp_tv_en_name.setLayoutParams(lp);

                            // When the two names plus the gap do not fit in 216dp, the English
                            // name moves below the Chinese one, 4dp closer than normal, and the
                            // root's top margin shrinks to 10dp.
                            if (isOverBorder(holder.ex_wp_tv_cn_name, holder.ex_wp_tv_en_name)) {//超出范围则根据anchor重定位
                                RelativeLayout.LayoutParams lpRoot2 = new RelativeLayout.LayoutParams(Utils.dip2px(216), RelativeLayout.LayoutParams.MATCH_PARENT);
                                lpRoot2.setMargins(Utils.dip2px(80), Utils.dip2px(10), 0, 0);
                                holder.ex_wp_rl_tv_root.setLayoutParams(lpRoot2);

                                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                lp2.addRule(RelativeLayout.BELOW, anchorId);
                                lp2.setMargins(0, Utils.dip2px(-4), 0, 0);
                                holder.ex_wp_tv_en_name.setLayoutParams(lp2);
                            }
                        }

                        // The static speaker icon is restored, so a reused row does not keep
                        // showing the playing animation.
                        finalHolder.ex_wp_iv_mp3.setVisibility(View.VISIBLE);
                        finalHolder.gifMovieView.setVisibility(View.GONE);

                        //点击事件
                        holder.ex_wp_rl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The player belongs to homeActivity and is shared by all rows.
                                // The category's audio source is loaded and prepared
                                // asynchronously, and playback starts in onPrepared.
                                MediaPlayer mMediaPlayer = homeActivity.getMediaPlayer();
                                try {
                                    mMediaPlayer.setDataSource(categoryBean.getType_audio());
                                    mMediaPlayer.prepareAsync();
                                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {//相当于监听mediaplayer的状态
                                            // Once playback starts, the animated speaker replaces
                                            // the static icon; onCompletion swaps them back.
                                            mp.start();
                                            if (finalHolder.gifMovieView != null) {
                                                finalHolder.gifMovieView.setVisibility(View.VISIBLE);
                                                finalHolder.gifMovieView.setMovieResource(R.drawable.pronounce2);
                                                finalHolder.ex_wp_iv_mp3.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            finalHolder.ex_wp_iv_mp3.setVisibility(View.VISIBLE);
                                            finalHolder.gifMovieView.setVisibility(View.GONE);
                                        }
                                    });
                                } catch (IOException e) {
                                    // An IOException from setDataSource is only printed, so the
                                    // tap has no visible effect.
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    // 修饰百科
                    DetailBean.DataBean.EncyBean encyBean = detailData.getEncy();
                    // The encyclopedia entry opens WebActivity with branch "baike", the row's type
                    // name, uid and token.
                    if (encyBean != null) {
                        holder.ex_bk_tv_name.setText(encyBean.getEncy_title());
                        holder.ex_bk_tv_content.setText(encyBean.getEncy_content());
                        // 百科点击事件
                        holder.ex_bk_rl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                bundle.putString("branch", "baike");
                                bundle.putString("type_name", dataBean.getType_name());
                                bundle.putString("uid", uid);
                                bundle.putString("token", token);
                                homeActivity.startActivity(WebActivity.class, bundle);
                                homeActivity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                            }
                        });
                    }
                    // 修饰趣闻
                    DetailBean.DataBean.PoetryBean poetryBean = detailData.getPoetry();
                    // The poetry entry opens the same WebActivity with branch "carousel".
                    if (poetryBean != null) {
                        holder.ex_qw_tv_name.setText(poetryBean.getPoe_title());
                        holder.ex_qw_tv_content.setText(poetryBean.getPoe_content());
                        // 跳转网页趣闻详情
                        holder.ex_qw_rl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                bundle.putString("branch", "carousel");
                                bundle.putString("type_name", dataBean.getType_name());
                                bundle.putString("uid", uid);
                                bundle.putString("token", token);
                                homeActivity.startActivity(WebActivity.class, bundle);
                                homeActivity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                            }
                        });
                    }

                    // The header image is set before the strip's adapter is attached. listLikeBean
                    // is the list passed to RecyAdapter when it was built, and it is filled only
                    // when the detail has any guess-like entries.
                    List<DetailBean.DataBean.GuessLikeBean> detailGuessLike = detailData.getGuess_like();
                    ImageView imageView = new ImageView(homeActivity);
                    imageView.setImageResource(R.drawable.youlikes);
                    recyAdapter.setHeaderView(imageView);

                    if (detailGuessLike.size() != 0) {
                        listLikeBean.clear();
                        listLikeBean.addAll(detailGuessLike);
                    }

                    holder.recyclerView.setAdapter(recyAdapter);

                    // The clicked position indexes listLikeBean, and the entry's URL opens in an
                    // ACTION_VIEW intent.
                    recyAdapter.setOnItemClickListener(new RecyAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(listLikeBean.get(position).getGuess_url()));
                            homeActivity.startActivity(i);
                        }
                    });
                }
            }
        }

        holder.tv_name.setText(dataBean.getType_name());//item的名称

        // 下载小图
        Glide.with(homeActivity).load(dataBean.getPicture().getSmall_src()).error(R.drawable.img_default).into(holder.iv_icon_pic);

        // A record without a small picture disables the icon's big-picture click and hides the
        // history picture area.
        if (TextUtils.isEmpty(dataBean.getPicture().getSmall_src())) {
            holder.iv_icon_pic.setEnabled(false);
            holder.ll_pic_all.setVisibility(View.GONE);
            holder.ll_pic_all_place_holder.setVisibility(View.GONE);
        }

        //设置是否点击外侧自动关闭
        holder.swipeLayout.setClickToClose(true);
        // Closing on every bind keeps a reused row from showing the previous record's open state.
        holder.swipeLayout.close();
        // While the row is open, the name area is not clickable, so a tap cannot expand it. The
        // listener of an earlier bind of this recycled row is dropped first.
        holder.swipeLayout.removeAllSwipeListener();
        // Only onOpen and onClose do anything; they switch whether the name area is clickable.
        holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                //将头像与名称item的按钮关闭
                finalHolder.ll_name_item.setClickable(false);
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onClose(SwipeLayout layout) {
                //将头像与名称item的按钮打开
                finalHolder.ll_name_item.setClickable(true);
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
            }
        });

        // A local class created on each bind, capturing this bind's position, dataBean and
        // finalHolder. One instance serves several views and dispatches on the clicked view's id.
        final class ItemListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // The home page deletes the record on the server; other pages uncollect it.
                    // Either way the record is removed from the local list at once, without
                    // waiting for the reply, so deleteItem's callback checks the size after this
                    // removal.
                    case R.id.iv_delete://右侧收藏或删除点击事件
                        if (isHomePage) {
                            //删除Item的时候调用NetWork,请求回调，删除条目后，并且通过CameraFragment将集合数量为1的时候进行网络请求
                            deleteItem(dataBean.getId());
                        } else {
                            addOrRemoveCollect(dataBean);
                        }
                        //删除数据源，刷新适配器
                        list.remove(position);
                        notifyDataSetChanged();
                        //删除时关闭对应的条目
                        finalHolder.swipeLayout.close(true);
                        break;
                    // Every select flag is cleared first, so at most one row can be expanded.
                    case R.id.ll_name_item://左侧头像与名称部分的点击事件
                        //点击一项，将其它项的展开状态都设定位false
                        for (CollectBean.DataBean dataBean : list) {
                            dataBean.setSelect(false);
                        }
                        // A collapsed row is marked selected, and its expansion appears only after
                        // getDetail's reply rebinds it. An open row just rebinds, and with no flag
                        // set it closes.
                        if (finalHolder.ll_expand.getVisibility() != View.VISIBLE) {//展开
                            list.get(position).setSelect(true);
                            //请求详情数据后刷新
                            getDetail(dataBean.getType_name());
                        } else {//折叠
                            //数据更新
                            notifyDataSetChanged();
                        }
                        break;
                    // The row's own picture opens in the viewer at index 0, the newest one.
                    case R.id.iv_icon_last_pic://左侧图片点击事件
                        //点击查看大图
                        Bundle bundle = new Bundle();
                        bundle.putString("picture_name", dataBean.getType_name());
                        bundle.putInt("picture_position", 0);//是最新的一张
                        bundle.putSerializable("pictureBean", dataBean.getPicture());//最新的PictureBean
                        homeActivity.startActivity(HistoryPicActivity.class, bundle);
                        homeActivity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                        break;
                    // Both star buttons toggle the same record's collection state.
                    case R.id.iv_star_shoucang1:
                    case R.id.iv_star_shoucang2:
                        addOrRemoveCollect(dataBean);
                        break;
                    case R.id.rl_item_issue_topic:
                        Intent intent = new Intent(homeActivity, IssueTopicActivity.class);
                        homeActivity.startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        }
        // 触发监听事件
        ItemListener listener = new ItemListener();
        holder.iv_delete.setOnClickListener(listener);
        holder.swipeLayout.setOnClickListener(listener);
        holder.ll_name_item.setOnClickListener(listener);
        holder.iv_icon_pic.setOnClickListener(listener);
        // These views are found only in the home variant, so they get listeners only there.
        if (isHomePage) {
            holder.iv_add_star1.setOnClickListener(listener);
            holder.rl_issue_topic.setOnClickListener(listener);
            holder.iv_add_star2.setOnClickListener(listener);
        }
    }

    /**
     * 根据内容宽度判断是否需要重定位
     */
    private boolean isOverBorder(TextView tv_cn, TextView tv_en) {
        // Both names are measured in pixels with their own paints, and the sum with an 18dp gap is
        // compared with the 216dp box. For example, if 18dp comes to 36 pixels and 216dp to 432,
        // widths of 150 and 250 give 436, which is over the box, so the result is true.
        float w_cn = tv_cn.getPaint().measureText(tv_cn.getText().toString());
        float w_en = tv_en.getPaint().measureText(tv_en.getText().toString());
        float w_padding = Utils.dip2px(18);
        float w_total = Utils.dip2px(216);
        float w_holder = w_en + w_padding + w_cn;
        return w_holder > w_total;
    }

    @Override
    public int getCount() {
        // Reads the current list, so a removal followed by notifyDataSetChanged shortens the view
        // at once.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions are used as ids, so ids change when records are removed.
        return position;
    }

    /**
     * 动态设置宽度
     */
    private void setViewWidth(View view, int w_dp) {
        // LinearLayout params replace the view's whole layout params, so its parent must be a
        // LinearLayout, and any earlier margins or weight are dropped.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utils.dip2px(w_dp), LinearLayout.LayoutParams.WRAP_CONTENT);//动态设置宽度
        view.setLayoutParams(layoutParams);
    }

    /**
     * Caches the views of one row, found once per generated view and reused on every later bind.
     */
    private final class ViewHolder {
        //swipeLayout
        private SwipeLayout swipeLayout;
        //左侧名称
        private TextView tv_name;
        //左侧图片
        private CircleImageView iv_icon_pic;

        //第一张星级收藏按钮
        private ImageView iv_add_star1;
        //第二张星级收藏按钮
        private ImageView iv_add_star2;
        //左侧名称与头像的按钮
        private LinearLayout ll_name_item;
        //星级与发布话题的父容器
        private LinearLayout ll_star_issue_topic;
        //右侧父容器
        private RelativeLayout rl_del_star_parent;
        //右侧删除或收藏按钮
        private ImageView iv_delete;
        //点击展开部分的父容器
        private LinearLayout ll_expand;
        //右侧显示所有图片的父容器
        private LinearLayout ll_pic_all;
        //历史记录图片父容器占位空间
        private View ll_pic_all_place_holder;
        //单行历史记录图片
        private LinearLayout ll_pic_1;
        //双行历史记录图片
        private LinearLayout ll_pic_2;
        //更多历史图片按钮
        private ImageView iv_get_more;
        //右侧图片与更多历史图片的父容器
        private LinearLayout ll_show_more_pics;
        //发布话题父容器
        private RelativeLayout rl_issue_topic;
        //未知物品的阴影遮盖
        private FrameLayout fl_unknown_shadow;
        //物品规则布局，当识别物是物品的时候展开有
        private RelativeLayout ex_wp_rl;
        //装所有TextView重新布局分离的父容器
        private RelativeLayout ex_wp_rl_tv_root;
        //物品中文名称
        private TextView ex_wp_tv_cn_name;
        //物品拼音
        private TextView ex_wp_tv_pinyin;
        //物品英文名称
        private TextView ex_wp_tv_en_name;
        //物品声音源
        private ImageView ex_wp_iv_mp3;
        //声音播放动画
        private GifMovieView gifMovieView;
        //百科布局，当识别物是物品的时候展开有
        private RelativeLayout ex_bk_rl;
        //百科词条
        private TextView ex_bk_tv_name;
        //百科内容
        private TextView ex_bk_tv_content;
        //趣闻布局，当识别物是物品的时候展开有
        private RelativeLayout ex_qw_rl;
        //趣闻标题
        private TextView ex_qw_tv_name;
        //趣闻内容
        private TextView ex_qw_tv_content;
        //猜你喜欢
        private RecyclerView recyclerView;
    }

    /**
     * 获取条目详情数据
     */
    public void getDetail(final String name) {
        // The dialog is dismissed whatever the result: in onSuccess, or in onFailCode for a
        // refusal or a failed request. The detail is applied only when the code is 0.
        homeActivity.showDialog();
        // Posts the uid, token and requested type name to "collection_detials" and parses the
        // reply as DetailBean.
        OkGoUtils.postSkByOkGo("collection_detials", DetailBean.class, new SKMapCallBack() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("uid", uid);
                map.put("token", token);
                map.put("type_name", name);
                return map;
            }
        }, new SKBeanCallBack() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                homeActivity.dismissDialog();
                //请求成功
                if (baseBean.getCode() == 0) {
                    DetailBean detailBean = (DetailBean) baseBean;
                    detailData = detailBean.getData();
                    // The type name is overwritten with the requested one, so the name comparison
                    // in fillValues matches the row that was tapped.
                    detailData.setType_name(name);
                    // 刷新适配器
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onFailCode(int code, String msg) {
                // The base handling runs first; the dialog is then dismissed so it does not stay
                // open after a failure.
                super.onFailCode(code, msg);
                homeActivity.dismissDialog();
            }
        });
    }

    /**
     * Sends the record id to "collection_del". On success on a home CameraFragment, the reloads
     * depend on how many records remain in the already shortened list.
     */
    private void deleteItem(String collection_id) {
        OkGoUtils.postSkByOkGo("collection_del", BaseBean.class,
                new SKMapCallBack() {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("uid", uid);
                        map.put("token", token);
                        map.put("collection_id", collection_id);
                        return map;
                    }
                }, new SKBeanCallBack() {
                    @Override
                    public void onSuccess(BaseBean baseBean) {
                        if (isHomePage && fragment instanceof CameraFragment) {
                            // With no records left, the fragment shows its empty list. With one
                            // left, history page 1 is fetched again; larger lists need nothing.
                            switch (list.size()) {
                                case 0:
                                    CameraFragment.setNullListView();
                                    break;
                                case 1:
                                    ((CameraFragment) fragment).getRecognizeList(1, "history", false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * Sends the record id to "collection_click", which the server treats as a toggle. The record's
     * local iscoll is flipped only when the reply code is 0, and every row then rebinds to redraw
     * the stars.
     */
    private void addOrRemoveCollect(final CollectBean.DataBean dataBean) {
        OkGoUtils.postSkByOkGo("collection_click", BaseBean.class,
                new SKMapCallBack() {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("uid", uid);
                        map.put("token", token);
                        map.put("collection_id", dataBean.getId());
                        return map;
                    }
                },
                new SKBeanCallBack() {
                    @Override
                    public void onSuccess(BaseBean baseBean) {
                        if (baseBean.getCode() == 0) {
                            //获取当前状态值
                            if (dataBean.getIscoll() == 0) {
                                dataBean.setIscoll("1");
                            } else {
                                dataBean.setIscoll("0");
                                // When the last favourite has been uncollected, the delete click
                                // has already emptied the list, so collection page 1 is requested
                                // again to refill the favourites page.
                                if (!isHomePage && fragment instanceof FavoriteFragment && list.isEmpty()) {
                                    ((FavoriteFragment) fragment).getCollectList(1, "collection");
                                }
                            }
                            notifyDataSetChanged();
                        } else {
                            // A reply that arrives here with a non-zero code gets the same failure
                            // toast as onFailCode.
                            Utils.showToast(homeActivity, "操作失败");
                        }
                    }

                    @Override
                    public void onFailCode(int code, String msg) {
                        // A refusal or a failed request arrives here, not in onSuccess.
                        super.onFailCode(code, msg);
                        Utils.showToast(homeActivity, "操作失败");
                    }
                });
    }
}
