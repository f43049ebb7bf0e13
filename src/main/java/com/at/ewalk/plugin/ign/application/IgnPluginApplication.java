/*
 * Application class for the plugin. It sets up ACRA crash reporting, a TLS 1.2 security provider,
 * and a shared SSLSocketFactory that trusts one bundled CA certificate, then starts the startup
 * work. attachBaseContext initializes ACRA before onCreate runs. onCreate then calls enableTls12,
 * then initSslSocketFactory, starts StartupRunnable on a new thread, and sets
 * ApplicationState.instance.
 */
package com.at.ewalk.plugin.ign.application;

import android.app.Application;
import android.content.Context;

import com.at.ewalk.commons.ui.dialogs.CustomAcraReportDialog;
import com.at.ewalk.plugin.ign.R;

import base.common.core.plugin.main.BuildConfig;
import base.common.core.startup.tasks.StartupRunnable;
import base.common.util.state.ApplicationState;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraDialog;
import org.acra.annotation.AcraHttpSender;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

/**
 * Reports are key-value text with the listed fields, and USER_COMMENT comes from
 * CustomAcraReportDialog. After the user confirms in that dialog, the report is sent by HTTP POST.
 */
@AcraCore(buildConfigClass = BuildConfig.class,
		reportContent = {
				ReportField.APP_VERSION_CODE,
				ReportField.APP_VERSION_NAME,
				ReportField.ANDROID_VERSION,
				ReportField.PACKAGE_NAME,
				ReportField.STACK_TRACE,
				ReportField.AVAILABLE_MEM_SIZE,
				ReportField.TOTAL_MEM_SIZE,
				ReportField.BRAND,
				ReportField.PHONE_MODEL,
				ReportField.BUILD,
				ReportField.USER_COMMENT
		},
		reportFormat = StringFormat.KEY_VALUE_LIST,
		resReportSendSuccessToast = R.string.crash_dialog_ok_toast)
@AcraDialog(reportDialogClass = CustomAcraReportDialog.class)
@AcraHttpSender(
		httpMethod = HttpSender.Method.POST,
		uri = "https://crash-reports.example/acra/post_report.php")
public class IgnPluginApplication extends Application
{
	// Static, so other code can read it without the Application instance. It stays null if
	// building it failed, because errors are only printed.
	public static SSLSocketFactory sslSocketFactory = null;
	
	public void enableTls12()
	{
		try
		{
			// ProviderInstaller updates the security provider through Google Play services. It
			// throws if those services are missing or need repair, and every error here is only
			// printed.
			ProviderInstaller.installIfNeeded(this);
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, null);
			sslContext.createSSLEngine();
		}
		catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e)
		{
			e.printStackTrace();
		}
	}


	@Override
	public void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);

		// ACRA is initialized here, before onCreate, so that a crash during onCreate can still be
		// reported.
		ACRA.init(this);
	}


	public void initSslSocketFactory()
	{
		// The factory is built at most once per process; later calls keep the existing one.
		if( sslSocketFactory == null )
		{
			try
			{
				CertificateFactory cf = CertificateFactory.getInstance("X.509");

				// The CA certificate is read from the app's assets, and the stream is closed in
				// finally even if parsing fails.
				InputStream caInput = getAssets().open("ignrandofr.crt");
				Certificate ca;
				try
				{
					ca = cf.generateCertificate(caInput);
				}
				finally
				{
					caInput.close();
				}

				// Create a KeyStore containing our trusted CAs
				String keyStoreType = KeyStore.getDefaultType();
				KeyStore keyStore = KeyStore.getInstance(keyStoreType);
				// load(null, null) creates an empty keystore, so the bundled CA is its only entry
				// and the only trust anchor for sockets made by this factory.
				keyStore.load(null, null);
				keyStore.setCertificateEntry("ca", ca);

				// Create a TrustManager that trusts the CAs in our KeyStore
				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
				tmf.init(keyStore);

				// Create an SSLContext that uses our TrustManager
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, tmf.getTrustManagers(), null);

				sslSocketFactory = context.getSocketFactory();
			}
			catch (CertificateException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (KeyStoreException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (KeyManagementException e)
			{
				e.printStackTrace();
			}
		}
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		this.enableTls12();

		this.initSslSocketFactory();

		// Startup work runs on a background thread so onCreate returns without waiting. The thread
		// may run before or after the next line sets ApplicationState.instance.
		new Thread(new StartupRunnable(this)).start();


		ApplicationState.instance = new ApplicationState();
	}
}
