/*
 * Exercises downloads from end to end. It covers starting, pausing, resuming, canceling and
 * failing a download from the details screen, and the download manager's list with its long-press
 * actions. It also covers the start-up screen fetching a newer build, and an unfinished download
 * going on after a restart. The helpers compute where a finished file and the resume records live,
 * and give an APK's path in the form the server counts it. Another helper tells whether a download
 * thread is blocked in a given method by scanning every thread's stack. Tests steer timing through
 * the server's delay and held fields, and they wait on task states and AsyncTask status before
 * asserting on files.
 */
package ir.peltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.selvavel.module.downloadtask.DownloadTask;
import com.selvavel.module.helper.HelperFileIO;

import ir.peltetia.activity.ActivityApplicationInfo;
import ir.peltetia.activity.ActivityApplicationList;
import ir.peltetia.activity.ActivityDownloadList;
import ir.peltetia.activity.ActivityStartup;
import ir.peltetia.vending.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import stubs.StoreServer;

/** Downloads, the download manager, and the start-up's downloads. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DownloadTest extends StoreTestCase {

	/**
	 * Builds the name from the stripped file URL plus "_v" and the version code, inside the
	 * directory that makeDirectory returns for finished downloads.
	 */
	static File finalFile(StoreServer.App app) {
		return new File(HelperFileIO.makeDirectory(DownloadTask.pPathDownloadFinal),
				HelperFileIO.stripUrlForFilename(StoreServer.fileUrl(app)) + "_v" + app.versionCode);
	}

	/** The APK's path on the stand-in, as its calls() and held keys name it. */
	static String apkPath(StoreServer.App app) {
		// Cuts HOST off the front of the URL, so fileUrl must begin with HOST. The result is the
		// key used by server.calls and server.held.
		return StoreServer.fileUrl(app).substring(StoreServer.HOST.length());
	}

	static File infoDirectory() {
		return HelperFileIO.makeDirectory(DownloadTask.pPathDownloadInfo);
	}

	/**
	 * Opens the app's details, checks that the button still offers Download, and presses it. The
	 * returned screen is where the progress, pause and open controls are read afterwards.
	 */
	static ActivityApplicationInfo startDownload(ActivityApplicationList list, String title) {
		ActivityApplicationInfo info = AppInfoTest.details(list, title);
		assertEquals("Download", text(info, R.id.btn_open));
		find(info, R.id.btn_open).performClick();
		return info;
	}

	/** What AbsListView does on a long press of the row. */
	static void longPress(ListView rows, int position) {
		// Calls the listener directly, passing the position as both the position and the id.
		// getChildAt counts only laid-out children, so it gives null for a row that was never laid
		// out.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(position), position, position);
	}

	/** True while a download's thread is in that method, e.g. waits in a network read. */
	static boolean downloadThreadIn(String className, String method) {
		// Checks every thread. A thread matches only when its own stack holds both a DownloadTask
		// frame and a frame of the named class and method. The flags restart for each thread, so a
		// socket read on some other thread does not count.
		for (StackTraceElement[] frames : Thread.getAllStackTraces().values()) {
			boolean download = false, in = false;
			for (StackTraceElement frame : frames) {
				download |= frame.getClassName().equals(DownloadTask.class.getName());
				in |= frame.getClassName().equals(className) && frame.getMethodName().equals(method);
			}
			if (download && in)
				return true;
		}
		return false;
	}

	static void assertInstallerFor(Intent intent, File file) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// Only the URI's path is compared with the finished file's absolute path.
		assertEquals(file.getAbsolutePath(), intent.getData().getPath());
	}

	@Test
	public void aDownloadPausesResumesAndFinishesIntoSetup() {
		ActivityApplicationList list = openStore(true);
		StoreServer.App chess = server.app("15");
		String apk = apkPath(chess);
		// A server delay slows the transfer enough for pause to be pressed while it is under way.
		server.delay = 100;
		ActivityApplicationInfo info = startDownload(list, "Chess");
		assertEquals("Cancel", text(info, R.id.btn_open));
		assertEquals(View.VISIBLE, find(info, R.id.lay_download).getVisibility());
		waitFor("progress", () -> ((ProgressBar) find(info, R.id.prg_download)).getProgress() > 0);
		assertTrue(text(info, R.id.txt_download), text(info, R.id.txt_download).startsWith("Downloading... "));

		// Pausing leaves the task in the pending list in state 2, with exactly one record in the
		// info directory.
		find(info, R.id.img_pause).performClick();
		DownloadTask paused = DownloadTask.getTaskByName("Chess");
		assertTrue(DownloadTask.isInPendingList(paused));
		assertEquals(2, paused.getState());
		assertEquals(1, infoDirectory().listFiles().length);
		waitFor("the paused transfer's end", () -> paused.getStatus() == AsyncTask.Status.FINISHED);

		// The resumed transfer appends to the partial file; paused and resumed again while it
		// waits in its read, it must leave alone the file the next one goes on with.
		server.held.add("range " + apk);
		// This click resumes. getTaskByName then returns a new task, while the paused one still
		// runs out its transfer.
		find(info, R.id.img_pause).performClick();
		DownloadTask resumed = DownloadTask.getTaskByName("Chess");
		waitFor("the resumed transfer", () -> resumed.getProgress() > paused.getProgress());
		waitFor("the transfer held in its read", () -> downloadThreadIn("sun.nio.ch.NioSocketImpl", "read"));
		// Two clicks: the first pauses and the second resumes. A third task takes over while the
		// second is still blocked in its read.
		find(info, R.id.img_pause).performClick();
		find(info, R.id.img_pause).performClick();
		DownloadTask last = DownloadTask.getTaskByName("Chess");
		waitFor("the last transfer", () -> last.getProgress() > resumed.getProgress());
		// Clearing held frees the blocked read. The longer delay keeps the last transfer running
		// long enough for the header's percent to show.
		server.delay = 250;
		server.held.clear();
		waitFor("the old transfer's end", () -> resumed.getStatus() == AsyncTask.Status.FINISHED);
		// The header's readout follows the download once the rate is known.
		waitFor("the header's percent", () -> text(info, R.id.txt_download_percent).endsWith("%"));
		waitFor("the download's end", () -> last.getState() > 2);
		assertEquals("Setup", text(info, R.id.btn_open));
		// Exactly two ranged requests, one for each resumed transfer. The first transfer asked for
		// the whole file.
		assertEquals(2, server.calls("range " + apk));
		assertEquals(View.GONE, find(info, R.id.lay_download).getVisibility());
		// A completed download has the full size and a "_piinfo" file beside it, and its resume
		// record is gone from the info directory.
		assertEquals(chess.fileSize, finalFile(chess).length());
		assertTrue(new File(finalFile(chess).getPath() + "_piinfo").exists());
		assertEquals(0, infoDirectory().listFiles().length);

		find(info, R.id.btn_open).performClick();
		// Once the download is complete, the same button reads Setup and starts the package
		// installer on the final file.
		assertInstallerFor(nextIntent(), finalFile(chess));
	}

	@Test
	public void aCanceledDownloadLeavesNothingAndABrokenOneFails() {
		ActivityApplicationList list = openStore(true);
		StoreServer.App chess = server.app("15");
		// Holding the plain APK path keeps the first, unranged transfer blocked in its read until
		// held is cleared.
		server.held.add(apkPath(chess));
		ActivityApplicationInfo info = startDownload(list, "Chess");
		DownloadTask canceled = DownloadTask.getTaskByName("Chess");
		waitFor("progress", () -> canceled.getProgress() > 0);
		waitFor("the transfer held in its read", () -> downloadThreadIn("sun.nio.ch.NioSocketImpl", "read"));
		// While a download runs, this button acts as Cancel.
		find(info, R.id.btn_open).performClick();
		waitFor("Download", () -> text(info, R.id.btn_open).equals("Download"));
		// A cancel drops the task from the going list and leaves no temporary file and no info
		// record.
		assertEquals(0, DownloadTask.getGoingList().size());
		assertEquals(0, HelperFileIO.makeDirectory(DownloadTask.pPathDownloadTemp).listFiles().length);
		assertEquals(0, infoDirectory().listFiles().length);

		// Downloaded again while the canceled transfer still waits in its read.
		find(info, R.id.btn_open).performClick();
		DownloadTask again = DownloadTask.getTaskByName("Chess");
		waitFor("the new transfer", () -> again.getProgress() > 0);
		server.delay = 100;
		server.held.clear();
		waitFor("the canceled transfer's end", () -> canceled.getStatus() == AsyncTask.Status.FINISHED);
		waitFor("the download's end", () -> again.getState() > 2);
		assertEquals("Setup", text(info, R.id.btn_open));
		assertEquals(chess.fileSize, finalFile(chess).length());

		ActivityApplicationInfo sudoku = startDownload(list, "Sudoku");
		waitFor("progress", () -> DownloadTask.getTaskByName("Sudoku").getProgress() > 0);
		// Stopping the server mid-transfer must drive Sudoku to state 3. The short idle lets its
		// "Failed!" text reach the screen.
		server.stop();
		waitFor("the failure", () -> DownloadTask.getTaskByName("Sudoku").getState() == 3);
		idle(20);
		assertTrue(text(sudoku, R.id.txt_download), text(sudoku, R.id.txt_download).startsWith("Failed! "));
	}

	@Test
	public void theManagerListsDownloadsWithTheirTotalsAndActions() {
		ActivityApplicationList list = openStore(true);
		find(list, R.id.btn_download).performClick();
		ActivityDownloadList empty = startNext(ActivityDownloadList.class);
		// With nothing downloaded, the total line reads "Nothing for download" and the empty view
		// is shown.
		waitFor("the total line", () -> text(empty, R.id.main_download_total_title)
				.equals("Nothing for download"));
		assertEquals(View.VISIBLE, find(empty, R.id.main_download_nodownload).getVisibility());

		startDownload(list, "Sudoku");
		// Sudoku runs to state 4 before Chess starts, so the manager holds one finished row and
		// one paused row.
		waitFor("Sudoku", () -> DownloadTask.getTaskByName("Sudoku").getState() == 4);
		server.delay = 150;
		ActivityApplicationInfo chess = startDownload(list, "Chess");
		waitFor("progress", () -> DownloadTask.getTaskByName("Chess").getProgress() > 0);
		find(chess, R.id.img_pause).performClick();

		find(list, R.id.btn_download).performClick();
		ActivityDownloadList manager = startNext(ActivityDownloadList.class);
		ListView rows = (ListView) find(manager, R.id.main_download_adapter_list);
		// Chess is listed first, although Sudoku started first.
		assertEquals(2, rows.getCount());
		assertEquals("Chess", ((DownloadTask) rows.getItemAtPosition(0)).pName);
		assertEquals("Sudoku", ((DownloadTask) rows.getItemAtPosition(1)).pName);
		// The total line gives MB done and total, the percent, the rate in Kb/s and the estimated
		// time in seconds, for example "0.12MB/0.50MB (24%) rate: 30Kb/s, ET: 12S".
		waitFor("the total line", () -> text(manager, R.id.main_download_total_title)
				.matches("[\\d.]+MB/[\\d.]+MB \\(\\d+%\\) rate: \\d+Kb/s, ET: \\d+S"));

		// The paused download can be canceled; the finished one removed or installed.
		longPress(rows, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.popup_cancel).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.popup_remove).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.popup_install).getVisibility());
		dialog.findViewById(R.id.popup_cancel).performClick();
		// Canceling from the dialog removes the row at once, leaving only Sudoku.
		assertEquals(1, rows.getAdapter().getCount());

		longPress(rows, 0);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.popup_cancel).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.popup_update).getVisibility());
		dialog.findViewById(R.id.popup_install).performClick();
		// Install opens the installer for Sudoku's file, server app 12, and the dialog closes.
		assertInstallerFor(nextIntent(), finalFile(server.app("12")));
		assertFalse(dialog.isShowing());

		longPress(rows, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_remove).performClick();
		// Remove empties both the manager's list and the going list.
		assertEquals(0, rows.getAdapter().getCount());
		assertEquals(0, DownloadTask.getGoingList().size());
	}

	@Test
	public void theSplashDownloadsANewerVersionAndOpensItsInstallerOnce() throws InterruptedException {
		// The server announces a newer build, so start-up fetches it before going on.
		server.publishVersion(2, 1);
		server.delay = 100;
		ActivityStartup splash = Robolectric.buildActivity(ActivityStartup.class).setup().get();
		waitFor("the download", () -> ((ProgressBar) find(splash, R.id.prg_bar)).getProgress() > 0);
		assertEquals(View.VISIBLE, find(splash, R.id.prg_bar).getVisibility());
		// The transfer ends while its last progress messages still wait in the main looper.
		long end = System.currentTimeMillis() + 20000;
		// Polls real threads instead of using waitFor: the loop ends once no thread is inside
		// DownloadTask.doInBackground. idle(0) then runs the progress messages that the transfer
		// left on the main looper.
		while (downloadThreadIn(DownloadTask.class.getName(), "doInBackground")) {
			assertTrue("timed out waiting for the download's end", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		idle(0);
		File update = new File(HelperFileIO.makeDirectory(DownloadTask.pPathDownloadFinal),
				"http___www.appstore.example_files_apk_ir.peltetia.vending_2.apk_v2");
		assertInstallerFor(nextIntent(), update);
		// The installer opens only once: no second intent follows.
		assertNull(nextIntent());
		assertEquals(60000, update.length());
	}

	@Test
	public void anUnfinishedDownloadGoesOnAtTheNextStart() {
		ActivityApplicationList list = openStore(true);
		server.delay = 100;
		ActivityApplicationInfo chess = startDownload(list, "Chess");
		waitFor("progress", () -> DownloadTask.getTaskByName("Chess").getProgress() > 0);
		find(chess, R.id.img_pause).performClick();
		assertEquals(1, infoDirectory().listFiles().length);

		// A new process: no task in memory, the resume record on disk.
		DownloadTask.removeFromPendingList(DownloadTask.getTaskByName("Chess"));
		// firstTime goes back to true, as a fresh process would have it. With delay 0, the resumed
		// download runs to state 4 quickly.
		ActivityStartup.firstTime = true;
		server.delay = 0;
		Robolectric.buildActivity(ActivityStartup.class).setup();
		startNext(ActivityApplicationList.class);
		waitFor("the download", () -> DownloadTask.getTaskByName("Chess").getState() == 4);
		assertTrue(finalFile(server.app("15")).exists());
	}
}
