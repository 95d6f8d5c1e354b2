/*
 * Offers two buttons, and each starts an outside activity for an image and then closes the dialog.
 * The request code tells the receiver which source answered.
 */
package com.garsatix.kutou.android.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.garsatix.kutou.android.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

/**
 * 选择图片来源：相册（结果 9162）或相机（结果 9163，图片在结果的 data 或 "data" 缩略图里）。
 * 结果交给 setFragment 给出的 Fragment，没有时交给所在的 Activity。
 */
@EFragment(R.layout.dialog_take_photo)
public class TakePhotoDialog extends DialogFragment {

    /**
     * Optional; it is set through the chainable setFragment before the dialog is shown.
     */
    private Fragment fragment;

    public TakePhotoDialog setFragment(Fragment fragment) {
        this.fragment = fragment;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Click(R.id.album)
    void album() {
        // Any app that returns content of an image type can answer.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        start(intent, 9162);
    }

    @Click(R.id.camera)
    void camera() {
        start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 9163);
    }

    @Click(R.id.cancel)
    void cancel() {
        dismiss();
    }

    private void start(Intent intent, int requestCode) {
        if (fragment != null) {
            // Started from the fragment so that the result reaches the fragment's onActivityResult
            // with the same request code.
            fragment.startActivityForResult(intent, requestCode);
        } else {
            getActivity().startActivityForResult(intent, requestCode);
        }
        // Dismissed right after the launch; the result goes to the fragment or activity, not to
        // this dialog.
        dismiss();
    }
}
