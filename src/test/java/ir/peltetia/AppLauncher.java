/*
 * Runs the app from its start-up screen into the app list and prints what that list shows, for a
 * person to read rather than to assert on. It waits until both the featured strip and the main
 * list hold items. It then writes the search box's text, each featured app's English title, and
 * one aligned line per app row with its title, size and price.
 */
package ir.peltetia;

import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import ir.peltetia.activity.ActivityApplicationList;
import ir.peltetia.activity.ActivityStartup;
import ir.peltetia.core.structure.StructureApplication;
import ir.peltetia.vending.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The start: mvn test -Dtest=AppLauncher. Launches ActivityStartup with G against the store's
 * stand-in, follows it into the app list and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppLauncher extends StoreTestCase {

	@Test
	public void start() {
		Robolectric.buildActivity(ActivityStartup.class).setup();
		ActivityApplicationList list = startNext(ActivityApplicationList.class);
		ListView rows = (ListView) list.findViewById(R.id.main_listview);
		Gallery featured = (Gallery) list.findViewById(R.id.top_list);
		// Both lists must hold items before anything is read, or the printout would have empty
		// Featured and Apps sections.
		waitFor("the first page", () -> rows.getCount() > 0 && featured.getCount() > 0);

		TextView breadcrumb = (TextView) list.findViewById(R.id.edt_search);
		System.out.println("== " + breadcrumb.getText());
		System.out.println("Featured:");
		for (int i = 0; i < featured.getCount(); i++)
			System.out.println("  " + ((StructureApplication) featured.getItemAtPosition(i)).mEnglishTitle);
		System.out.println("Apps:");
		for (int i = 0; i < rows.getCount(); i++) {
			// Each row is built afresh through the adapter with no recycled view, so rows that
			// were never laid out on screen are printed too.
			View row = rows.getAdapter().getView(i, null, rows);
			// %-16s pads the title to 16 columns on the left side, and %9s right-aligns the size
			// in 9 columns, so the three fields line up.
			System.out.println(String.format("  %-16s %9s  %s", text(row, R.id.txt_title), text(row, R.id.txt_size),
					text(row, R.id.txt_price)));
		}
	}

	/**
	 * The id must name a TextView inside the row: a missing id ends in a NullPointerException, and
	 * a non-text view in a ClassCastException.
	 */
	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
