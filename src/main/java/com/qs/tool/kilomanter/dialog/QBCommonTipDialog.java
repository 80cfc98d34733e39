package com.qs.tool.kilomanter.dialog;

import android.content.Context;
import android.widget.TextView;

import com.qs.tool.kilomanter.R;

/**
 * Asks to confirm a step: a title, a text ({@code type}) and cancel / confirm. Java, because its callers set the text
 * both as {@code setType(..)} and as {@code type = ..}. Title and text may change while it is showing.
 */
public class QBCommonTipDialog extends BaseDialog {
    private String title;
    private String type;
    private OnClickListen listener;

    public QBCommonTipDialog(Context context, String title, String content) {
        super(context);
        this.title = title;
        this.type = content;
    }

    @Override
    public int getContentViewId() {
        return R.layout.duod_dialog_tip;
    }

    @Override
    public void init() {
        // The title and text may have been set before the views existed; they were kept in the
        // fields and are applied below.
        TextView confirm = findViewById(R.id.tv_dialog_confirm);
        findViewById(R.id.tv_dialog_cancel).setOnClickListener(v -> dismiss());
        confirm.setOnClickListener(v -> {
            // The dialog closes before the listener runs.
            dismiss();
            if (listener != null) listener.onClickConfrim();
        });
        setTitle(title);
        setType(type);
    }

    public void setConfirmListen(OnClickListen listener) {
        this.listener = listener;
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title is stored as "", but the view is given the title as passed.
        this.title = title == null ? "" : title.toString();
        TextView view = findViewById(R.id.tv_dialog_title);
        if (view != null) view.setText(title);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
        // Before the views exist only the field changes, and init applies it later.
        TextView view = findViewById(R.id.tv_dialog_content);
        if (view != null) view.setText(type);
    }

    public interface OnClickListen {
        void onClickConfrim();
    }
}
