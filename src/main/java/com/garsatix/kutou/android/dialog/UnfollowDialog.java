/*
 * Confirms an unfollow: OK closes the dialog and then calls the callback, while Cancel only closes
 * it.
 */
package com.garsatix.kutou.android.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.garsatix.kutou.android.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.dialog_unfollow)
public class UnfollowDialog extends DialogFragment {

    /**
     * Set through the chainable setter; it must be set before OK is pressed.
     */
    private UnfollowCallback unfollowCallback;

    public UnfollowDialog setUnfollowCallback(UnfollowCallback unfollowCallback) {
        this.unfollowCallback = unfollowCallback;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Click(R.id.ok)
    void ok() {
        // The dialog is dismissed first, so it is already closing when the callback runs.
        dismiss();
        unfollowCallback.unfollow();
    }

    @Click(R.id.cancel)
    void cancel() {
        dismiss();
    }

    public interface UnfollowCallback {
        void unfollow();
    }
}
