package ir.peltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.selvavel.module.downloadtask.DownloadTask;
import com.selvavel.module.helper.HelperFileIO;
import com.selvavel.module.webservice.HttpJsonWebRequest;

import ir.peltetia.activity.ActivityApplicationList;
import ir.peltetia.activity.ActivityStartup;
import ir.peltetia.share.G;
import ir.peltetia.vending.R;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import stubs.StoreServer;

/** The launcher through G and the stand-in into the app list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartupTest extends StoreTestCase {

	@Test
	public void theSplashOpensTheAppListAndWarnsWhileTheStoreIsClosed() {
		Robolectric.buildActivity(ActivityStartup.class).setup();
		assertNotNull(G.gFontYekan);

		ActivityApplicationList list = startNext(ActivityApplicationList.class);
		ListView rows = (ListView) list.findViewById(R.id.main_listview);
		waitFor("the first page", () -> rows.getCount() == 15);
		assertFalse(G.gIsAllowed);
		assertEquals("Your device isn't Samsung, so you can't download anything.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewerCatchStampClearsTheKeptAnswersAndStaleSelfUpdateFilesGo() throws Exception {
		RuntimeEnvironment.getApplication();
		File kept = new File(HelperFileIO.makeDirectory(HttpJsonWebRequest.pPathCatch), "old_answer");
		String update = HelperFileIO.stripUrlForFilename(StoreServer.HOST + "/files/apk/ir.peltetia.vending_1.apk") + "_v1";
		File apk = new File(HelperFileIO.makeDirectory(DownloadTask.pPathDownloadFinal), update);
		File record = new File(HelperFileIO.makeDirectory(DownloadTask.pPathDownloadInfo), update + "!");
		for (File file : new File[] { kept, apk, new File(apk.getPath() + "_piinfo"), record })
			assertTrue(file.createNewFile());
		server.publishVersion(1, 7);
		server.setAllowed(true);

		Robolectric.buildActivity(ActivityStartup.class).setup();
		startNext(ActivityApplicationList.class);
		for (File file : new File[] { kept, apk, new File(apk.getPath() + "_piinfo"), record })
			assertFalse(file.getName(), file.exists());
		assertEquals(7, G.gSharedPreferences.getInt("catch_stamp", 0));
		assertTrue(G.gIsAllowed);
	}

	@Test
	public void withoutAConnectionTheSplashToastsAndSchedulesTheExit() {
		server.stop();
		Robolectric.buildActivity(ActivityStartup.class).setup();
		waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to connect to server"));
		assertNull(nextIntent());

		// TaskExit's thread would end this JVM after 4 s; an interrupt skips the exit. A thread
		// just started may show no frames yet.
		Thread[] exit = new Thread[1];
		waitFor("TaskExit's thread", () -> {
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement frame : thread.getValue())
					if (frame.getClassName().startsWith("ir.peltetia.task.TaskExit"))
						exit[0] = thread.getKey();
			return exit[0] != null;
		});
		exit[0].interrupt();
	}
}
