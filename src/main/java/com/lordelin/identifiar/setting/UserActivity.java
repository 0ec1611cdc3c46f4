/*
 * Shows the user's profile screen: the avatar, the nickname and a list of item rows that open
 * settings, feedback, rating, sharing, about and login. The uid and token are read once in
 * initView. The avatar URL and nickname are reread from the SP_NAME_USER preferences on every
 * onResume, so values saved elsewhere appear on return. All taps arrive in widgetClick, which has
 * two modes chosen by isEditNameStatus: normal navigation, or inline name editing, where the
 * commit button submits and any other tap cancels. editName enters editing and records oldName,
 * and both the TextWatcher and commitName apply the same length and character rules before the
 * name is posted to the server.
 */
package com.lordelin.identifiar.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordelin.identifiar.Base.BaseActivity;
import com.lordelin.identifiar.R;
import com.lordelin.identifiar.Utils.OkGoUtils;
import com.lordelin.identifiar.Utils.SelectorFactory;
import com.lordelin.identifiar.Utils.SharedPreferencesUtil;
import com.lordelin.identifiar.Utils.Utils;
import com.lordelin.identifiar.beans.SKBean.BaseBean;
import com.lordelin.identifiar.interfaces.SKBeanCallBack;
import com.lordelin.identifiar.interfaces.SKMapCallBack;
import com.lordelin.identifiar.login.LoginManager;
import com.lordelin.identifiar.views.DialogShare;

import java.util.HashMap;
import java.util.Map;

public class UserActivity extends BaseActivity {
    /**
     * True from editName until a commit or cancel. While true, widgetClick skips the navigation
     * switch entirely.
     */
    private boolean isEditNameStatus = false;

    private LinearLayout ll_root;
    private ImageView iv_back;
    private TextView tv_to_setting;
    private ImageView iv_user_icon;
    private TextView tv_user_name;
    private TextView tv_login;
    private LinearLayout ll_user_items;
    private LinearLayout ll_show_name;
    private LinearLayout ll_edit_name;
    private EditText et_name;
    private TextView tv_commit_name;
    private String headImg;
    private String nickName;
    /**
     * The name on the label when editing began. The watcher uses it to keep commit disabled for an
     * unchanged name, and cancel or a server refusal restores it. It starts empty, so before any
     * edit the watcher compares against an empty string.
     */
    private String oldName = "";
    /**
     * A new one is created on each recommend click; the field keeps only the latest, which
     * onDestroy dismisses.
     */
    private DialogShare dialogShare;
    /**
     * Read once in initView, unlike headImg and nickName, which onResume refreshes; it is sent
     * with the rename request.
     */
    private String uid;
    private String token;

    @Override
    public void initParams(Bundle params) {
        // Only requested on API 19 (KitKat) or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_user;
    }

