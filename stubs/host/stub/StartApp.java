package stub;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import base.common.core.startup.tasks.StartupRunnable;
import com.at.ewalk.plugin.ign.activity.IgnRandoActivity;
import com.at.ewalk.plugin.ign.data.PluginFeatures;
import com.at.ewalk.plugin.ign.service.IgnRandoSyncService;
import common.util.AppDirUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs an activity of the plug-in under Robolectric, the Android
 * host here, with the stub server on 127.0.0.1 and the app's server settings pointed at it. It
 * saves the screen as target/screen.png and prints the texts on it.
 * -Dactivity=class (default MainActivity), -Dextras=key=value,... (true and false are booleans),
 * -Dlogin=idign (that user logged in, his IGN Rando space synced before the activity starts).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StubServer server = new StubServer(new File(System.getProperty("data", "stubs/data")));
		server.pointAppAt(app);
		// the app's start task, now that its settings point at the stub server
		new StartupRunnable(app).run();
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
			System.out.println("started at start-up: " + started.getComponent().getShortClassName()
					+ " " + started.getExtras());
		}

		// IgnRandoActivity binds its sync service: Robolectric hands over the one built here
		IgnRandoSyncService syncService = Robolectric.setupService(IgnRandoSyncService.class);
		Intent syncIntent = new Intent(app, IgnRandoSyncService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(syncIntent, syncIntent.getComponent(), syncService.binder);
		String login = System.getProperty("login");
		if (login != null) {
			PluginFeatures.setIgnId(app, login);
			AppDirUtils.syncTreks(app, login);
		}

		Intent intent = new Intent();
		intent.setClassName(app, System.getProperty("activity", "com.at.ewalk.plugin.ign.activity.MainActivity"));
		for (String extra : System.getProperty("extras", "").split(",")) {
			String[] pair = extra.split("=", 2);
			if (pair.length == 2) {
				if (pair[1].equals("true") || pair[1].equals("false")) {
					intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
				} else {
					intent.putExtra(pair[0], pair[1]);
				}
			}
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		// IgnRandoActivity syncs on opening when logged in: its end is shown
		for (long end = System.currentTimeMillis() + 20000; login != null && activity instanceof IgnRandoActivity
				&& syncService.result == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		System.out.println("screen of " + activityClass.getSimpleName() + ", titled \"" + activity.getTitle() + "\":");
		print(screen);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			System.out.println("dialog:");
			print(window);
		}
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/screen.png");
		server.stop();
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
