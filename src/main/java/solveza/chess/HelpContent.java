/*
 * Fills the activity with a single WebView created in onCreate, and loads into it the address
 * carried by the starting intent.
 */
package solveza.chess;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * A Help tab: shows the page named by the "url" extra.
 */
public class HelpContent extends Activity {
	WebView mWebView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		setContentView(mWebView);
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}
}
