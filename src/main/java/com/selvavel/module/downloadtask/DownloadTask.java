/*
 * Runs one file download per AsyncTask instance and keeps the live instances in two static lists
 * guarded by the class lock. A task joins the going list in onPreExecute and leaves it only
 * through pauseDownload or cancelDownload; the pending list fills only through addToPendingList.
 * doInBackground writes the resume record, asks for the bytes past any partial temp file, and
 * writes each buffer under the task's own lock so that pause or cancel can cut in between writes.
 * It then moves the finished file and writes its companion. Rate and remaining time come from byte
 * totals over both lists and change only when computeDownloadRate is polled.
 */
package com.selvavel.module.downloadtask;

import android.os.AsyncTask;

import com.selvavel.module.helper.HelperFileIO;
import com.selvavel.module.task.CustomTask;

import ir.peltetia.core.structure.StructureApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads pFileUrl into pPathDownloadTemp, resuming a partial file with a Range request, then
 * moves it to pPathDownloadFinal beside a "_piinfo" companion holding the e* data. While it runs
 * or is paused, a resume record in pPathDownloadInfo lets startRemainDownloads() take it up again.
 * States: 0 connecting, 1 downloading, 2 paused, 3 failed, 4 finished, 5 canceled.
 */
public class DownloadTask extends AsyncTask<Void, Void, Integer> implements CustomTask {

	/**
	 * It takes no arguments, so a listener reads getState and getProgress from the task it
	 * watches.
	 */
	public interface Listener {
		/** Called on the main thread at each progress or state change. */
		void onProgress();
	}

	/**
	 * Every use goes through HelperFileIO.makeDirectory, so each path is relative to the SD card
	 * root, and its folder is created on first use.
	 */
	public static String pPathDownloadTemp = "";
	public static String pPathDownloadInfo = "";
	public static String pPathDownloadFinal = "";
	/** Cuts a transfer short once it reaches pDropDownloadValue percent, to try resuming. */
	public static boolean pDropDownload = false;
	/**
	 * This is compared with the whole percent from getProgress. The cut happens only while bytes
	 * remain, so at 100 a transfer is never dropped.
	 */
	public static int pDropDownloadValue = 100;

	private static final ArrayList<DownloadTask> sGoingList = new ArrayList<DownloadTask>();
	private static final ArrayList<DownloadTask> sPendingList = new ArrayList<DownloadTask>();
	/**
	 * These hold the last rate sample: its time in ms (0 until the first sample), the byte total
	 * at that time, and the KB/s worked out from the sample before it.
	 */
	private static long sRateTime = 0;
	private static long sRateBytes = 0;
	private static int sRate = 0;

	public String pFileUrl = "";
	public String pName = "";
	public String pSuffix = "";
	public String pIconUrl = "";
	public boolean pUpdating = false;
	public Listener pListener = null;

	public String eVersion = "";
	public String eAuthor = "";
	public String ePackageName = "";
	public String eFilesize = "";
	public String eEnglishTitle = "";
	public String eRate = "0";
	public String ePrice = "0";
	public String eIconImage = "";
	public String eId = "";

	/**
	 * The worker thread writes these fields while the main thread reads them, hence volatile.
	 */
	private volatile int mState = 0;
	private volatile long mDownloadedSize = 0;
	private volatile long mFileSize = 0;
	private volatile boolean mSupportResume = false;
	/**
	 * The pause and cancel flags are set under the task lock, so they can't flip between the
	 * worker's isStopped check and its write.
	 */
	private volatile boolean mCancelPending = false;
	private volatile boolean mPausePending = false;

	public DownloadTask() {
	}

