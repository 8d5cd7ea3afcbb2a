package ir.peltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.selvavel.module.downloadtask.DownloadTask;

import ir.peltetia.activity.ActivityApplicationInfo;
import ir.peltetia.activity.ActivityMyApps;
import ir.peltetia.activity.ActivityMyApps.CustomItem;
import ir.peltetia.share.G;
import ir.peltetia.task.FetchedPackageList;
import ir.peltetia.task.TaskFetchPackageList;
import ir.peltetia.vending.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Installed packages, update_list, the Updates list and the header's badge. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MyAppsTest extends StoreTestCase {

	static void installOnDevice(String packageName, String label, int versionCode, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static List<String> rowTitles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			titles.add(((CustomItem) list.getItemAtPosition(i)).title);
		return titles;
	}

	static int mark(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void installedAppsWithNewerVersionsAreListedUnderUpdates() {
		ActivityApplicationInfo sudoku = DownloadTest.startDownload(openStore(true), "Sudoku");
		waitFor("Sudoku", () -> DownloadTask.getTaskByName("Sudoku").getState() == 4);
		installOnDevice("org.example.calculator", "Calculator", 1, 0);
		installOnDevice("org.example.browser", "Browser", 1, ApplicationInfo.FLAG_SYSTEM);
		installOnDevice("org.example.chess", "Chess", 99, 0);

		find(sudoku, R.id.com_header).findViewById(R.id.btn_update).performClick();
		ActivityMyApps myApps = startNext(ActivityMyApps.class);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "org.example.chess");
		waitForPackageFetch();
		assertEquals("2", text(myApps, R.id.btn_updatecount));
		assertEquals(View.VISIBLE, find(myApps, R.id.btn_updatecount).getVisibility());
		// The downloaded, not installed APK is read back from its "_piinfo" companion.
		CustomItem downloaded = G.gFetchedPackageList.mpis.get(0);
		assertEquals("Sudoku", downloaded.title);
		assertEquals(DownloadTest.finalFile(server.app("12")).getAbsolutePath(), downloaded.file);

		ListView list = (ListView) find(myApps, R.id.lst_apps);
		assertEquals(Arrays.asList("Updates", "Calculator", "Browser"), rowTitles(list));
		View browser = list.getAdapter().getView(2, null, list);
		assertEquals(R.drawable.myapp_update, mark(browser, R.id.img_update));
		assertEquals(R.drawable.myapp_systemic, mark(browser, R.id.img_systemic));
		assertEquals(R.drawable.myapp_not_paid, mark(browser, R.id.img_paid));
		View calculator = list.getAdapter().getView(1, null, list);
		assertEquals(R.drawable.myapp_not_systemic, mark(calculator, R.id.img_systemic));

		// Removing a package refreshes the open list and the badge.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("org.example.browser");
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "org.example.browser");
		waitForPackageFetch();
		waitFor("the refreshed list", () -> rowTitles((ListView) find(myApps, R.id.lst_apps)).size() == 2);
		assertEquals("1", text(myApps, R.id.btn_updatecount));

		shadowOf((ListView) find(myApps, R.id.lst_apps)).performItemClick(1);
		ActivityApplicationInfo details = startNext(ActivityApplicationInfo.class);
		waitFor("the details by package", () -> text(details, R.id.btn_update).equals("Update"));
		assertEquals("Calculator", text(details, R.id.txt_title));
		assertEquals("Execute", text(details, R.id.btn_open));
	}

	static CustomItem item(boolean updatable, boolean systemic, boolean paid, boolean installed) {
		CustomItem item = new CustomItem();
		item.updatable = updatable;
		item.systemic = systemic;
		item.paid = paid;
		item.installed = installed;
		return item;
	}

	@Test
	public void eachItemLandsInOneListAndSystemAppsWithoutUpdatesInNone() {
		FetchedPackageList lists = new FetchedPackageList();
		CustomItem updatePaid = item(true, false, true, true), update = item(true, false, false, true),
				systemUpdate = item(true, true, false, true), system = item(false, true, false, true),
				installedPaid = item(false, false, true, true), installed = item(false, false, false, true),
				downloadedPaid = item(false, false, true, false), downloaded = item(false, false, false, false);
		lists.mInstalledList.addAll(Arrays.asList(updatePaid, update, systemUpdate, system, installedPaid, installed));
		lists.mDownloadedList.addAll(Arrays.asList(downloadedPaid, downloaded));
		lists.processItems();
		assertEquals(Arrays.asList(updatePaid), lists.mUsP);
		assertEquals(Arrays.asList(update), lists.mUsp);
		assertEquals(Arrays.asList(systemUpdate), lists.mUS);
		assertEquals(Arrays.asList(installedPaid), lists.mPIs);
		assertEquals(Arrays.asList(installed), lists.mpIs);
		assertEquals(Arrays.asList(downloadedPaid), lists.mPis);
		assertEquals(Arrays.asList(downloaded), lists.mpis);
	}

	@Test
	public void map2stringBuildsAFlatObjectOfPairs() {
		RuntimeEnvironment.getApplication();
		TaskFetchPackageList task = new TaskFetchPackageList();
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		assertEquals("{}", task.map2string(pairs));
		pairs.add(new BasicNameValuePair("a", "3"));
		pairs.add(new BasicNameValuePair("b", "7"));
		assertEquals("{\"a\":\"3\",\"b\":\"7\"}", task.map2string(pairs));
	}
}
