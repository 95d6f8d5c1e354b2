/*
 * A title-less confirm dialog built by AndroidAnnotations. init copies the injected title and
 * content arguments into the views once they are bound.
 */
package com.garsatix.kutou.android.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.garsatix.kutou.android.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

/**
 * 确认框：标题和内容来自参数 "title"、"content"。确定只回调 ok()，由调用方决定何时关闭。
 */
@EFragment(R.layout.dialog_alert)
public class AlertDialog extends DialogFragment {

    @FragmentArg
    String title;
    @FragmentArg
    String content;
    @ViewById
    TextView alert_title, alert_content;
    /**
     * Held only in a field, not in the arguments, so it must be set again on a recreated dialog
     * before OK is pressed.
     */
    private DialogOkCallback callback;

    public void setCallback(DialogOkCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the window's title bar; the theme argument 0 keeps the default theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @AfterViews
    void init() {
        alert_title.setText(title);
        alert_content.setText(content);
    }

    @Click(R.id.ok)
    void ok() {
        callback.ok();
    }

    @Click(R.id.cancel)
    void cancel() {
        dismiss();
    }

    public interface DialogOkCallback {
        void ok();
    }
}
