/*
 * Shows the privacy policy screen: it inflates the policy layout, loads a fixed remote page into
 * its WebView, and then makes that WebView visible.
 */
package jp.zaldato.droidliveweather;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/**
 *  プライバシーポリシー
 *
 */
public class Policy extends Activity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // プライバシーポリシー表示
        setContentView(R.layout.policy);
        WebView	webView = (WebView)findViewById(R.id.webview);
        webView.loadUrl("http://policy-host.example/liveweather/server/v2017/policy.php");
        webView.setVisibility(View.VISIBLE);
    }
}
