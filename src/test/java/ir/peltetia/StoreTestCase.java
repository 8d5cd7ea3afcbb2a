package ir.peltetia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.selvavel.module.downloadtask.DownloadTask;

import ir.peltetia.activity.ActivityStartup;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StoreServer;

/**
 * The host's part (NOTES.md) for the start and the tests: Android's thread-pool AsyncTask for
 * targets up to 12, a fresh process's statics, the store's stand-in behind the proxy, and the
 * next activity built from its recorded intent. Subclasses carry @LazyApplication(ON) so that
 * the executor is set before G is created.
 */
public abstract class StoreTestCase {
	protected StoreServer server;

	@Before
	public void startHost() throws Exception {
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		ActivityStartup.firstTime = true;
		for (DownloadTask task : DownloadTask.getGoingList())
			DownloadTask.removeFromGoingList(task);
		for (DownloadTask task : DownloadTask.getPendingList())
			DownloadTask.removeFromPendingList(task);
		server = new StoreServer().start();
	}

	@After
	public void stopHost() {
		server.stop();
	}

	/** Runs the main looper, on the real clock, until the condition holds (10 s at most). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle(20);
		}
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent of the next activity the app started, or null. */
	public static Intent nextIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the activity that the intent names, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the app to start its next activity, then starts it. */
	public static <T extends Activity> T startNext(Class<T> expected) {
		Intent[] intent = new Intent[1];
		waitFor("the next activity", () -> (intent[0] = nextIntent()) != null);
		assertTrue(intent[0].toString(), intent[0].getComponent().getClassName().equals(expected.getName()));
		return start(intent[0]);
	}
}
