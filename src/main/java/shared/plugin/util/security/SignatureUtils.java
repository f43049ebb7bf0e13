package shared.plugin.util.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Fingerprints of the certificates that installed packages are signed with.
 */
public class SignatureUtils {
	/** The SHA-256 of the package's signing certificate, as colon-separated upper-case hex. */
	public static String getCertificateFingerprint(Context context, String packageName)
			throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
		PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		StringBuilder fingerprint = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray())) {
			fingerprint.append(fingerprint.length() == 0 ? "" : ":").append(String.format("%02X", b));
		}
		return fingerprint.toString();
	}
}
