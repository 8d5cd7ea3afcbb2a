/*
 * Robolectric tests drive the store list into the details screen and check its texts, buttons,
 * screenshot pager and purchase flow against the base case's test server. Each test opens the
 * store, waits for a row by title, clicks it and takes the activity it starts. Packages are
 * installed through the shadow package manager, with or without the broadcast, to set which
 * buttons the details show. One test puts plain files where three folders should be, to check that
 * the screens still load.
 */
package ir.peltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import com.selvavel.module.downloadtask.DownloadTask;
import com.selvavel.module.helper.HelperFileIO;
import com.selvavel.module.webservice.HttpJsonWebRequest;

import ir.peltetia.activity.ActivityApplicationInfo;
import ir.peltetia.activity.ActivityApplicationList;
import ir.peltetia.activity.ActivityFullscreenImage;
import ir.peltetia.share.G;
import ir.peltetia.vending.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** App details, screenshots and buying. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppInfoTest extends StoreTestCase {

	/** Taps the list row of that title and opens its details. */
	static ActivityApplicationInfo details(ActivityApplicationList list, String title) {
		// The list fills from a request, so the test waits first. The click position is the
		// title's index among the rows.
		waitFor(title, () -> titles(list).contains(title));
		shadowOf(rows(list)).performItemClick(titles(list).indexOf(title));
		ActivityApplicationInfo info = startNext(ActivityApplicationInfo.class);
		// The open button shows only once the details have loaded, so its visibility marks a full
		// screen.
		waitFor("the full info", () -> find(info, R.id.btn_open).getVisibility() == View.VISIBLE);
		return info;
	}

	/** Installs a package on the device, with the system's broadcast. */
	static void install(String packageName, int versionCode) {
		installQuietly(packageName, versionCode);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, packageName);
		waitForPackageFetch();
	}

	/**
	 * Changes the installed packages without a broadcast, so the app learns of the change only
	 * when it looks again.
	 */
	static void installQuietly(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void detailsShowTheFullInfoAndTheButtonsFollowTheState() {
		ActivityApplicationList list = openStore(true);
		install("org.example.calculator", 1);
		ActivityApplicationInfo chess = details(list, "Chess");
		assertEquals("Chess", text(chess, R.id.txt_title));
		assertEquals("\nPlays chess at ten levels.", text(chess, R.id.txt_desc));
		assertEquals(2, ((Gallery) find(chess, R.id.gal_image)).getCount());
		assertEquals("Download", text(chess, R.id.btn_open));
		assertEquals(View.INVISIBLE, find(chess, R.id.btn_update).getVisibility());

		// Installed, with a newer version_code in the store: Execute, and Update beside it.
		ActivityApplicationInfo calculator = details(list, "Calculator");
		assertEquals("Execute", text(calculator, R.id.btn_open));
		assertEquals("Update", text(calculator, R.id.btn_update));
		assertEquals(View.VISIBLE, find(calculator, R.id.btn_update).getVisibility());

		// The update is installed and the user is back on the screen: Update hides.
		installQuietly("org.example.calculator", 3);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(calculator);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(calculator);
		assertEquals(View.INVISIBLE, find(calculator, R.id.btn_update).getVisibility());
	}

	@Test
	public void theStoreAndItsDetailsWorkWhenItsFoldersCannotBeListed() throws Exception {
		RuntimeEnvironment.getApplication();
		// As with the storage unmounted: a plain file where each folder should be.
		for (String path : new String[] { HttpJsonWebRequest.pPathCatch, DownloadTask.pPathDownloadInfo,
				DownloadTask.pPathDownloadFinal }) {
			File folder = HelperFileIO.makeDirectory(path);
			// Deleting the folder and creating a file leaves a plain file at each path, so mkdirs
			// fails and listFiles returns null there. The assert checks that the swap took place.
			assertTrue(folder.delete() && folder.createNewFile());
		}
		ActivityApplicationList list = openStore(true);
		install("org.example.calculator", 1);
		// Download still shows, so a details screen loads without any of the three folders.
		assertEquals("Download", text(details(list, "Chess"), R.id.btn_open));
	}

	@Test
	public void aThumbnailOpensTheFullSizePagerAtThatImage() {
		ActivityApplicationInfo info = details(openStore(true), "Chess");
		// A click on the second thumbnail must open the pager at index 1.
		shadowOf((Gallery) find(info, R.id.gal_image)).performItemClick(1);
		ActivityFullscreenImage full = startNext(ActivityFullscreenImage.class);
		ViewPager pager = (ViewPager) find(full, R.id.awesomepager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// Passes once at least one page exists and every page the pager has built shows its image.
		waitFor("the screenshots", () -> {
			for (int i = 0; i < pager.getChildCount(); i++)
				if (((ImageView) pager.getChildAt(i).findViewById(R.id.adapter_scshot)).getDrawable() == null)
					return false;
			return pager.getChildCount() > 0;
		});
		// Exactly one request for that screenshot reached the server.
		assertEquals(1, server.calls("/files/shot/15_1.png"));
	}

	@Test
	public void aPaidAppIsBoughtInTheBrowserThenDownloaded() {
		ActivityApplicationList list = openStore(true);
		waitFor("File Manager", () -> titles(list).contains("File Manager"));
		shadowOf(rows(list)).performItemClick(titles(list).indexOf("File Manager"));
		// The activity is built from the intent by hand, so the test holds its controller for the
		// pause and resume below.
		Intent intent = nextIntent();
		ActivityController<ActivityApplicationInfo> controller = Robolectric.buildActivity(ActivityApplicationInfo.class, intent).setup();
		ActivityApplicationInfo info = controller.get();
		waitFor("check_pay", () -> server.calls("check_pay") == 1);
		waitFor("Buy", () -> text(info, R.id.btn_open).equals("Buy"));

		find(info, R.id.btn_open).performClick();
		Intent browser = nextIntent();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The URL doubles as the failure message. Only its start is compared, so later query
		// parameters may vary.
		assertTrue(browser.getDataString(), browser.getDataString().startsWith(
				"http://www.store.example/payment_saman/order.php?price=25000&mid=MERCHANT_ID_PLACEHOLDER&res=4"));

		// Back from the browser with the purchase made.
		server.recordPurchase("", "4");
		// The pause and resume must run the payment check again, which turns Buy into Download.
		controller.pause().resume();
		waitFor("Download", () -> text(info, R.id.btn_open).equals("Download"));
	}

	@Test
	public void buyingIsRefusedWhileTheStoreIsClosed() {
		ActivityApplicationInfo info = details(openStore(false), "File Manager");
		waitFor("Buy", () -> text(info, R.id.btn_open).equals("Buy"));
		((Button) find(info, R.id.btn_open)).performClick();
		assertEquals("Your device isn't Samsung, so you can't buy anything.", ShadowToast.getTextOfLatestToast());
		// The refusal is a toast only; no browser intent goes out.
		assertNull(nextIntent());
	}
}
