package ir.peltetia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvavel.module.downloadtask.DownloadTask;

import ir.peltetia.activity.ActivityApplicationList;
import ir.peltetia.activity.ActivityStartup;
import ir.peltetia.core.manager.PackageReceiver;
import ir.peltetia.core.structure.StructureApplication;
import ir.peltetia.share.G;
import ir.peltetia.vending.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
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
	/** Tasks given to the pool and not ended: a task just handed to a new thread is not yet "active". */
	private static final AtomicInteger tasksRunning = new AtomicInteger();
	private static final Executor POOL = command -> {
		tasksRunning.incrementAndGet();
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			try {
				command.run();
			} finally {
				tasksRunning.decrementAndGet();
			}
		});
	};

	@Before
	public void startHost() throws Exception {
		AsyncTask.setDefaultExecutor(POOL);
		ActivityStartup.firstTime = true;
		for (DownloadTask task : DownloadTask.getGoingList())
			DownloadTask.removeFromGoingList(task);
		for (DownloadTask task : DownloadTask.getPendingList())
			DownloadTask.removeFromPendingList(task);
		server = new StoreServer().start();
	}

	/**
	 * The test's process ends here: its polling threads (WidgetHeader, ActivityDownloadList), which
	 * end only with their screens, stop, and its running tasks end, so that nothing posts into the
	 * next test's main looper before that test's application exists.
	 */
	@After
	@SuppressWarnings("deprecation")
	public void stopHost() {
		server.held.clear();
		for (Thread thread : pollingThreads())
			thread.stop();
		waitForTasks();
		server.stop();
	}

	/** Waits until the app's tasks have ended and the main looper has run what they posted. */
	public static void waitForTasks() {
		waitFor("the app's tasks to end", () -> tasksRunning.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** The polling threads of the headers and the download manager that are running now. */
	public static List<Thread> pollingThreads() {
		List<Thread> threads = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : thread.getValue())
				if (frame.getClassName().startsWith("ir.peltetia.component.WidgetHeader$")
						|| frame.getClassName().startsWith("ir.peltetia.activity.ActivityDownloadList$")) {
					threads.add(thread.getKey());
					break;
				}
		return threads;
	}

	/** The user's way in: the launcher's splash, then the app list with its first page. */
	public ActivityApplicationList openStore(boolean allowed) {
		server.setAllowed(allowed);
		Robolectric.buildActivity(ActivityStartup.class).setup();
		ActivityApplicationList list = startNext(ActivityApplicationList.class);
		waitFor("the first page", () -> rows(list).getCount() > 0);
		// G's package fetch ends before the user moves on: ending later, it reloads a details page.
		waitForPackageFetch();
		return list;
	}

	public static ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.main_listview);
	}

	/** Titles of the list's rows. */
	public static List<String> titles(Activity list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows(list).getCount(); i++)
			titles.add(((StructureApplication) rows(list).getItemAtPosition(i)).mEnglishTitle);
		return titles;
	}

	public static View find(Activity activity, int id) {
		return activity.findViewById(id);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) find(activity, id)).getText().toString();
	}

	/**
	 * Sends the system's package broadcast to the manifest's receiver, by its component:
	 * Robolectric's filters for manifest receivers keep no data scheme.
	 */
	public static void packageBroadcast(String action, String packageName) {
		Intent intent = new Intent(action, Uri.parse("package:" + packageName));
		intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), PackageReceiver.class));
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		idle(0);
	}

	public static void waitForPackageFetch() {
		waitFor("the package fetch", () -> !G.gFetchedWorking
				&& G.gTaskFetchPackageList.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** Runs the main looper, on the real clock, until the condition holds (20 s at most). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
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
