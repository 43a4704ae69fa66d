/*
 * Shows the site at URLConstants.getBaseUrl() full-screen in the WebView from the layout, with
 * JavaScript turned on.
 */
package com.seltalix.seltalix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seltalix.R;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.main);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links open inside this WebView rather than being handed to a
        // browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(URLConstants.getBaseUrl());
    }
}
