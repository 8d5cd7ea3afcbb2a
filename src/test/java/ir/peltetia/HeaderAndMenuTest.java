/*
 * Checks the header's buttons and its polling threads, the popup menu opened by the menu key and
 * where each item leads, the About and Usage pages, and the test panel shown when G.gTestText is
 * set. One helper reads the class of the next started activity. Another fetches the latest popup
 * window from the application's shadow. A third sends the menu key straight to an activity's
 * onKeyDown. The last taps a menu cell by searching the popup's table, row by row, for a matching
 * caption.
 */
package ir.peltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import ir.peltetia.activity.ActivityAbout;
import ir.peltetia.activity.ActivityApplicationList;
import ir.peltetia.activity.ActivityDownloadList;
import ir.peltetia.activity.ActivityMyApps;
import ir.peltetia.activity.ActivityUsage;
import ir.peltetia.component.WidgetHeader;
import ir.peltetia.share.G;
import ir.peltetia.vending.R;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The header, the menu, About and Usage. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class HeaderAndMenuTest extends StoreTestCase {

	/**
	 * Consumes the next started intent. If no activity was started, the call ends in a
	 * NullPointerException.
	 */
	static String startedClass() {
		return nextIntent().getComponent().getClassName();
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void pressMenu(Activity activity) {
		// Calls onKeyDown directly, so only the down handler runs and no up event is sent. Each
		// call toggles the menu.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
	}

	/** Taps the shown menu's item of that caption. */
	static void tapMenuItem(String caption) {
		// Cells are matched by their caption text. A renamed caption fails with the AssertionError
		// below instead of tapping the wrong cell.
		TableLayout table = (TableLayout) popup().getContentView().findViewById(R.id.custom_menu_table);
		for (int row = 0; row < table.getChildCount(); row++) {
			ViewGroup items = (ViewGroup) table.getChildAt(row);
			for (int i = 0; i < items.getChildCount(); i++) {
				TextView text = (TextView) items.getChildAt(i).findViewById(R.id.custom_menu_item_caption);
				if (text.getText().toString().equals(caption)) {
					items.getChildAt(i).performClick();
					return;
				}
			}
		}
		throw new AssertionError("no menu item " + caption);
	}

	@Test
	public void headerButtonsOpenTheirScreens() {
		ActivityApplicationList list = openStore(true);
		find(list, R.id.btn_update).performClick();
		assertEquals(ActivityMyApps.class.getName(), startedClass());

		find(list, R.id.btn_cart).performClick();
		// The cart button reopens the list sorted by price and finishes this one.
		Intent paid = nextIntent();
		assertEquals("price", paid.getStringExtra("sortby"));
		assertTrue(list.isFinishing());

		// The logo opens the default list, with no extras at all.
		find(list, R.id.img_logo).performClick();
		Intent home = nextIntent();
		assertEquals(ActivityApplicationList.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getExtras() == null);

		assertEquals(View.GONE, find(list, R.id.panel_eye).getVisibility());
		find(list, R.id.btn_eye).performClick();
		assertEquals(View.VISIBLE, find(list, R.id.panel_eye).getVisibility());
		// Opening a screen from the eye panel also closes the panel.
		find(list, R.id.btn_download).performClick();
		assertEquals(ActivityDownloadList.class.getName(), startedClass());
		assertEquals(View.GONE, find(list, R.id.panel_eye).getVisibility());
		find(list, R.id.btn_eye).performClick();
		// Tapping the ghost view behind the panel closes it too.
		find(list, R.id.btn_eye_ghost).performClick();
		assertEquals(View.GONE, find(list, R.id.panel_eye).getVisibility());
	}

	@Test
	public void aScreensPollingThreadsAreOneEachAndEndWithIt() {
		ActivityController<ActivityDownloadList> screen = Robolectric.buildActivity(ActivityDownloadList.class).setup();
		// The header's indicator poller and download ticker, and the download manager's own.
		waitFor("three polling threads", () -> pollingThreads().size() == 3);
		WidgetHeader header = (WidgetHeader) find(screen.get(), R.id.widgetHeader1);
		// Two refreshes must not start extra pollers: after idling, there are still three.
		header.refresh();
		header.refresh();
		idle(300);
		assertEquals(3, pollingThreads().size());

		screen.destroy();
		waitFor("the polling threads to end", () -> pollingThreads().isEmpty());
	}

	@Test
	public void theUpdateIndicatorShowsWhileThePackageFetchRuns() {
		ActivityApplicationList list = openStore(true);
		View indicator = find(list, R.id.img_update_indicator);
		// Waits for the fetch that began with the store to end, so that the next VISIBLE can only
		// come from the broadcast's fetch.
		waitFor("the first fetch to end", () -> !G.gFetchedWorking);
		waitFor("the indicator to hide", () -> indicator.getVisibility() == View.INVISIBLE);

		// A slow server keeps the fetch running long enough for the indicator to be seen.
		server.delay = 1500;
		packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "org.example.chess");
		waitFor("the indicator", () -> indicator.getVisibility() == View.VISIBLE);
		waitFor("the fetch to end", () -> indicator.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void theMenuKeyTogglesTheMenuAndItsItemsNavigate() {
		ActivityApplicationList list = openStore(true);
		pressMenu(list);
		assertTrue(popup().isShowing());
		TableLayout table = (TableLayout) popup().getContentView().findViewById(R.id.custom_menu_table);
		// The menu is two rows, and the first row holds four cells.
		assertEquals(2, table.getChildCount());
		assertEquals(4, ((ViewGroup) table.getChildAt(0)).getChildCount());
		// A second menu key press hides the menu.
		pressMenu(list);
		assertFalse(popup().isShowing());

		pressMenu(list);
		tapMenuItem("Exit");
		assertFalse(popup().isShowing());
		// Exit closes the menu and only shows a toast.
		assertEquals("Not available yet!", ShadowToast.getTextOfLatestToast());

		pressMenu(list);
		tapMenuItem("Weblog");
		Intent weblog = nextIntent();
		assertEquals(Intent.ACTION_VIEW, weblog.getAction());
		assertEquals("http://www.vendor.example/blog", weblog.getDataString());

		pressMenu(list);
		tapMenuItem("Search");
		Intent search = nextIntent();
		// Search from the menu opens a list with must_search set.
		assertTrue(search.getBooleanExtra("must_search", false));
	}

	@Test
	public void aboutAndUsageShowTheirBundledPages() throws Exception {
		ActivityApplicationList list = openStore(true);
		pressMenu(list);
		tapMenuItem("About");
		ActivityAbout about = startNext(ActivityAbout.class);
		assertEquals("file:///android_asset/html/about.html",
				shadowOf((WebView) find(about, R.id.web_view)).getLastLoadedUrl());

		pressMenu(about);
		tapMenuItem("Usage");
		ActivityUsage usage = startNext(ActivityUsage.class);
		assertEquals("file:///android_asset/html/usage.html",
				shadowOf((WebView) find(usage, R.id.web_view)).getLastLoadedUrl());
		// Also reads the asset itself, so the page must really be bundled, not only named in the
		// URL.
		InputStream page = usage.getAssets().open("html/usage.html");
		assertTrue(new String(page.readAllBytes(), "UTF-8").contains("Usage"));
	}

	@Test
	public void theTestPanelShowsWhenATestTextIsSet() {
		ActivityApplicationList list = openStore(true);
		G.gTestText = "Does the list show?";
		try {
			// The list shows the panel from G.gTestText, so the value is set before the start.
			// Idling 60 ms lets the panel's popup window appear.
			start(new Intent(list, ActivityApplicationList.class));
			ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.MILLISECONDS);
			View panel = popup().getContentView();
			assertEquals("Does the list show?", ((TextView) panel.findViewById(R.id.test_txt_message)).getText());
			assertEquals(View.GONE, panel.findViewById(R.id.lay_test).getVisibility());
			panel.findViewById(R.id.btn_opentest).performClick();
			assertEquals(View.VISIBLE, panel.findViewById(R.id.lay_test).getVisibility());
			panel.findViewById(R.id.btn_fail).performClick();
			assertEquals("Fail Submitted!", ((TextView) panel.findViewById(R.id.test_txt_message)).getText());
		} finally {
			// G is static, so the text is cleared in finally. Otherwise it would leak into later
			// tests even when an assertion fails.
			G.gTestText = null;
		}
	}
}
