package com.at.ewalk.plugin.ign.activity;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

/**
 * Continue of the SSL error dialog: the page loads despite the error.
 */
public class SslErrorProceedListener implements DialogInterface.OnClickListener {
	public final SslErrorHandler handler;

	public SslErrorProceedListener(SslErrorHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		handler.proceed();
	}
}