	/** A new task for the same file; it goes on from the partial file the other one left. */
	public DownloadTask(DownloadTask other) {
		try {
			fromJson(other.toJson());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		pListener = other.pListener;
		// Carrying the sizes over keeps the shown progress in place until the new transfer sets
		// its own offset.
		mDownloadedSize = other.mDownloadedSize;
		mFileSize = other.mFileSize;
	}

	// ////////////////////////////////////////
	// State
	// ////////////////////////////////////////
	public int getState() {
		return mState;
	}

	public int getProgress() {
		// The result is a whole percent, rounded down, multiplying before dividing: 3,500 of 7,000
		// bytes gives 350,000 / 7,000 = 50. An unknown size (0 or -1) gives 0.
		return mFileSize <= 0 ? 0 : (int) (100 * mDownloadedSize / mFileSize);
	}

	public long getFileSize() {
		return mFileSize;
	}

	public boolean isSupportResume() {
		return mSupportResume;
	}

	public boolean isCancelPending() {
		return mCancelPending;
	}

	/** Stops the transfer and keeps the partial file and the resume record. */
	public void pauseDownload() {
		// The worker either finishes its current write first or sees the flag before the next one.
		// State 2 is set at once, and onPostExecute keeps it.
		synchronized (this) {
			mPausePending = true;
		}
		mState = 2;
		removeFromGoingList(this);
		notifyListener();
	}

	/** Stops the transfer and drops the partial file and the resume record. */
	public void cancelDownload() {
		// The temp file is deleted only after the flag is set under the lock. The worker checks
		// isStopped under this same lock before opening or writing the file, so it can't recreate
		// the file.
		synchronized (this) {
			mCancelPending = true;
		}
		mState = 5;
		removeFromGoingList(this);
		removeFromPendingList(this);
		removeInfo();
		getTempFile().delete();
		notifyListener();
	}

	public void removeInfo() {
		getInfoFile().delete();
	}

	// ////////////////////////////////////////
	// Lists
	// ////////////////////////////////////////
	public static synchronized ArrayList<DownloadTask> getGoingList() {
		// A copy is returned, so callers can walk it while tasks join or leave.
		return new ArrayList<DownloadTask>(sGoingList);
	}

	public static synchronized ArrayList<DownloadTask> getPendingList() {
		return new ArrayList<DownloadTask>(sPendingList);
	}

	public static synchronized void addToPendingList(DownloadTask task) {
		// DownloadTask doesn't override equals, so tasks compare by identity, and two tasks for
		// the same file can both be listed.
		if (!sPendingList.contains(task))
			sPendingList.add(task);
	}

	public static synchronized void removeFromPendingList(DownloadTask task) {
		sPendingList.remove(task);
	}

	public static synchronized boolean isInPendingList(DownloadTask task) {
		return sPendingList.contains(task);
	}

	public static synchronized void removeFromGoingList(DownloadTask task) {
		sGoingList.remove(task);
	}

	/** The going task of that name, else the paused one, else null. */
	public static synchronized DownloadTask getTaskByName(String name) {
		// Going tasks win over pending ones, and the first match in list order is returned.
		for (DownloadTask task : sGoingList)
			if (task.pName.equals(name))
				return task;
		for (DownloadTask task : sPendingList)
			if (task.pName.equals(name))
				return task;
		return null;
	}

	/** Starts again every download whose resume record is on disk and that is not in a list. */
	public static void startRemainDownloads() {
		// mkdirs fails quietly, so where a plain file stands at the path, listFiles returns null
		// and nothing resumes.
		File[] records = HelperFileIO.makeDirectory(pPathDownloadInfo).listFiles();
		if (records == null)
			return;
		for (File record : records) {
			try {
				DownloadTask task = new DownloadTask();
				task.fromJson(new JSONObject(readText(record)));
				// Skips a download that is already going or paused, so it doesn't run twice.
				if (getTaskByName(task.pName) == null)
					task.execute();
			} catch (Exception e) {
				// A record that can't be read, or that lacks a key, is deleted, so it neither
				// stops the rest nor comes back next time.
				record.delete();
			}
		}
	}

	// ////////////////////////////////////////
	// Totals
	// ////////////////////////////////////////
	public static synchronized long getTotalDownloadedSize() {
		long total = 0;
		// A task that is in both lists counts once, through allTasks.
		for (DownloadTask task : allTasks())
			total += task.mDownloadedSize;
		return total;
	}

	public static synchronized long getTotalFileSize() {
		long total = 0;
		for (DownloadTask task : allTasks())
			total += task.mFileSize;
		return total;
	}

	/** Takes a new rate sample once a second has passed since the last one. */
	public static synchronized void computeDownloadRate() {
		long now = System.currentTimeMillis();
		// Calls within a second keep the old rate, so frequent polling doesn't shrink the sample
		// window.
		if (now - sRateTime < 1000)
			return;
		long bytes = getTotalDownloadedSize();
		// Bytes since the last sample, in KB per second: 2,048,000 bytes over 2,000 ms gives
		// 2,048,000 * 1000 / 1024 / 2000 = 1000. The first sample only sets the baseline. A drop
		// in the total, as when a task leaves both lists, counts as 0.
		sRate = sRateTime == 0 ? 0 : (int) (Math.max(0, bytes - sRateBytes) * 1000 / 1024 / (now - sRateTime));
		sRateTime = now;
		sRateBytes = bytes;
	}

	/** KB/s */
	public static synchronized int getDownloadRate() {
		return sRate;
	}

	/** Seconds left at the current rate; 0 when nothing moves. */
	public static synchronized long getRemainTime() {
		if (sRate == 0)
			return 0;
		// Remaining bytes are divided by the last rate: 10,240,000 bytes at 100 KB/s gives
		// 10,240,000 / 1024 / 100 = 100 seconds.
		return (getTotalFileSize() - getTotalDownloadedSize()) / 1024 / sRate;
	}

	private static ArrayList<DownloadTask> allTasks() {
		// It isn't synchronized itself; its callers hold the class lock.
		ArrayList<DownloadTask> all = new ArrayList<DownloadTask>(sGoingList);
		for (DownloadTask task : sPendingList)
			if (!all.contains(task))
				all.add(task);
		return all;
	}

	// ////////////////////////////////////////
	// Files
	// ////////////////////////////////////////
	/** The app data kept in a download's "_piinfo" companion. */
	public static StructureApplication getApplicationByData(File data) {
		// A missing key keeps that field's current value, and an unreadable file returns the
		// object unchanged. The keys match those that toJson writes into the companion.
		StructureApplication app = new StructureApplication();
		try {
			JSONObject json = new JSONObject(readText(data));
			app.mVersion = json.optString("eVersion", app.mVersion);
			app.mAuthor = json.optString("eAuthor", app.mAuthor);
			app.mPackageName = json.optString("ePackageName", app.mPackageName);
			app.mFileSize = json.optString("eFilesize", app.mFileSize);
			app.mEnglishTitle = json.optString("eEnglishTitle", app.mEnglishTitle);
			app.mRate = json.optString("eRate", app.mRate);
			app.mPrice = json.optString("ePrice", app.mPrice);
			app.mIconImage = json.optString("eIconImage", app.mIconImage);
			app.mNid = json.optString("eId", app.mNid);
		} catch (Exception e) {
		}
		return app;
	}

	private String getFileName() {
		// The same URL and suffix always give the same name, which is how a new task finds the
		// partial file and the resume record an old one left.
		return HelperFileIO.stripUrlForFilename(pFileUrl) + pSuffix;
	}

	private File getTempFile() {
		return new File(HelperFileIO.makeDirectory(pPathDownloadTemp), getFileName());
	}

	private File getInfoFile() {
		return new File(HelperFileIO.makeDirectory(pPathDownloadInfo), getFileName() + "!");
	}

	/**
	 * The same object serves as the resume record, the companion and the copy source, so its keys
	 * must stay in step with fromJson and getApplicationByData.
	 */
	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("pFileUrl", pFileUrl).put("pName", pName).put("pSuffix", pSuffix)
				.put("pIconUrl", pIconUrl).put("pUpdating", pUpdating);
		json.put("eVersion", eVersion).put("eAuthor", eAuthor).put("ePackageName", ePackageName)
				.put("eFilesize", eFilesize).put("eEnglishTitle", eEnglishTitle).put("eRate", eRate)
				.put("ePrice", ePrice).put("eIconImage", eIconImage).put("eId", eId);
		return json;
	}