    @Override
    public void initView(View view) {
        ll_root = f(R.id.ll_user_root);

        iv_back = f(R.id.iv_user_back);
        tv_to_setting = f(R.id.tv_user_to_set);
        iv_user_icon = f(R.id.civ_user_icon);
        tv_user_name = f(R.id.tv_user_name);
        ll_user_items = f(R.id.ll_user_items);
        ll_show_name = f(R.id.ll_user_show_name_root);
        ll_edit_name = f(R.id.ll_user_edit_name_root);
        et_name = f(R.id.et_user_edit_name);
        tv_commit_name = f(R.id.tv_user_commit_name);
        tv_login = f(R.id.tv_user_login);
        // The login/logout entry starts hidden. initUserInfo still sets its text on every resume,
        // and widgetClick reads that text to decide whether to log out first.
        tv_login.setVisibility(View.GONE);

        // Listeners are bound before the first onResume, so clicks and the name watcher are live
        // when the screen first shows.
        bindListener();
        // Commit text uses main_yellow when enabled and a colour with alpha 0x66 (about 40%) when
        // the watcher disables it.
        tv_commit_name.setTextColor(SelectorFactory.newColorSelector()
                .setDefaultColor(ContextCompat.getColor(this, R.color.main_yellow))
                .setDisabledColor(Color.parseColor("#66edaf43"))
                .create());

        uid = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "uid", "");
        token = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "token", "");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume, so values saved by other screens while this one was paused are
        // shown on return.
        headImg = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "head_image", "");
        nickName = (String) SharedPreferencesUtil.getParam("SP_NAME_USER", "nickname", "");
        initUserInfo();
    }

    private void initUserInfo() {
        // A failed load shows img_default in the avatar.
        Glide.with(this).load(headImg).error(R.drawable.img_default).into(iv_user_icon);
        tv_user_name.setText(nickName);
        // The label reads login when isLoginBySN is true and logout otherwise. widgetClick
        // compares this text with the logout string, so the two must stay in step.
        if (LoginManager.isLoginBySN()) {
            tv_login.setText(getString(R.string.login));
        } else {
            tv_login.setText(getString(R.string.logout));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void bindListener() {
        ll_show_name.setOnClickListener(this);
        ll_root.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        tv_to_setting.setOnClickListener(this);
        iv_user_icon.setOnClickListener(this);
        tv_commit_name.setOnClickListener(this);
        // Every direct child of ll_user_items gets this activity as its listener, so a new row in
        // the layout only needs a matching case in widgetClick.
        int len = ll_user_items.getChildCount();
        for (int i = 0; i < len; i++) {
            View childView = ll_user_items.getChildAt(i);
            childView.setOnClickListener(this);
        }

        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = et_name.getText().toString();
                // An empty or unchanged name can't be committed. For example, opening the editor
                // on abc leaves commit disabled until the text differs from abc.
                if (TextUtils.isEmpty(input) || input.equals(oldName)) {
                    tv_commit_name.setEnabled(false);
                    return;
                }
                // At most 12 characters pass; a longer name disables commit. This must keep the
                // same bound as commitName.
                if (s.length() > 12) {
                    Utils.showToast(UserActivity.this, "昵称最多12个字！");
                    tv_commit_name.setEnabled(false);
                } else if (Utils.isSpecialChar(input)) {
                    Utils.showToast(UserActivity.this, "昵称只能由汉字，字母，数字组成");
                    tv_commit_name.setEnabled(false);
                } else {
                    tv_commit_name.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void doBusiness(Context mContext) {

    }

    private void showFailDialog() {
    }

    @Override
    public void widgetClick(View v) {
        int viewId = v.getId();
        // In edit mode every click, including on the root layout, the back button or an item row,
        // either commits or cancels; nothing navigates until editing ends.
        if (isEditNameStatus) {
            if (viewId == R.id.tv_user_commit_name) {
                String commit_name = et_name.getText().toString();
                commitName(commit_name);
            } else {
                // Cancel path: hide the editor, show the label again with oldName, leave edit mode
                // and close the keyboard.
                ll_edit_name.setVisibility(View.GONE);
                ll_show_name.setVisibility(View.VISIBLE);
                tv_user_name.setText(oldName);
                isEditNameStatus = false;
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        } else {
            // A single Intent is made up front and used only by the cases that call setClass on
            // it.
            Intent intent = new Intent();
            switch (viewId) {
                case R.id.iv_user_back:
                    finish();
                    break;
                case R.id.tv_user_to_set:
                    startActivity(SettingActivity.class);
                    break;
                case R.id.civ_user_icon:
                    // ChangeIconActivity must read the avatar URL under this exact key.
                    intent.putExtra("UserActivity 2 ChangeIconActivity headImgUrl", headImg);
                    intent.setClass(this, ChangeIconActivity.class);
                    startActivity(intent);
                    break;
                case R.id.ll_user_show_name_root:
                    editName();
                    break;
                case R.id.tv_user_evaluate:
                    goAppStore(this);
                    break;
                case R.id.tv_user_feedback:
                    intent.setClass(this, FeedbackActivity.class);
                    startActivity(intent);
                    break;
                case R.id.tv_user_recommend_friend:
                    // The Bundle passed is empty, so DialogShare.getImg sends its four picture
                    // fields as empty strings.
                    dialogShare = new DialogShare(this, new Bundle());
                    dialogShare.show();
                    break;
                case R.id.tv_user_about_us:
                    intent.setClass(this, AboutUsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.tv_user_login:
                    // If the label says logout, the user is logged out and then LoginActivity
                    // opens; otherwise LoginActivity opens directly.
                    if (tv_login.getText().toString().equals(getString(R.string.logout))) {
                        LoginManager.logout(this);
                    }
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);

                    break;
                default:
                    break;
            }
        }
    }

    /** 打开应用商店的本应用页面（DialogActivity 的“立即更新”也用它） */
    static void goAppStore(Activity activity) {
        try {
            // The market: URI is tried first. If no app handles it, startActivity throws, and the
            // catch opens a web page for the same package name instead. NEW_TASK starts the store
            // in its own task.
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            String qqMobileUrl = "http://sj.qq.com/myapp/detail.htm?apkName=" + activity.getPackageName();
            Uri uri = Uri.parse(qqMobileUrl);
            intent.setData(uri);
            activity.startActivity(intent);
        }
    }

    private void commitName(final String newName) {
        // These checks repeat the watcher's rules on the raw text. For example, a 13-character
        // name shows a toast and returns, and the screen stays in edit mode.
        if (TextUtils.isEmpty(newName)) {
            Utils.showToast(this, "名字不能为空哦!");
            return;
        } else if (newName.length() > 12) {
            Utils.showToast(this, "名字不要超过12个字符哦!");
            return;
        } else if (Utils.isSpecialChar(newName)) {
            Utils.showToast(this, "昵称只能由汉字，字母，数字组成");
            return;
        } else {
            // The screen shows the new name before the server answers. The stored nickname changes
            // only on code 0; a refusal shows the server's msg and puts the old name back.
            isEditNameStatus = false;
            ll_edit_name.setVisibility(View.GONE);
            ll_show_name.setVisibility(View.VISIBLE);
            tv_user_name.setText(newName);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            // The request goes to the user_name endpoint, and getParams supplies uid, token and
            // the new nickname as its fields.
            OkGoUtils.postSkByOkGo("user_name", BaseBean.class, new SKMapCallBack() {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<>();
                    map.put("uid", uid);
                    map.put("token", token);
                    map.put("nickname", newName);
                    return map;
                }
            }, new SKBeanCallBack() {
                @Override
                public void onSuccess(BaseBean baseBean) {
                    // Only code 0 counts as success; any other code goes to onFailCode.
                    if (baseBean.getCode() == 0) {
                        Utils.showToast(UserActivity.this, "修改成功");
                        // Saved so the next onResume reloads the new nickname and doesn't put the
                        // old one back on the label.
                        SharedPreferencesUtil.setParam("SP_NAME_USER", "nickname", newName);
                    }
                }

                @Override
                public void onFailCode(int code, String msg) {
                    super.onFailCode(code, msg);
                    Utils.showToast(UserActivity.this, msg);
                    // Only the label is reverted; the stored nickname was never changed on this
                    // path.
                    tv_user_name.setText(oldName);
                }
            });
        }
    }

    private void editName() {
        isEditNameStatus = true;
        // oldName comes from the label rather than from preferences, so it matches what the user
        // saw.
        oldName = tv_user_name.getText().toString();
        ll_show_name.setVisibility(View.GONE);
        ll_edit_name.setVisibility(View.VISIBLE);
        et_name.setText(oldName);
        // The cursor goes to the end; for a 5-character name, the selection is 5.
        et_name.setSelection(oldName.length());
        et_name.setFocusable(true);
        et_name.setFocusableInTouchMode(true);
        et_name.requestFocus();
        // The keyboard is forced up here; widgetClick's cancel path and commitName hide it when
        // editing ends.
        imm.showSoftInput(et_name, InputMethodManager.SHOW_FORCED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The share dialog's window is dismissed so it does not outlive this activity.
        if (dialogShare != null) {
            dialogShare.dismiss();
        }
    }
}
