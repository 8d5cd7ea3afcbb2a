/*
 * Drives the app list, search, the bottom toolbar and the category screens, and checks what each
 * screen shows and which screen it opens next. Four static helpers serve the tests. One scrolls
 * the list's scroll view to its end, which makes the list ask for the next page. One reads the
 * search box, which also carries the breadcrumb. One builds an intent for a list with a given
 * order and page size. Most tests start from openStore, follow each launched list with startNext,
 * and use waitFor because rows arrive only after loading.
 */
package ir.peltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import ir.peltetia.activity.ActivityApplicationInfo;
import ir.peltetia.activity.ActivityApplicationList;
import ir.peltetia.activity.ActivityCategoryList;
import ir.peltetia.component.WidgetInfiniteListView;
import ir.peltetia.core.structure.StructureApplication;
import ir.peltetia.vending.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Browsing, search, the toolbar and categories. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BrowseTest extends StoreTestCase {

	/**
	 * Idles briefly first so the content has its height. Scrolling by the first child's full
	 * height then puts the view at its bottom, which is the cue the tests use to fetch another
	 * page.
	 */
	static void scrollToBottom(ActivityApplicationList list) {
		idle(50);
		ScrollView scroll = (ScrollView) find(list, R.id.main_scroll);
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
	}

	/**
	 * The search box doubles as the breadcrumb, for example "Paid > Apps and Games", and it is
	 * empty on a fresh search screen.
	 */
	static String breadcrumb(ActivityApplicationList list) {
		return ((EditText) find(list, R.id.edt_search)).getText().toString();
	}

	/**
	 * Builds an intent for category 0 with no keyword, starting at page 0 and sorted descending.
	 * Only the order (sortby) and the page size (limit) vary, and every extra is passed as a
	 * string.
	 */
	static Intent listIntent(String sortby, String limit) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityApplicationList.class);
		intent.putExtra("sortby", sortby);
		intent.putExtra("cid", "0");
		intent.putExtra("keyword", "");
		intent.putExtra("limit", limit);
		intent.putExtra("page", "0");
		intent.putExtra("sorttype", "desc");
		return intent;
	}

	/**
	 * The catalog yields 3 featured apps and 18 apps in all. The first page holds 15 rows, and one
	 * scroll to the bottom brings the remaining 3, for 18.
	 */
	@Test
	public void theListShowsFeaturedAppsLoadsTheNextPageAtTheBottomAndOpensDetails() {
		ActivityApplicationList list = openStore(true);
		Gallery featured = (Gallery) find(list, R.id.top_list);
		waitFor("the featured apps", () -> featured.getCount() == 3);
		assertEquals(View.VISIBLE, find(list, R.id.lay_feature).getVisibility());
		waitFor("the first page", () -> rows(list).getCount() == 15);
		assertEquals("Mail", titles(list).get(0));

		scrollToBottom(list);
		waitFor("the second page", () -> rows(list).getCount() == 18);

		// In this list, position 3 is Crossword. Clicking it must start the details screen with
		// that app parcelled under "data".
		shadowOf(rows(list)).performItemClick(3);
		Intent details = nextIntent();
		assertEquals(ActivityApplicationInfo.class.getName(), details.getComponent().getClassName());
		assertEquals("Crossword", ((StructureApplication) details.getParcelableExtra("data")).mEnglishTitle);
	}

	@Test
	public void onlyTheAllListLoadsMoreThanThreePages() {
		openStore(true);
		ActivityApplicationList top = start(listIntent("top", "5"));
		waitFor("the first page", () -> rows(top).getCount() == 5);
		// With a page size of 5, pages 2 and 3 bring the list to 10 and then 15 rows.
		for (int pages = 2; pages <= 3; pages++) {
			int count = pages * 5;
			scrollToBottom(top);
			waitFor("page " + pages, () -> rows(top).getCount() == count);
		}
		// A fourth scroll must load nothing: after 300 ms of idling, the top list still holds 15
		// rows.
		scrollToBottom(top);
		idle(300);
		assertEquals(15, rows(top).getCount());

		ActivityApplicationList all = start(listIntent("all", "5"));
		// The all list keeps paging past three pages: 5, 10, 15, then 18. Math.min caps the
		// expected count at 18, because the last page brings only 3.
		for (int pages = 1; pages <= 4; pages++) {
			int count = Math.min(18, pages * 5);
			waitFor("page " + pages, () -> rows(all).getCount() == count);
			scrollToBottom(all);
		}
		assertEquals("All > Apps and Games", breadcrumb(all));
	}

	@Test
	public void searchFocusesTheBoxAndEnterListsTheMatches() {
		ActivityApplicationList list = openStore(true);
		// The eye button opens the panel that holds the search button.
		find(list, R.id.btn_eye).performClick();
		assertEquals(View.VISIBLE, find(list, R.id.panel_eye).getVisibility());
		find(list, R.id.btn_search).performClick();
		ActivityApplicationList search = startNext(ActivityApplicationList.class);
		EditText box = (EditText) find(search, R.id.edt_search);
		// The search screen arrives with its box focused and no breadcrumb.
		assertTrue(box.isFocused());
		assertEquals("", breadcrumb(search));

		box.setText("CHESS");
		// Enter is sent as a down event and then an up event. The assertNull below checks that
		// this pair starts only one search.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		ActivityApplicationList found = startNext(ActivityApplicationList.class);
		assertNull("one search per press", nextIntent());
		waitFor("the matches", () -> rows(found).getCount() > 0);
		assertEquals(Arrays.asList("Chess"), titles(found));
		assertEquals("Search > CHESS", breadcrumb(found));
		// Search results show no featured strip.
		assertEquals(View.GONE, find(found, R.id.lay_feature).getVisibility());

		box = (EditText) find(found, R.id.edt_search);
		box.setText("nothing like this");
		// Here only the up event is sent, and it still opens the next results screen.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		ActivityApplicationList none = startNext(ActivityApplicationList.class);
		waitFor("not found", () -> find(none, R.id.txt_notfound).getVisibility() == View.VISIBLE);
		// A list without rows takes no height.
		((WidgetInfiniteListView) rows(none)).calculateHeight();
		assertEquals(0, rows(none).getLayoutParams().height);
	}

	@Test
	public void anEntryWithoutAUsableSizeShowsZeroAndTheOthersStay() {
		String entry = "{\"nid\":\"%s\",\"version\":\"1.0\",\"price\":\"0\",\"file_size\":\"%s\","
				+ "\"short_description\":\"\",\"icon_image\":\"\",\"english_title\":\"%s\",\"rate\":\"3\"}";
		List<StructureApplication> apps = StructureApplication.buildApplications("[" + String.format(entry, "1", "", "A")
				+ "," + String.format(entry, "2", "unknown", "B") + "," + String.format(entry, "3", "2097152", "C") + "]");
		assertEquals(3, apps.size());
		assertEquals("0KB", apps.get(0).mFileSize);
		assertEquals("0KB", apps.get(1).mFileSize);
		// The expected text uses the same %,.2f pattern with the default locale, so the decimal
		// mark matches the app's output on any machine.
		assertEquals(String.format("%,.2f", 2.0) + "MB", apps.get(2).mFileSize);
	}

	@Test
	public void theToolbarReopensTheListWithItsOrder() {
		ActivityApplicationList list = openStore(true);
		// The default list opens with the top button selected.
		assertTrue(find(list, R.id.btn_toolbar_top).isSelected());
		find(list, R.id.btn_toolbar_paid).performClick();
		// The paid button finishes this list and launches a new one instead of reloading in place.
		assertTrue(list.isFinishing());
		ActivityApplicationList paid = startNext(ActivityApplicationList.class);
		waitFor("the paid apps", () -> rows(paid).getCount() == 2);
		assertEquals(Arrays.asList("File Manager", "Crossword"), titles(paid));
		assertEquals("Paid > Apps and Games", breadcrumb(paid));
		assertTrue(find(paid, R.id.btn_toolbar_paid).isSelected());
		assertFalse(find(paid, R.id.btn_toolbar_top).isSelected());

		// The row shows the price in Toman: the catalog's 25000 becomes 2500.
		View row = rows(paid).getAdapter().getView(0, null, rows(paid));
		assertEquals("2500 Toman", ((TextView) row.findViewById(R.id.txt_price)).getText().toString());

		// The games button opens the category screen with parent_cid 28, not another app list.
		find(paid, R.id.btn_toolbar_games).performClick();
		Intent games = nextIntent();
		assertEquals(ActivityCategoryList.class.getName(), games.getComponent().getClassName());
		assertEquals("28", games.getStringExtra("parent_cid"));
	}

	@Test
	public void categoriesListTheirChildrenAndOpenASubcategorysList() {
		ActivityApplicationList list = openStore(true);
		find(list, R.id.btn_category).performClick();
		ActivityCategoryList categories = startNext(ActivityCategoryList.class);
		ListView rows = (ListView) find(categories, R.id.ui_category_list);
		waitFor("the categories", () -> rows.getCount() == 6);
		// The loading view is hidden once all 6 category rows are in.
		assertEquals(View.GONE, find(categories, R.id.com_loading).getVisibility());

		// The top rows are drawn apart, without samples, and open nothing.
		View apps = rows.getAdapter().getView(0, null, rows);
		TextView name = (TextView) apps.findViewById(R.id.category_name);
		assertEquals("Apps", name.getText().toString());
		assertEquals(Color.parseColor("#008800"), name.getCurrentTextColor());
		assertEquals("", ((TextView) apps.findViewById(R.id.category_samples)).getText().toString());
		shadowOf(rows).performItemClick(0);
		assertNull(nextIntent());

		// Row 4 is a subcategory. Unlike the top rows, its name is right-aligned and its samples
		// line lists three app titles.
		View puzzle = rows.getAdapter().getView(4, null, rows);
		// Only the RIGHT bits of the gravity are compared, since other flags can be set on the
		// same view.
		assertEquals(Gravity.RIGHT, ((TextView) puzzle.findViewById(R.id.category_name)).getGravity() & Gravity.RIGHT);
		assertEquals("Sudoku, Crossword, Blocks",
				((TextView) puzzle.findViewById(R.id.category_samples)).getText().toString());
		shadowOf(rows).performItemClick(4);
		ActivityApplicationList puzzles = startNext(ActivityApplicationList.class);
		waitFor("the puzzles", () -> rows(puzzles).getCount() == 4);
		// The breadcrumb names the order, then the parent category, then the category.
		assertEquals("Most Visited > Games > Puzzle", breadcrumb(puzzles));
		assertEquals(View.GONE, find(puzzles, R.id.lay_feature).getVisibility());
		// Inside a category the rate button stands for all and paid.
		assertEquals(View.GONE, find(puzzles, R.id.btn_toolbar_paid).getVisibility());
		assertEquals(View.VISIBLE, find(puzzles, R.id.btn_toolbar_rate).getVisibility());

		// Switching the order inside a category keeps the category: the new list still holds the
		// same 4 puzzles, now under New.
		find(puzzles, R.id.btn_toolbar_new).performClick();
		ActivityApplicationList newest = startNext(ActivityApplicationList.class);
		waitFor("the newest puzzles", () -> rows(newest).getCount() == 4);
		assertEquals("New > Games > Puzzle", breadcrumb(newest));
		assertTrue(find(newest, R.id.btn_toolbar_new).isSelected());
	}
}
