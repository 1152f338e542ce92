package com.caldalor.caldalor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Shows the gateway's page for the category it is opened with (signup, frgtpswd).
public class WebPages extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl("https://sms-gateway.example/" + getIntent().getStringExtra("category") + ".php");
    }
}
