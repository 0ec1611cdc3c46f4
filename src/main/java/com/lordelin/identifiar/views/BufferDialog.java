/*
 * Shows a loading dialog with an optional message and an animated indicator. Only the constructor
 * that takes tips sets the message. With the other constructors tips stays null, so init hides the
 * text and never calls smoothToShow.
 */
package com.lordelin.identifiar.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lordelin.identifiar.R;
import com.wang.avi.AVLoadingIndicatorView;

public class BufferDialog extends Dialog {
    /**
     * Null unless the themed constructor with tips was used.
     */
    private String tips;

    public BufferDialog(@NonNull Context context) {
        super(context);
    }

    public BufferDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    public BufferDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public BufferDialog(@NonNull Context context, @StyleRes int themeResId, String tips) {
        super(context, themeResId);
        this.tips = tips;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set in onCreate, which runs on the first show, so init can only find its
        // views from this point on.
        setContentView(R.layout.dialog_buffer);
        init();
    }

    private void init() {
        TextView tv_show_msg = findViewById(R.id.dialog_buffer_text);

        // The text is shown and the indicator animated in only when tips is non-empty.
        if (TextUtils.isEmpty(tips)) {
            tv_show_msg.setVisibility(View.GONE);
        } else {
            tv_show_msg.setVisibility(View.VISIBLE);
            tv_show_msg.setText(tips);
            AVLoadingIndicatorView avi = findViewById(R.id.dialog_buffer_avi);
            avi.smoothToShow();
        }
    }
}
