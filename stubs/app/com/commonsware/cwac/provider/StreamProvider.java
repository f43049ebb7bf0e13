package com.commonsware.cwac.provider;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Stands in for cwac-provider's StreamProvider, which no Maven repository serves: androidx.core's
 * FileProvider (paths in its meta-data, as the library's) with the library's one static call the
 * app makes, getUriForFile(authority, file), which needs no Context: the provider keeps its own.
 */
public class StreamProvider extends FileProvider {
	private static Context context;

	@Override
	public boolean onCreate() {
		context = getContext();
		return super.onCreate();
	}

	public static Uri getUriForFile(String authority, File file) {
		return getUriForFile(context, authority, file);
	}
}
