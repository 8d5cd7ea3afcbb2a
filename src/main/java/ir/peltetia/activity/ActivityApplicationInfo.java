/*
 * Shows the details of one application and drives its download, install, update, launch and
 * purchase from the same screen. The intent extras hold either a parcelled StructureApplication,
 * whose brief fields appear at once while the full record is fetched by nid, or a bare package
 * name, which is fetched first and then filled the same way. Every network reply comes back
 * through onTaskFinished and is sorted by its message id. refreshButtons derives a package state
 * from the installed list, a finished file on the SD card and a live DownloadTask found by English
 * title, then binds the main and update buttons. ProgressDownload redraws the progress panel and
 * the buttons as that task reports.
 */
package ir.peltetia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvavel.module.downloadtask.DownloadTask;
import com.selvavel.module.downloadtask.ImageDownloader;
import com.selvavel.module.helper.HelperFileIO;
import com.selvavel.module.helper.HelperUI;
import com.selvavel.module.task.CustomTask;

import ir.peltetia.component.AdapterDownloadTask;
import ir.peltetia.component.AdapterThumbnail;
import ir.peltetia.component.WidgetHeader;
import ir.peltetia.component.WidgetLoading;
import ir.peltetia.core.manager.PeltetiaMenu;
import ir.peltetia.core.structure.StructureApplication;
import ir.peltetia.core.structure.StructureThumbnail;
import ir.peltetia.share.G;
import ir.peltetia.share.GeneralHelper;
import ir.peltetia.task.TaskApplicationInfo;
import ir.peltetia.task.TaskCheckPay;
import ir.peltetia.vending.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CustomTask.Listener so the info fetch and the payment check can report back into this
 * activity.
 */
