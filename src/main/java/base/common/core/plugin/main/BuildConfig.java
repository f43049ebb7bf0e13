package base.common.core.plugin.main;

/**
 * The build's constants, as ACRA reads them (IgnPluginApplication's buildConfigClass).
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.at.ewalk.plugin.ign";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 1;
	public static final String VERSION_NAME = "1.0";
}
