/*
 * Runs the IgnRando login or logout web flow in a WebView and reports the outcome to the caller.
 * The action extra chooses the page to load and how handleUrl reads redirects. A login yields an
 * IGN ID, after which FetchUserInfoTask runs on a background thread. A logout clears the stored
 * ID, resets the access level and clears the local database before finishing with RESULT_OK. The
 * ignId and loadedItems fields track how far login has got, so pressing back after login resumes
 * the fetch instead of leaving.
 */
package com.at.ewalk.plugin.ign.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.at.ewalk.plugin.ign.R;
import com.at.ewalk.plugin.ign.data.IgnRandoDatabase;
import com.at.ewalk.plugin.ign.data.PluginFeatures;
import com.at.ewalk.plugin.ign.data.model.AccountOption;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class IgnRandoLoginActivity extends AppCompatActivity {

	// ================================
	//             CONSTANTS
	// ================================
	public static final int DEFAULT_REQUEST_CODE = 0;


	// ================================
	//          ACTIVITY'S INTENT DATA
	// ================================
	public enum LoginAction { LOGIN, LOGOUT; }

	public LoginAction action;


	// ================================
	//             VIEWS
	// ================================
	public WebView webView;
	public ProgressBar webLoadingProgressBar;
	public ProgressBar indeterminateProgressBar;


	// ================================
	//           ACTIVITY STATE
	// ================================
	public String ignId = null;
	/**
	 * Stays null until user info is loaded; while it is null, reaching the login callback or
	 * pressing back after login starts a fetch.
	 */
	public ArrayList<AccountOption> loadedItems = null;


	// ================================
	//            CALLBACKS
	// ================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_ign_rando_login);

		if (this.getSupportActionBar() != null) {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Get intent data
		this.action = (LoginAction) this.getIntent().getSerializableExtra("EXTRA_ACTION");

		// Get views
		this.webView = this.findViewById(R.id.webview);
		this.webLoadingProgressBar = this.findViewById(R.id.webViewLoadingProgressBar);
		this.indeterminateProgressBar = this.findViewById(R.id.indeterminateProgressBar);

		// Load web view
		switch (this.action) {
			case LOGIN: {
				this.setTitle(R.string.ign_rando_login_activity_title_login);
				this.webView.loadUrl("https://ignrando.fr/fr/customer/mobile/login?callback=ipgn%3A%2F%2Fretour_ident%3Fidign%3D");
			} break;
			case LOGOUT: {
				this.setTitle(R.string.ign_rando_login_activity_title_logout);
				this.webView.loadUrl("https://ignrando.fr/fr/customer/mobile/logout?callback=ipgn%3A%2F%2Fretour_ident%3Fidign%3D");
				// Logout shows only a spinner: the page loads hidden, and the activity ends when
				// its success redirect appears.
				this.webView.setVisibility(View.GONE);
				this.indeterminateProgressBar.setVisibility(View.VISIBLE);
			} break;
		}

		this.webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				webLoadingProgressBar.setProgress(progress);
				// The bar hides once a page reports 100 and reappears on the next load.
				webLoadingProgressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
			}
		});

		this.webView.setWebViewClient(new WebViewClient() {
			// Returns true only for the login callback URL, whose custom scheme the WebView cannot
			// load. Every other URL loads normally, after any ID has been recorded.
			private boolean handleUrl(String url) {
				switch (action) {
					case LOGIN: {
						if (url.startsWith("https://ignrando.fr/fr/customer/mobile/logged/id_ign/")) {
							// The ID is the last path segment, so a page ending in /id_ign/abc
							// gives abc.
							String[] split = url.split("/");
							ignId = split[split.length - 1];
						}
						else if (url.startsWith("ipgn://retour_ident?idign=")) {
							// Removing the callback prefix leaves only the ID value that follows
							// it.
							ignId = url.replace("ipgn://retour_ident?idign=", "");

							webView.setVisibility(View.GONE);
							indeterminateProgressBar.setVisibility(View.VISIBLE);

							if (loadedItems == null) {
								// Get user info
								new Thread(new FetchUserInfoTask(IgnRandoLoginActivity.this)).start();
							}
							return true;
						}
					} break;
					case LOGOUT: {
						if (url.startsWith("https://ignrando.fr/fr/customer/mobile/logoutSuccess")) {
							// Update plugin state
							PluginFeatures.setIgnId(IgnRandoLoginActivity.this, null);
							PluginFeatures.setAccessLevel(IgnRandoLoginActivity.this, PluginFeatures.AccessLevel.FREE);

							// Stored data belongs to the account being logged out, so it is
							// cleared along with the ID and access level before RESULT_OK tells
							// IgnRandoActivity to refresh.
							IgnRandoDatabase.getInstance(IgnRandoLoginActivity.this).clear(IgnRandoLoginActivity.this);

							// Notify IgnRandoActivity for UI update
							setResult(RESULT_OK);
							finish();
						}
					}
				}
				return false;
			}
			// API 24 and later call this overload and older versions the string one; both go
			// through handleUrl.
			@Override @TargetApi(android.os.Build.VERSION_CODES.N)
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return this.handleUrl(request.getUrl().toString());
			}
			@Override @SuppressWarnings("deprecation")
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return this.handleUrl(url);
			}

			// Hide keyboard on page started
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				IgnRandoLoginActivity activity = IgnRandoLoginActivity.this;
				View view_with_focus = activity.getCurrentFocus();
				if (view_with_focus != null) {
					InputMethodManager imm = (InputMethodManager)
							activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(view_with_focus.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}

			// Handle SSL errors (web page security): a page whose certificate is not valid is
			// never loaded
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				AlertDialog.Builder ssl_error_dialog = new AlertDialog.Builder(IgnRandoLoginActivity.this);
				ssl_error_dialog.setMessage(R.string.ign_rando_login_activity_ssl_error);
				ssl_error_dialog.setNegativeButton(R.string.common_cancel, new SslErrorCancelListener(handler));
				ssl_error_dialog.show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (this.ignId != null) { // Login is done but user info is not loaded yet
			this.webView.setVisibility(View.GONE);
			this.indeterminateProgressBar.setVisibility(View.VISIBLE);

			if (this.loadedItems == null) {
				// Get user info
				new Thread(new FetchUserInfoTask(IgnRandoLoginActivity.this)).start();
			}
		} else { // Connection in progress
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
