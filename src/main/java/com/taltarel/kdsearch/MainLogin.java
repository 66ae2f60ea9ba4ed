/*
 * Runs a browser-based OAuth sign-in and forwards the outcome to MainUser. A WebView loads the
 * authorize page using the token-in-redirect flow, and every URL it navigates to is checked by
 * signedIn. Once a URL starts with the redirect address, the token is taken from its fragment.
 * MainUser is then started with a success or failure action, and this activity finishes.
 */
package com.taltarel.kdsearch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Sign-in page: Baidu's OAuth page in a WebView. When it redirects to REDIRECT_URI, MainUser gets
 * the LOGIN action with the access_token, or another action when the sign-in failed.
 */
public class MainLogin extends Activity {

	static final String REDIRECT_URI = "http://openapi.baidu.com/oauth/2.0/login_success";
	static final String AUTHORIZE_URL = "https://openapi.baidu.com/oauth/2.0/authorize"
			+ "?response_type=token&display=mobile&client_id=YOUR_BAIDU_PUSH_API_KEY&redirect_uri="
			+ Uri.encode(REDIRECT_URI);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		// The sign-in page needs scripts to run.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true for the redirect keeps the WebView from loading that address
				// itself.
				return signedIn(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Checked here as well, so a redirect that starts loading without an override call
				// is still caught.
				signedIn(url);
			}
		});
		webView.loadUrl(AUTHORIZE_URL);
	}

	/** True when url is the redirect that ends the sign-in. */
	private boolean signedIn(String url) {
		// isFinishing makes whichever hook comes second return early once the first has handled
		// the redirect.
		if (url == null || !url.startsWith(REDIRECT_URI) || isFinishing()) {
			return false;
		}
		// The token comes in the fragment: ...login_success#access_token=...&expires_in=...
		Uri params = Uri.parse("?" + url.substring(url.indexOf('#') + 1));
		// Prefixing "?" lets Uri read the fragment as a query. With no '#', indexOf gives -1, the
		// whole URL is parsed, and no token is found.
		String token = params.getQueryParameter("access_token");
		Intent intent = new Intent(this, MainUser.class);
		// A missing or empty token sends LOGIN_FAILED.
		if (token != null && !"".equals(token)) {
			intent.setAction("com.taltarel.kdsearch.action.LOGIN");
			intent.putExtra("access_token", token);
		} else {
			intent.setAction("com.taltarel.kdsearch.action.LOGIN_FAILED");
		}
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
		return true;
	}
}
