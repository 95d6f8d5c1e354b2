/*
 * Reads two whole numbers from its fields and hands them to a callback.
 */
package com.garsatix.kutou.android.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.garsatix.kutou.android.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 管理员修改投票数：左右两个数字，确定只回调 ok(num1, num2)，由调用方关闭。
 */
@EFragment(R.layout.dialog_update_polls)
public class UpdatePollsDialog extends DialogFragment {

    @ViewById
    EditText num1, num2;
    /**
     * Must be set before OK is pressed.
     */
    private DialogOkCallback callback;

    public void setCallback(DialogOkCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Click(R.id.ok)
    void ok() {
        // NumberUtils.toInt gives 0 for empty or non-numeric text, so "12a" and "" both become 0.
        callback.ok(NumberUtils.toInt(num1.getText().toString()), NumberUtils.toInt(num2.getText().toString()));
    }

    @Click(R.id.cancel)
    void cancel() {
        dismiss();
    }

    public interface DialogOkCallback {
        void ok(int num1, int num2);
    }
}
