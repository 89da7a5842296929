/*
 * Opens the link from the LINK extra in a web view with JavaScript on. CallService's answer path
 * and the generic push notifications start it with that extra.
 */
package ca.telmetec.myhealthaccess;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's main screen: a web view on the link it was opened with.
 */
public class MainActivity extends Activity {

    public enum INTENT_PARAM {
        LINK
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // keep the pages in this view rather than handing them to a browser
        webView.setWebViewClient(new WebViewClient());
        // The link is read only here, in onCreate, because this class has no onNewIntent to pick
        // up a later one.
        webView.loadUrl(getIntent().getStringExtra(INTENT_PARAM.LINK.name()));
    }
}
