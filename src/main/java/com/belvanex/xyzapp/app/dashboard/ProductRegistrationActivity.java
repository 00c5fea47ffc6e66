/*
 * Loads the URL from the "RegistrationURL" extra into a WebView with JavaScript on, keeps every
 * link the page follows inside that same view, and closes when the cancel button is tapped.
 */
package com.belvanex.xyzapp.app.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.belvanex.xyzapp.app.R;

/**
 * Shows the product registration page in a web view.
 */
public class ProductRegistrationActivity extends AppCompatActivity {
    private WebView webView;
    private ImageButton cancelButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_registration);
        Intent intent = getIntent();
        String url = intent.getStringExtra("RegistrationURL");
        cancelButton = (ImageButton)findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing returns to whatever screen started this activity.
                finish();
            }
        });
        webView=(WebView)findViewById(R.id.webView);
        webView.setWebViewClient(new UrlLoadingClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(url);
    }

    /**
     * Each navigation is loaded in the same view, so followed links stay on this screen. Returning
     * true tells the WebView the load has been handled.
     */
    private class UrlLoadingClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