	private void fromJson(JSONObject json) throws JSONException {
		// getString and getBoolean throw on a missing key, so a record needs all fourteen keys.
		// Fields are assigned as it goes, so a failure leaves the task partly filled.
		pFileUrl = json.getString("pFileUrl");
		pName = json.getString("pName");
		pSuffix = json.getString("pSuffix");
		pIconUrl = json.getString("pIconUrl");
		pUpdating = json.getBoolean("pUpdating");
		eVersion = json.getString("eVersion");
		eAuthor = json.getString("eAuthor");
		ePackageName = json.getString("ePackageName");
		eFilesize = json.getString("eFilesize");
		eEnglishTitle = json.getString("eEnglishTitle");
		eRate = json.getString("eRate");
		ePrice = json.getString("ePrice");
		eIconImage = json.getString("eIconImage");
		eId = json.getString("eId");
	}

	private static String readText(File file) throws IOException {
		// readAll closes the stream.
		return new String(HelperFileIO.readAll(new FileInputStream(file)), "UTF-8");
	}

	private static void writeText(File file, String text) throws IOException {
		HelperFileIO.writeFile(file, text.getBytes("UTF-8"));
	}

	// ////////////////////////////////////////
	// Main
	// ////////////////////////////////////////
	/** Paused or canceled: the transfer writes and deletes nothing more, a newer task may use the file. */
	private boolean isStopped() {
		return mPausePending || mCancelPending || isCancelled();
	}

