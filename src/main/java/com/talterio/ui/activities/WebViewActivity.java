/*
 * Shows one of two legal pages in a WebView, chosen by a key. The key comes from EXTRA_TEXT when
 * present, otherwise from the host of the launch URI. Each of terms and privacy logs a Flurry
 * event and loads its page; any other key leaves the view empty.
 */
package com.talterio.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.talterio.R;
import com.talterio.helpers.common.log.Logger;

public class WebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.setString("Activity", "WebViewActivity");
        Logger.debug("onCreate");
        setContentView(R.layout.activity_web_view);
        Intent intent = getIntent();
        String typeURL;
        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            typeURL = intent.getStringExtra(Intent.EXTRA_TEXT);
        } else {
            Uri uri = intent.getData();
            typeURL = uri.getHost();
        }
        WebView webView = (WebView) findViewById(R.id.webview);
        if (webView != null) {
            // A plain WebViewClient keeps page navigation inside this WebView instead of opening a
            // browser.
            webView.setWebViewClient(new WebViewClient());
            if (typeURL.equals("terms")) {
                FlurryAgent.logEvent(this.getString(R.string.terms_event), true);
                webView.loadUrl("http://legal.example/light/terms.php");
            } else if (typeURL.equals("privacy")) {
                FlurryAgent.logEvent(this.getString(R.string.pp_event), true);
                webView.loadUrl("http://legal.example/light/policy.php");
            }
        }
    }
}
