/*
 * Shows the page named by the "link" intent extra in a WebView with JavaScript on; the header's
 * left button closes it.
 */
package com.garsatix.kutou.android.activity;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsatix.kutou.android.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.webview_layout)
public class WebviewActivity extends Activity {

    /**
     * Injected from the intent extra named link before init runs, and loaded as given.
     */
    @Extra
    String link;
    @ViewById
    WebView webView;

    @AfterViews
    void init() {
        webView.getSettings().setJavaScriptEnabled(true);
        // Links inside the page stay in this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(link);
    }

    @Click(R.id.header_left)
    void back() {
        finish();
    }
}
