/*
 * Shows the web address from the "model_link" intent extra in a WebView with JavaScript and
 * automatic image loading turned on. A close button finishes the activity. LoadInViewClient keeps
 * followed links inside the same WebView instead of handing them to another app.
 */
package com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.belvanex.xyzapp.app.R;

/**
 * This page is for browse websites.
 */

public class ModelWebView extends android.support.v7.app.AppCompatActivity {

    private WebView webView;
    private ImageButton closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.model_webview);
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new LoadInViewClient());

        closeButton = (ImageButton) findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        String url = getIntent().getStringExtra("model_link");
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(url);
    }

    /**
     * Loads each followed link in the same view. Returning true tells the WebView the navigation
     * is already handled.
     */
    private class LoadInViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
