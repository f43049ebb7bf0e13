package base.common.util.state;

/**
 * The state of the running application, set once by IgnPluginApplication.onCreate.
 */
public class ApplicationState {
	public static ApplicationState instance;
}