	private void notifyListener() {
		if (pListener != null)
			pListener.onProgress();
	}

	@Override
	protected void onPreExecute() {
		synchronized (DownloadTask.class) {
			if (!sGoingList.contains(this))
				sGoingList.add(this);
		}
		notifyListener();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// end stays 3 on any exception, since the catch keeps no detail; only the finish path sets
		// 4.
		int end = 3;
		File temp = getTempFile();
		HttpURLConnection connection = null;
		InputStream remote = null;
		FileOutputStream local = null;
		try {
			// The record is written under the lock, so it can't land after a cancel's removeInfo.
			synchronized (this) {
				if (mCancelPending)
					return end;
				writeText(getInfoFile(), toJson().toString());
			}

			// The partial file's length is the resume offset: 3,000 bytes on disk sends Range:
			// bytes=3000-.
			long offset = temp.exists() ? temp.length() : 0;
			connection = (HttpURLConnection) new URL(pFileUrl).openConnection();
			// An empty Accept-Encoding asks for the body as stored, so the bytes read match the
			// content length and the file offset.
			connection.setRequestProperty("Accept-Encoding", "");
			if (offset > 0)
				connection.setRequestProperty("Range", "bytes=" + offset + "-");
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
				throw new IOException("HTTP " + code);
			mSupportResume = code == HttpURLConnection.HTTP_PARTIAL
					|| "bytes".equalsIgnoreCase(connection.getHeaderField("Accept-Ranges"));
			// A 200 sends the whole file even when a range was asked, so the offset falls to 0 and
			// the stream below overwrites instead of appending.
			if (code != HttpURLConnection.HTTP_PARTIAL)
				offset = 0;
			// An offset of 3,000 with a 206 of 7,000 bytes gives a size of 10,000 and starts
			// progress at 30.
			mFileSize = offset + connection.getContentLength();
			mDownloadedSize = offset;
			mState = 1;
			publishProgress();

			remote = connection.getInputStream();
			synchronized (this) {
				// If a stop came first, local stays null and the loop below never writes.
				if (!isStopped())
					local = new FileOutputStream(temp, offset > 0);
			}
			byte[] buffer = new byte[8192];
			int lastProgress = getProgress();
			int count;
			while (!isStopped() && (count = remote.read(buffer)) > 0) {
				synchronized (this) {
					if (isStopped())
						break;
					local.write(buffer, 0, count);
				}
				mDownloadedSize += count;
				// Progress goes out once per whole percent, not per buffer.
				if (getProgress() != lastProgress) {
					lastProgress = getProgress();
					publishProgress();
				}
				// The exception ends the task in state 3 and leaves the partial file and the
				// resume record for a new task.
				if (pDropDownload && lastProgress >= pDropDownloadValue && mDownloadedSize < mFileSize)
					throw new IOException("dropped at " + lastProgress + "%");
			}
			synchronized (this) {
				if (isStopped())
					return end;
				local.close();
				local = null;
				// A short body, or a length the server didn't give, ends in state 3 with the
				// partial file kept.
				if (mDownloadedSize != mFileSize)
					throw new IOException("incomplete");
				File finalFile = new File(HelperFileIO.makeDirectory(pPathDownloadFinal), getFileName());
				// A rename can fail between storages, so it falls back to copy and delete. The
				// temp file goes only once the copy has worked.
				if (!temp.renameTo(finalFile) && !(HelperFileIO.copyFile(temp, finalFile) && temp.delete()))
					throw new IOException("can't move " + temp);
				writeText(new File(finalFile.getPath() + "_piinfo"), toJson().toString());
				// The resume record goes last, so any failure before this point leaves it for
				// startRemainDownloads.
				removeInfo();
				end = 4;
			}
		} catch (Exception e) {
		} finally {
			// Closes whatever is still open after any exit, including the early returns inside the
			// locks.
			try { if (local != null) local.close(); } catch (IOException e) { }
			try { if (remote != null) remote.close(); } catch (IOException e) { }
			if (connection != null)
				connection.disconnect();
		}
		return end;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		notifyListener();
	}

	/** The finished or failed state, seen once the task has ended. */
	@Override
	protected void onPostExecute(Integer end) {
		// A pause or cancel keeps the state it set itself.
		if (!mPausePending && !mCancelPending)
			mState = end;
		notifyListener();
	}
}
