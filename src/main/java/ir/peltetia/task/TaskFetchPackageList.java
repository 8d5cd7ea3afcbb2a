/*
 * Builds the app lists in the background and publishes them for the rest of the app.
 * doInBackground reads G.gInstalledApps into mInstalledList and sends every package and version
 * code to the server through a TaskUpdateList. It then waits until onTaskFinished has recorded the
 * updatable package names, marked the installed items and added downloaded-but-not-installed
 * items. onPostExecute then runs fillGeneralList on the UI thread, which stores the lists in
 * G.gFetchedPackageList, saves the update count, refreshes the header and current screen, and
 * finally notifies mListener.
 */
package ir.peltetia.task;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.selvavel.module.debug.DebugMessage;
import com.selvavel.module.downloadtask.DownloadTask;
import com.selvavel.module.helper.HelperFileIO;
import com.selvavel.module.task.CustomTask;

import ir.peltetia.activity.ActivityApplicationInfo;
import ir.peltetia.activity.ActivityMyApps;
import ir.peltetia.activity.ActivityMyApps.CustomItem;
import ir.peltetia.core.structure.StructureApplication;
import ir.peltetia.share.G;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskFetchPackageList extends AsyncTask<Void, Void, Void> implements CustomTask, CustomTask.Listener {

	public static final String DIRECTORY_INFO = "peltetia/v2/info";
	public static final String DIRECTORY_DOWNLOAD = "peltetia/v2/download";
	
	private CustomTask.Listener mListener;
	private int mMessageId;
	/**
	 * Set only in onTaskFinished's finally block. doInBackground keeps polling until it is true.
	 */
	private boolean fetched = false;
	public ArrayList<CustomItem> mInstalledList = new ArrayList<CustomItem>();
	public ArrayList<String> mUpdatable = new ArrayList<String>();
	public ArrayList<CustomItem> mDownloadedList = new ArrayList<CustomItem>();
	
	/**
	 * Hands these same list objects to a new FetchedPackageList and sorts them. gFetchedWorking
	 * goes back to false only after the header and the current activity have been refreshed.
	 */
	public void fillGeneralList() {
		G.gFetchedPackageList = new FetchedPackageList();
		G.gFetchedPackageList.mInstalledList = mInstalledList;
		G.gFetchedPackageList.mUpdatable = mUpdatable;
		G.gFetchedPackageList.mDownloadedList = mDownloadedList;
		G.gFetchedPackageList.processItems();
		DebugMessage.verbose("package list buffer filled");
		// The three lists that hold updatable items. For example, 2, 1 and 0 items store 3 under
		// update_count.
		int updateCount = G.gFetchedPackageList.mUsP.size() + G.gFetchedPackageList.mUsp.size() + G.gFetchedPackageList.mUS.size();
		G.gPreferenceEditor.putInt("update_count", updateCount);
		G.gPreferenceEditor.commit();
		if (G.gCurrentHeader != null)
			G.gCurrentHeader.refresh();
		if (G.gCurrentActivity != null) {
			if (G.gCurrentActivity instanceof ActivityMyApps) {
				ActivityMyApps myAppsActivity = (ActivityMyApps) G.gCurrentActivity;
				myAppsActivity.fetchData();
			} else if (G.gCurrentActivity instanceof ActivityApplicationInfo) {
				ActivityApplicationInfo appInfoActivity = (ActivityApplicationInfo) G.gCurrentActivity;
				appInfoActivity.reload();
			}
		}
		G.gFetchedWorking = false;
	}
	
	/**
	 * The server result is an object whose every value holds a packagename. Each one is added to
	 * mUpdatable before phase 2 uses it to mark installed items.
	 */
	@Override
	public void onTaskFinished(CustomTask sender, int messageId) {
		TaskUpdateList task = (TaskUpdateList) sender;
		String json = task.getResult();
		try {
			JSONObject overall = new JSONObject(json);
			Iterator<String> iter = overall.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String value = overall.getJSONObject(key).getString("packagename");
				mUpdatable.add(value);
			}
			G.gPackageFetched = true;
			populateMyAppPhase2();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Runs even when parsing fails, so the waiting doInBackground still ends. In that case
			// phase 2 is skipped and only installed items are published.
			fetched = true;
		}
	}

	@Override
	public void onTaskUpdate(CustomTask sender, int messageId) {
		
	}
	
	/**
	 * Compares package names without regard to case, and only against installed items.
	 */
	private boolean existInList(CustomItem targetItem) {
		String packagename = targetItem.packageName;
		for (CustomItem item : mInstalledList) 
			if (item.packageName.equalsIgnoreCase(packagename)) 
				return true;
		return false;
	}
	
	/**
	 * Joins pairs into name-to-value text with no escaping. For example, ("a.b","12") and
	 * ("c.d","3") give {"a.b":"12","c.d":"3"}, and an empty list gives {}.
	 */
	public String map2string(ArrayList<BasicNameValuePair> map) {
		String result = "{";
		for (int i = 0; i < map.size(); i ++) {
			if (i > 0)
				result += ",";
			result += "\"" + map.get(i).getName() + "\":\"" + map.get(i).getValue() + "\"";
		}
		return result + "}";
	}
	
	private void populateMyApp () {
		for (PackageInfo packInfo : G.gInstalledApps) {
			CustomItem item = new CustomItem();
			
			item.title = packInfo.applicationInfo.loadLabel(G.gPackageManager).toString();
			item.packageName = packInfo.applicationInfo.packageName;
			item.icon = packInfo.applicationInfo.loadIcon(G.gPackageManager);
			item.versionCode = packInfo.versionCode;
			item.installed = true;
			boolean userApp = false;
			// An updated system app counts as a user app. So FLAG_SYSTEM alone gives systemic
			// true, while FLAG_SYSTEM with FLAG_UPDATED_SYSTEM_APP gives false.
			if ((packInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
				userApp = true;
			else 
				if ((packInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
					userApp = true;
			if (userApp)
				item.systemic = false;
			else
				item.systemic = true;
			
			mInstalledList.add(item);
		}
		
		DebugMessage.verbose("start send to server");
		requestUpdateList();
	}
	
	public void populateMyAppPhase2 () {
		for (CustomItem item : mInstalledList) {
			boolean paid = false;
			if (paid)
				item.paid = true;
			else
				item.paid = false;
			
			// Relies on mUpdatable being filled by onTaskFinished before this method is called.
			boolean updatable = mUpdatable.contains(item.packageName);
			if (updatable)
				item.updatable = true;
			else
				item.updatable = false;
		}
		File dirDirectory = HelperFileIO.makeDirectory(DIRECTORY_DOWNLOAD);
		FilenameFilter filter = new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        return name.contains("_piinfo");
		    }
		};
		File[] files = dirDirectory.listFiles(filter);
		// Null when the folder can't be listed, for example with the storage unmounted.
		if (files == null)
			return;
		for (File file : files) {
			CustomItem item = new CustomItem();
			StructureApplication app = DownloadTask.getApplicationByData(file);
            item.title = app.mEnglishTitle;
            item.icon_url = app.mIconImage;
            item.packageName = app.mPackageName;
            item.installed = false;
			item.systemic = false;
			item.updatable = false;
			// replaceAll removes every _piinfo in the path, so /dl/app_piinfo becomes /dl/app.
			item.file = file.getAbsolutePath().replaceAll("_piinfo", "");
			
			// A downloaded package that is also installed is skipped, and an item with an empty
			// title is dropped.
			if (!existInList(item)) {
				boolean existInPayDB = false;
				if (existInPayDB)
					item.paid = true;
				else
					item.paid = false;
				
				if (item.title.length() > 0)
					mDownloadedList.add(item);
			}
		}
	}
	
	/**
	 * Runs inside doInBackground after mInstalledList is complete. The reply comes back through
	 * onTaskFinished because this object is the task's listener.
	 */
	private void requestUpdateList() {
		TaskUpdateList task = new TaskUpdateList();
		ArrayList<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
		for (CustomItem item : mInstalledList)
			values.add(new BasicNameValuePair(item.packageName, item.versionCode + ""));
		String packages = map2string(values);
		task.getArguments().packages = packages;
		task.pListener = this;
		task.pMessageId = 0;
		task.execute();
	}
	
	
	/**
	 * Runs on the UI thread after doInBackground returns, so fillGeneralList can safely touch the
	 * header and the activity.
	 */
	@Override
	protected void onPostExecute (Void nothing) {
		DebugMessage.verbose("package list fetched. filling buffer and sending to listeners");
		fillGeneralList();
		if (mListener != null)
			mListener.onTaskFinished(this, mMessageId);
	}
	
	@Override
	protected void onPreExecute() {
		
	}

	public void setListener(CustomTask.Listener listener, int messageId) {
		mListener = listener;
		mMessageId = messageId;
	}

	/**
	 * Starts from fresh empty lists and marks the global fetch as working until fillGeneralList
	 * clears the flag.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		G.gFetchedWorking = true;
		mInstalledList = new ArrayList<CustomItem>();
		mUpdatable = new ArrayList<String>();
		mDownloadedList = new ArrayList<CustomItem>();
		populateMyApp();
		// Blocks this background thread in half-second steps. It returns only after onTaskFinished
		// has set fetched.
		while (!fetched) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
		}
		return null;
	}
	
}