public class ActivityApplicationInfo extends Activity implements
		CustomTask.Listener {
	/**
	 * Package states, ranked in refreshButtons so that installed beats downloaded, and downloaded
	 * beats getting.
	 */
	private static final int STATEAPP_NONE = 0, STATEAPP_GETTING = 1,
			STATEAPP_DOWNLOADED = 2, STATEAPP_INSTALLED = 3;
	/**
	 * Message ids given to each task so that onTaskFinished can tell which reply it has received.
	 */
	private static final int LISTENER_FULL_DATA_BY_ID = 0,
			LISTENER_FETCH_DATA_BY_PACKAGE = 1, LISTENER_PAYMENT_INFORMATION = 2;
	/**
	 * Recomputed on each full refresh in refreshButtons and read only by its switch.
	 */
	private int mPackageState;

	private UI mUI = null;
	private PeltetiaMenu mMenu = null;
	/**
	 * Becomes true once onReceivedDataById has run. Until then refreshButtons hides both buttons,
	 * because the file, version code and package name are not yet known.
	 */
	private boolean mIsFullFetched = false;
	/**
	 * The download whose pName equals this application's English title; it is looked up again on
	 * every refresh.
	 */
	private DownloadTask mDownloadTask = null;
	private StructureApplication mApplication = null;
	private AdapterThumbnail mThumbnailAdapter;
	/**
	 * Shared with mThumbnailAdapter. It is appended to in onReceivedDataById and read by
	 * ClickThumbnail to build the fullscreen extras.
	 */
	private ArrayList<StructureThumbnail> mThumbnailArray = new ArrayList<StructureThumbnail>();

	// Events.
	private DownloadTask.Listener mEventDownloadProgress = new ProgressDownload();
	private View.OnClickListener mEventBuyClick = new ClickBuy();
	private View.OnClickListener mEventCancelClick = new ClickCancel();
	private View.OnClickListener mEventDownloadClick = new ClickDownload();
	private View.OnClickListener mEventExecuteClick = new ClickExecute();
	private View.OnClickListener mEventPauseClick = new ClickPause();
	private View.OnClickListener mEventSetupClick = new ClickSetup();
	private View.OnClickListener mEventUpdateDownloadClick = new ClickUpdateDownload();
	private AdapterView.OnItemClickListener mEventThumbnailClick = new ClickThumbnail();

	/**
	 * Kept so that reload can restart the screen with the same extras.
	 */
	private Bundle mBundle = null;

	/**
	 * Opens a new instance with the same extras and closes this one, so everything is fetched
	 * again from scratch.
	 */
	public void reload() {
		Intent intent = new Intent(this, ActivityApplicationInfo.class);
		intent.putExtras(mBundle);
		startActivity(intent);
		finish();
	}

	/**
	 * A null task is ignored and the current one is kept. The listener is replaced and onProgress
	 * is called only when it differs, and that guard ends the loop onProgress, refreshButtons,
	 * setDownloadTask.
	 */
	private void setDownloadTask(DownloadTask task) {
		if (task != null) {
			mDownloadTask = task;

			if (mDownloadTask.pListener != mEventDownloadProgress) {
				mDownloadTask.pListener = mEventDownloadProgress;
				mEventDownloadProgress.onProgress();
			}
		}
	}

	private void refreshProgressPanel() {
		if (mApplication != null) {
			if (mDownloadTask == null) {
				setDownloadTask(DownloadTask
						.getTaskByName(mApplication.mEnglishTitle));
			}

			// The panel shows only for a task that exists, has no cancel pending and is not in
			// state 4.
			if (!isTaskValid(mDownloadTask)) {
				mUI.lay_download.setVisibility(View.GONE);
			} else if (mDownloadTask.getState() == 4) {
				mUI.lay_download.setVisibility(View.GONE);
			} else
				mUI.lay_download.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing before mApplication exists, and only hides the buttons before the full record
	 * has arrived.
	 */
	public void refreshButtons() {
		if (mApplication != null) {
			Log.i("LOG", "Refresh Buttons");

			if (!mIsFullFetched) {
				mUI.btn_update.setVisibility(View.INVISIBLE);
				mUI.btn_open.setVisibility(View.INVISIBLE);
			} else {
				// The task is looked up by title again each time, so a task started or replaced
				// elsewhere is picked up here.
				setDownloadTask(DownloadTask.getTaskByName(mApplication.mEnglishTitle));
				boolean appGetting = isTaskValid(mDownloadTask);
				boolean appDownloaded = isDownloadedFile() != null;
				boolean appInstalled = isInstalledApplication(mApplication.mPackageName);
				mUI.btn_open.setVisibility(View.VISIBLE);

				// Priority example: an app that is installed and also has a finished file is
				// treated as installed, so it gets Execute rather than Setup.
				mPackageState = ActivityApplicationInfo.STATEAPP_NONE;

				if (appInstalled) {
					mPackageState = ActivityApplicationInfo.STATEAPP_INSTALLED;
				} else if (appDownloaded) {
					mPackageState = ActivityApplicationInfo.STATEAPP_DOWNLOADED;
				} else if (appGetting) {
					mPackageState = ActivityApplicationInfo.STATEAPP_GETTING;
				}

				switch (mPackageState) {
				case STATEAPP_INSTALLED:
					mUI.btn_open.setText(getString(R.string.app_execute));
					mUI.btn_open.setOnClickListener(mEventExecuteClick);

					try {
						// The update button compares the server's version code with the installed
						// one. For example, a server value of "12" against an installed 10 offers
						// an update, while 10 against 10 hides the button.
						PackageInfo apk = G.gPackageManager.getPackageInfo(mApplication.mPackageName, 0);

						if (Integer.parseInt(mApplication.mVersionCode) > apk.versionCode) {
							boolean updateDownloading = false;

							// A download counts as an update in progress only when it was started
							// as an update and is not in state 4.
							if (isTaskValid(mDownloadTask) &&
									mDownloadTask.pUpdating &&
									mDownloadTask.getState() != 4)
							{
								updateDownloading = true;
							}

							if (updateDownloading) {
								mUI.btn_update.setText(getString(R.string.update_cancel));
								mUI.btn_update.setVisibility(View.VISIBLE);
								mUI.btn_update.setOnClickListener(mEventCancelClick);
							} else if (isDownloadedFile() != null) {
								mUI.btn_update.setText(getString(R.string.update_setup));
								mUI.btn_update.setVisibility(View.VISIBLE);
								mUI.btn_update.setOnClickListener(mEventSetupClick);
							} else {
								mUI.btn_update.setText(getString(R.string.update_download));
								mUI.btn_update.setVisibility(View.VISIBLE);
								mUI.btn_update.setOnClickListener(mEventUpdateDownloadClick);
							}
						} else
							mUI.btn_update.setVisibility(View.INVISIBLE);
					} catch (PackageManager.NameNotFoundException e) {
						// A package missing from the package manager gets no update button.
						mUI.btn_update.setVisibility(View.INVISIBLE);
					}
					break;

				case STATEAPP_DOWNLOADED:
					mUI.btn_open.setText(getString(R.string.app_setup));
					mUI.btn_open.setOnClickListener(mEventSetupClick);
					break;

				case STATEAPP_GETTING:
					mUI.btn_open.setText(getString(R.string.app_cancel));
					mUI.btn_open.setOnClickListener(mEventCancelClick);

					// The pause image follows the pending list: a pending task shows the resume
					// icon, and a running task shows the pause icon.
					if (isTaskValid(mDownloadTask)) {
						if (DownloadTask.isInPendingList(mDownloadTask))
							mUI.img_pause.setImageResource(R.drawable.icon_resume);
						else
							mUI.img_pause.setImageResource(R.drawable.icon_pause);
					}
					break;

				default:
					// A price of "0" offers a free download. A positive price offers Buy until the
					// payment check sets mBought.
					if ((Integer.parseInt(mApplication.mPrice) > 0)
							&& (!mApplication.mBought)) {
						mUI.btn_open.setText(getString(R.string.app_buy));
						mUI.btn_open.setOnClickListener(mEventBuyClick);
					} else {
						mUI.btn_open.setText(getString(R.string.app_download));
						mUI.btn_open.setOnClickListener(mEventDownloadClick);
					}

					break;
				}
			}
		}
	}

	/**
	 * Sends the device id and nid to the payment check. The reply arrives with
	 * LISTENER_PAYMENT_INFORMATION.
	 */
	private void getPaymentInformation() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		TaskCheckPay task = new TaskCheckPay();
		task.getArguments().imei = tm.getDeviceId();
		// Running the nid through parseInt normalises it, so "007" is sent as "7", the same form
		// ClickBuy puts in its URL.
		task.getArguments().resnum = ""
				+ Integer.parseInt(mApplication.mNid);
		task.pListener = this;
		task.pMessageId = LISTENER_PAYMENT_INFORMATION;
		task.execute();
	}

	/**
	 * Returns the full SD card path of a finished file for this version, or null. The name is the
	 * file URL plus "_v" and the version code, the same suffix the download tasks get in pSuffix,
	 * so a file from an older version does not match.
	 */
	private String isDownloadedFile() {
		if (mApplication != null) {
			String filename = HelperFileIO.stripUrlForFilename(mApplication.mFile+"_v"+mApplication.mVersionCode);
			File directory = HelperFileIO
					.makeDirectory(DownloadTask.pPathDownloadFinal);
			File[] array = directory.listFiles();

			// Null when the folder can't be listed, for example with the storage unmounted.
			if (array != null)
				for (File file : array)
					if (file.getName().equals(filename))
						return HelperFileIO.getSdCardPath() + "/"
								+ DownloadTask.pPathDownloadFinal + "/"
								+ file.getName();
		}

		return null;
	}

	/**
	 * Scans the G.gInstalledApps snapshot instead of asking the package manager.
	 */
	private boolean isInstalledApplication(String name) {
		for (PackageInfo apk : G.gInstalledApps)
			if (apk.packageName.equals(name))
				return true;

		return false;
	}

	/**
	 * A task that is cancelling is treated as absent everywhere in this class.
	 */
	private boolean isTaskValid(DownloadTask task) {
		return ((task != null) && (!task.isCancelPending()));
	}

	/**
	 * Fills the header fields, then swaps the empty-loading view for the content.
	 */
	private void fillBriefInformation() {
		if (mApplication != null) {
			ImageDownloader.loadImage(mApplication.mIconImage, mUI.img_icon,
					mUI.prg_icon);

			mUI.txt_version.setText(mApplication.mVersion);
			mUI.txt_author.setText(mApplication.mAuthor);
			mUI.txt_size.setText(mApplication.mFileSize);
			mUI.txt_title.setText(mApplication.mEnglishTitle);
			// mRate must be a numeric string; Float.valueOf throws otherwise.
			mUI.bar_rate.setRating(Float.valueOf(mApplication.mRate));

			mUI.lay_all_content.setVisibility(View.VISIBLE);
			mUI.com_emptyloading.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the description and then refreshes the buttons and panel. It runs after the full
	 * record has been parsed.
	 */
	private void fillAdditionalInformation() {
		if (mApplication != null) {
			mUI.txt_desc.setText(GeneralHelper.cleanText(mApplication.mBody));

			// Farsi text is right-aligned; any other text is left-aligned.
			if (GeneralHelper.isFarsi(mApplication.mBody))
				mUI.txt_desc.setGravity(Gravity.RIGHT);
			else
				mUI.txt_desc.setGravity(Gravity.LEFT);

			refreshButtons();
			refreshProgressPanel();
		}
	}

	/**
	 * Sends an nid of "0" so that the server matches on the package name instead.
	 */
	private void fetchFullDataByPackage(String packagename) {
		TaskApplicationInfo task = new TaskApplicationInfo();
		task.getArguments().nid = "0";
		task.getArguments().packagename = packagename;
		task.pListener = this;
		task.pMessageId = LISTENER_FETCH_DATA_BY_PACKAGE;
		task.execute();
	}

	/**
	 * Needs mApplication.mNid, so it is called only once the parcelled data has been read.
	 */
	private void fetchFullDataById() {
		TaskApplicationInfo task = new TaskApplicationInfo();
		task.getArguments().nid = mApplication.mNid;
		task.getArguments().packagename = "";
		task.pListener = this;
		task.pMessageId = LISTENER_FULL_DATA_BY_ID;
		task.execute();
	}

	/**
	 * A "result" of "ok", in any case, marks the app as bought, and any other value clears the
	 * flag. A null reply or bad JSON leaves the flag and the buttons as they were.
	 */
	private void onReceivedPaymentInformation(CustomTask task, int id) {
		TaskCheckPay actualTask = (TaskCheckPay) task;
		String result = actualTask.getResult();

		if (!GeneralHelper.checkForNull(result))
			try {
				JSONObject json = new JSONObject(result);
				String situation = json.getString("result");

				if (situation.equalsIgnoreCase("ok")) {
					mApplication.mBought = true;
				} else {
					mApplication.mBought = false;
				}

				refreshButtons();
			} catch (JSONException e) {
			}
	}

	private void onReceivedDataByPackage(CustomTask task, int id) {
		TaskApplicationInfo actualTask = (TaskApplicationInfo) task;
		String result = actualTask.getResult();

		if (!GeneralHelper.checkForNull(result)) {
			ArrayList<StructureApplication> array = StructureApplication
					.buildApplications(result);

			if (array != null) {
				// Takes the first application the reply yields.
				mApplication = array.get(0);

				fillBriefInformation();
				// The same reply also holds the full fields, so it is passed straight to the by-id
				// parser instead of being fetched again.
				onReceivedDataById(task, id);
			}
		}
	}

	/**
	 * Copies the full fields from the first JSON object into mApplication and fills the thumbnail
	 * list.
	 */
	private void onReceivedDataById(CustomTask task, int id) {
		TaskApplicationInfo actualTask = (TaskApplicationInfo) task;
		String result = actualTask.getResult();

		if (!GeneralHelper.checkForNull(result)) {
			try {
				String thumbnail = "";
				String full = "";
				JSONObject element;
				// Fields are set in order, so a JSONException part-way through keeps the ones
				// already read.
				JSONObject json = new JSONArray(result).getJSONObject(0);
				mApplication.mBody = json.getString("body");
				mApplication.mFile = json.getString("file");
				mApplication.mVersionCode = json.getString("version_code");
				mApplication.mPackageName = json.getString("package_name");
				// Each image entry adds one thumbnail URL and one full URL to the application,
				// plus one gallery item.
				JSONArray array = json.getJSONArray("images");

				for (int i = 0; i < array.length(); i++) {
					element = array.getJSONObject(i);
					thumbnail = element.getString("thumbnail");
					full = element.getString("full");
					mApplication.mThumbnailList.add(thumbnail);
					mApplication.mScreenshotList.add(full);

					StructureThumbnail data = new StructureThumbnail();
					data.url = thumbnail;
					data.fullUrl = full;
					mThumbnailArray.add(data);
				}

				mThumbnailAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Set even after a JSONException, so the buttons still become usable with whatever was
			// parsed.
			mIsFullFetched = true;
			fillAdditionalInformation();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before UI is built, because format uses its views.
		setContentView(R.layout.form_application_info);

		mBundle = getIntent().getExtras();

		// Loading.
		G.gCurrentActivity = this;
		mUI = new UI(this);
		mMenu = new PeltetiaMenu(this);

		// Getting Extras.
		final Bundle extras = getIntent().getExtras();

		// With neither key present, nothing is fetched and the loading views stay visible.
		if (extras.containsKey("data")) {
			mApplication = extras.getParcelable("data");

			fillBriefInformation();
			fetchFullDataById();
		} else if (extras.containsKey("package")) {
			String packagename = extras.getString("package");
			fetchFullDataByPackage(packagename);
		}
	}

	@Override
	public void onResume() {
		// While a package-name fetch is still pending there is no application, so there is nothing
		// to refresh yet.
		if (mApplication == null) {
			super.onResume();
			return;
		}

		Log.i("LOG", "On Resume");
		DownloadTask task;

		// A paid app is rechecked on every resume, which picks up a purchase made in the browser
		// opened by ClickBuy.
		if (Integer.parseInt(mApplication.mPrice) > 0)
			getPaymentInformation();

		task = DownloadTask.getTaskByName(mApplication.mEnglishTitle);

		if (task != null) {
			// Clearing the listener makes setDownloadTask see a different listener, reattach it
			// and call onProgress at once, so the panel is redrawn on return.
			task.pListener = null;
			setDownloadTask(task);
		}

		// The panel is refreshed before the buttons, and the header is refreshed after both.
		refreshProgressPanel();
		refreshButtons();
		mUI.com_header.refresh();
		G.gCurrentActivity = this;
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// A task that goes on keeps no listener of a destroyed screen.
		if (mDownloadTask != null && mDownloadTask.pListener == mEventDownloadProgress)
			mDownloadTask.pListener = null;
		super.onDestroy();
	}

	/**
	 * The menu key opens PeltetiaMenu and is consumed. Every other key goes to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_MENU)
			mMenu.doMenu();
		else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	@Override
	public void onTaskFinished(CustomTask task, int id) {
		if (id == LISTENER_PAYMENT_INFORMATION) {
			onReceivedPaymentInformation(task, id);
		} else if (id == LISTENER_FETCH_DATA_BY_PACKAGE) {
			// Both fetch replies hide the loading indicator, even when their result is empty; the
			// payment reply leaves it alone.
			mUI.com_loading.setVisibility(View.INVISIBLE);
			onReceivedDataByPackage(task, id);
		} else if (id == LISTENER_FULL_DATA_BY_ID) {
			mUI.com_loading.setVisibility(View.INVISIBLE);
			onReceivedDataById(task, id);
		}
	}

	@Override
	public void onTaskUpdate(CustomTask task, int id) {
	}

	/**
	 * Opens the payment page in the browser, with the price, the nid as an integer and the device
	 * id in the query.
	 */
	private final class ClickBuy implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Shows a toast instead when G.gIsAllowed is false.
			if (!G.gIsAllowed) {
				Toast.makeText(ActivityApplicationInfo.this,
						"Your device isn't Samsung, so you can't buy anything.",
						Toast.LENGTH_LONG).show();
			} else {
				final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				final String address = "http://www.store.example/payment_saman/order.php";
				final String parameters = "?price="
						+ mApplication.mPrice
						+ "&mid=MERCHANT_ID_PLACEHOLDER&res="
						+ Integer
								.parseInt(mApplication.mNid)
						+ "&redirect=http://www.store.example/payment_saman/redirect.php&imei="
						+ tm.getDeviceId();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(address + parameters));
				startActivity(browserIntent);
			}
		}
	}

	/**
	 * Bound only in states where refreshButtons has confirmed a valid mDownloadTask.
	 */
	private final class ClickCancel implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			mDownloadTask.cancelDownload();
		}
	}

	/**
	 * Starts a fresh download that carries the display fields in its e fields.
	 */
	private final class ClickDownload implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (!G.gIsAllowed) {
				Toast.makeText(ActivityApplicationInfo.this, "Not Samsung Device", Toast.LENGTH_LONG)
						.show();
			} else {
				DownloadTask task = new DownloadTask();
				task.pFileUrl = mApplication.mFile;
				task.pName = mApplication.mEnglishTitle;
				task.pUpdating = false;
				// The "_v" suffix with the version code is what isDownloadedFile later matches
				// against.
				task.pSuffix = "_v" + mApplication.mVersionCode;
				task.eVersion = mApplication.mVersion;
				task.eAuthor = mApplication.mAuthor;
				task.ePackageName = mApplication.mPackageName;
				task.eFilesize = mApplication.mFileSize;
				task.eEnglishTitle = mApplication.mEnglishTitle;
				task.eRate = mApplication.mRate;
				task.ePrice = mApplication.mPrice;
				task.eIconImage = mApplication.mIconImage;
				task.eId = mApplication.mNid;
				task.pIconUrl = mApplication.mIconImage;
				// The refreshes that follow look the task up by title to attach the progress
				// listener and switch the buttons.
				task.execute();

				refreshButtons();
				refreshProgressPanel();
			}
		}
	}

	/**
	 * Launches the installed package. Any failure, such as a missing launch intent, is swallowed.
	 */
	private final class ClickExecute implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				Intent i = G.gPackageManager
						.getLaunchIntentForPackage(mApplication.mPackageName);
				startActivity(i);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Toggles between pause and resume. A paused task sits in the pending list.
	 */
	private final class ClickPause implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (isTaskValid(mDownloadTask)) {
				if (DownloadTask.isInPendingList(mDownloadTask)) {
					// Resuming runs a copy of the paused task: the old one is taken off the
					// pending list and cancelled, and the copy becomes the attached task.
					DownloadTask newTask = new DownloadTask(mDownloadTask);

					DownloadTask.removeFromPendingList(mDownloadTask);
					mDownloadTask.cancel(true);

					setDownloadTask(newTask);
					newTask.execute();

					mUI.img_pause.setImageResource(R.drawable.icon_pause);
				} else {
					// Pausing keeps the same task and records it as pending, which switches the
					// icon to resume.
					mDownloadTask.pauseDownload();
					DownloadTask.addToPendingList(mDownloadTask);

					mUI.img_pause.setImageResource(R.drawable.icon_resume);
				}
			}
		}
	}

	/**
	 * Opens the package installer on the finished file. It is bound only when isDownloadedFile
	 * found that file at refresh time.
	 */
	private final class ClickSetup implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(isDownloadedFile())),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}
	}

	/**
	 * Opens the fullscreen viewer with every full-size URL.
	 */
	private final class ClickThumbnail implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(ActivityApplicationInfo.this,
					ActivityFullscreenImage.class);
			// With three images and the second one tapped, the extras are count 3, current 1 and
			// url_0 to url_2.
			intent.putExtra("count", mThumbnailArray.size());
			intent.putExtra("current", position);

			int index = 0;

			for (StructureThumbnail element : mThumbnailArray) {
				intent.putExtra("url_" + index, element.fullUrl);
				index++;
			}

			startActivity(intent);
		}
	}

	/**
	 * Replaces any download for this title with one for the newer version.
	 */
	private final class ClickUpdateDownload implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (!G.gIsAllowed) {
				Toast.makeText(ActivityApplicationInfo.this, "Not Samsung Device", Toast.LENGTH_LONG)
						.show();
			} else {
				// Cancel Old Task
				DownloadTask task = DownloadTask.getTaskByName(mApplication.mEnglishTitle);

				// Any earlier task for this title is taken off both lists and has its stored info
				// removed before the new one starts.
				if (task != null) {
					DownloadTask.removeFromGoingList(task);
					DownloadTask.removeFromPendingList(task);
					task.removeInfo();
				}

				// Start New Task
				task = new DownloadTask();
				task.pFileUrl = mApplication.mFile;
				task.pName = mApplication.mEnglishTitle;
				// pUpdating makes refreshButtons show the cancel action on the update button, and
				// makes ProgressDownload show img_new.
				task.pUpdating = true;
				task.pSuffix = "_v" + mApplication.mVersionCode;
				task.eVersion = mApplication.mVersion;
				task.eAuthor = mApplication.mAuthor;
				task.ePackageName = mApplication.mPackageName;
				task.eFilesize = mApplication.mFileSize;
				task.eEnglishTitle = mApplication.mEnglishTitle;
				task.eRate = mApplication.mRate;
				task.ePrice = mApplication.mPrice;
				task.eIconImage = mApplication.mIconImage;
				task.eId = mApplication.mNid;
				task.pIconUrl = mApplication.mIconImage;
				task.execute();

				refreshButtons();
				refreshProgressPanel();
			}
		}
	}

	/**
	 * Redraws the download status each time the task reports, then always refreshes the buttons
	 * and the panel.
	 */
	private final class ProgressDownload implements DownloadTask.Listener {

		@Override
		public void onProgress() {
			if (mDownloadTask != null) {
				// State 5 cancels and drops the task. The refresh that follows looks it up again
				// by title.
				if (mDownloadTask.getState() == 5) {
					mDownloadTask.cancel(true);
					mDownloadTask = null;
				} else if (mDownloadTask.getState() != 4) {
					mUI.prg_download.setProgress(mDownloadTask.getProgress());

					float actualProgress = mDownloadTask.getProgress();
					// Sizes are in MiB. For a 5,242,880-byte file at 40%, the text reads
					// 2.00MB/5.00MB (40%).
					float actualSize = ((float) mDownloadTask.getFileSize())
							/ (1024.0f * 1024.0f);
					float value = ((actualProgress * actualSize) / 100);

					TextView actTitle = (TextView) findViewById(R.id.txt_download);
					actTitle.setText(AdapterDownloadTask.STATUS_TEXT[mDownloadTask
							.getState()]
							+ " "
							+ String.format("%,.2f", value)
							+ "MB/"
							+ String.format("%,.2f", actualSize)
							+ "MB"
							+ " ("
							+ mDownloadTask.getProgress()
							+ "%)");

					ImageView actImgNew = (ImageView) findViewById(R.id.img_new);
					// img_new shows only for update downloads.
					actImgNew.setVisibility((!mDownloadTask.pUpdating) ? View.INVISIBLE : View.VISIBLE);

					if (DownloadTask.isInPendingList(mDownloadTask))
						mUI.img_pause.setImageResource(R.drawable.icon_resume);
					else
						mUI.img_pause.setImageResource(R.drawable.icon_pause);
				}
			}

			refreshButtons();
			refreshProgressPanel();
		}

	}

	/**
	 * Holds the screen's views for the activity's methods.
	 */
	private class UI extends HelperUI {
		public WidgetHeader com_header;
		public WidgetLoading com_loading, com_emptyloading;

		public TextView txt_size, txt_version, txt_author, txt_title,
				txt_desc;

		public Button btn_desc, btn_open, btn_update, btn_related;

		public ProgressBar prg_icon, prg_download;
		public ImageView img_icon, img_pause;
		public LinearLayout lay_all_content;
		public RelativeLayout lay_download;
		public RatingBar bar_rate;
		
		public Gallery gal_image;

		public UI(Activity activity) {
			super(activity);
			format();
		}

		/**
		 * Called from the constructor, so the thumbnail adapter exists before any fetch reply
		 * calls notifyDataSetChanged.
		 */
		public void format() {
			// Sets.
			txt_desc.setTypeface(G.gFontYekan);
			btn_desc.setTypeface(G.gFontYekan);
			btn_related.setTypeface(G.gFontYekan);

			lay_all_content.setVisibility(View.GONE);
			com_emptyloading.setVisibility(View.VISIBLE);
			com_loading.setVisibility(View.VISIBLE);
			txt_author.setSelected(true);
			txt_title.setSelected(true);
			// The adapter is backed directly by mThumbnailArray, so items appended to that list
			// show after notifyDataSetChanged.
			mThumbnailAdapter = new AdapterThumbnail(
					ActivityApplicationInfo.this, R.layout.adapter_thumbnail,
					mThumbnailArray);
			gal_image.setAdapter(mThumbnailAdapter);

			// Events.
			gal_image.setOnItemClickListener(mEventThumbnailClick);
			img_pause.setOnClickListener(mEventPauseClick);

			// Config.
			G.gCurrentHeader = com_header;
		}

	}
}
