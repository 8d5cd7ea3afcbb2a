package ir.peltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selvavel.module.alert.NotificationHelper;
import com.selvavel.module.debug.DebugJSON;
import com.selvavel.module.debug.DebugMessage;
import com.selvavel.module.helper.HelperFileIO;
import com.selvavel.module.helper.HelperUI;

import ir.peltetia.activity.ActivityAbout;
import ir.peltetia.activity.FinActivity;
import ir.peltetia.share.G;
import ir.peltetia.share.GeneralHelper;
import ir.peltetia.task.TaskTimeout;
import ir.peltetia.vending.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The module calls. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ModuleCallsTest extends StoreTestCase {

	@Test
	public void aNotificationOpensTheGivenActivity() {
		Context context = RuntimeEnvironment.getApplication();
		new NotificationHelper(context, R.drawable.icon, "New", "Peltetia", "Chess is ready", ActivityAbout.class);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals(R.drawable.icon, notification.icon);
		assertEquals("Peltetia", shadowOf(notification).getContentTitle().toString());
		assertEquals("Chess is ready", shadowOf(notification).getContentText().toString());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(ActivityAbout.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void theJsonDumpEscapesItsArgumentsAndJson() throws Exception {
		RuntimeEnvironment.getApplication();
		DebugJSON.dump("name=\"a\"&v=$x", "{\"t\":\"it's\"}");
		String page = new String(Files.readAllBytes(
				new File(HelperFileIO.makeDirectory(DebugJSON.pPathDump), "json.php").toPath()), "UTF-8");
		assertTrue(page, page.contains("<font color='#ffffff'>name=\\\"a\\\"&v=\\$x</font>"));
		assertTrue(page, page.contains("$decoded = json_decode('{\"t\":\"it\\'s\"}');"));
	}

	@Test
	public void debugMessagesCarryTheCallersPrefixUnlessDisabled() {
		RuntimeEnvironment.getApplication();
		try {
			DebugMessage.pDisableDebug = false;
			warn("hello");
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PELTETIA");
			assertEquals(1, logs.size());
			assertEquals(Log.WARN, logs.get(0).type);
			String prefix = "ir.peltetia.ModuleCallsTest::debugMessagesCarryTheCallersPrefixUnlessDisabled(";
			assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith(prefix) && logs.get(0).msg.endsWith("): hello"));

			DebugMessage.pDisableDebug = true;
			DebugMessage.error("hidden");
			assertEquals(1, ShadowLog.getLogsForTag("PELTETIA").size());
		} finally {
			DebugMessage.pDisableDebug = G.DISABLE_DEBUG;
		}
	}

	/**
	 * Android's stack traces start with one frame more (VMStack) than the JVM's, which DEPTH
	 * counts; on the JVM this call stands in for it.
	 */
	private static void warn(String message) {
		DebugMessage.warn(message);
	}

	public static class Fields extends HelperUI {
		public TextView category_name;
		public View no_such_view;

		public Fields(Activity activity) {
			super(activity);
		}
	}

	@Test
	public void helperUiBindsPublicViewFieldsByIdName() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.adapter_category);
		Fields fields = new Fields(activity);
		assertSame(activity.findViewById(R.id.category_name), fields.category_name);
		assertNull(fields.no_such_view);
	}

	@Test
	public void generalHelpers() {
		RuntimeEnvironment.getApplication();
		assertEquals(" A  B\nC", GeneralHelper.cleanText("<p dir=\"RTL\">A&nbsp;&amp;B</p><br><span>C</span>"));
		assertTrue(GeneralHelper.isFarsi("\u0628\u0627\u0632\u06cc"));
		assertFalse(GeneralHelper.isFarsi("Chess"));

		assertFalse(GeneralHelper.checkForNull("[]"));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(GeneralHelper.checkForNull("NOCONNECTION"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to connect to server"));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertFalse(GeneralHelper.haveUsernameAndPassword(activity));
		activity.getSharedPreferences(G.USER_PREFS_NAME, 0).edit().putString("username", "ali")
				.putString("password", "secret").commit();
		assertTrue(GeneralHelper.haveUsernameAndPassword(activity));

		assertFalse(GeneralHelper.runningOnASamsungDevice());
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setBrand("verizon");
		assertTrue(GeneralHelper.runningOnASamsungDevice());
		ShadowBuild.setManufacturer("other");
		G.gIMEI = G.DEVELOPER_IMEI;
		assertTrue(GeneralHelper.runningOnASamsungDevice());
	}

	@Test
	public void aTimeoutCallsBackUnlessCanceled() throws Exception {
		boolean[] called = new boolean[2];
		TaskTimeout fired = new TaskTimeout(() -> called[0] = true, 50);
		TaskTimeout canceled = new TaskTimeout(() -> called[1] = true, 50);
		canceled.cancel();
		fired.mThread.join(2000);
		canceled.mThread.join(2000);
		assertTrue(called[0]);
		assertFalse(called[1]);
	}

	@Test
	public void taskExitEndsTheProcessAfterItsTime() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		long start = System.currentTimeMillis();
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				TaskExitProbe.class.getName(), "300").start();
		assertTrue("exited", process.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		assertTrue(System.currentTimeMillis() - start >= 300);
	}

	@Test
	public void finActivityFinishesAtOnce() {
		assertTrue(Robolectric.buildActivity(FinActivity.class).create().get().isFinishing());
	}
}
