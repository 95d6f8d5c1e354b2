/*
 * Shows the privacy page bundled in the app's assets in a WebView, and the header's left button
 * closes the screen.
 */
package com.garsatix.kutou.android.activity;

import android.app.Activity;
import android.webkit.WebView;

import com.garsatix.kutou.android.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.privacy_layout)
public class PrivacyActivity extends Activity {

    @ViewById
    WebView webView;

    @AfterViews
    void init(){
        webView.loadUrl("file:///android_asset/privacy.html");
    }

    @Click(R.id.header_left)
    void back(){
        finish();
    }
}
