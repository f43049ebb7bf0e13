package com.at.ewalk.plugin.ign.activity;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

/**
 * Cancel of the SSL error dialog: the page is not loaded.
 */
public class SslErrorCancelListener implements DialogInterface.OnClickListener {
	public final SslErrorHandler handler;

	public SslErrorCancelListener(SslErrorHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		handler.cancel();
	}
}
