/*
 * Builds a popup menu of eight entries for one activity and turns each selection into an activity
 * launch, a web view intent or a toast. The constructor sets the CustomMenu layout resource ids
 * and grid widths, loads the items, then schedules a test panel when G.gTestText is non-null. The
 * class is its own selection listener, so CustomMenu reports picks to MenuItemSelectedEvent, which
 * matches on the item id. doMenu toggles the menu between shown and hidden.
 */
package ir.peltetia.core.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.peltetia.activity.ActivityAbout;
import ir.peltetia.activity.ActivityApplicationList;
import ir.peltetia.activity.ActivityDownloadList;
import ir.peltetia.activity.ActivityMyApps;
import ir.peltetia.activity.ActivityUsage;
import ir.peltetia.component.CustomMenu;
import ir.peltetia.component.CustomMenuItem;
import ir.peltetia.share.G;
import ir.peltetia.vending.R;

import java.util.ArrayList;

public class PeltetiaMenu implements CustomMenu.OnMenuItemSelectedListener{

	private CustomMenu m_menu;
	private Activity mActivity = null;
	/**
	 * Item ids: loadMenuItems gives each one to a single item and MenuItemSelectedEvent compares
	 * against them, so the values must stay distinct.
	 */
	public static final int HOME = 1;
	public static final int SEARCH = 2;
	public static final int MYAPPS = 3;
	public static final int EXIT = 4;
	public static final int USAGE = 5;
	public static final int ABOUT = 6;
	public static final int WEBLOG = 7;
	public static final int DOWNLOAD = 8;

	public PeltetiaMenu(Activity activity)
	{
		mActivity = activity;
		m_menu = new CustomMenu(activity, this);
		// The layout and view ids are set before any items are loaded or the menu is shown.
		m_menu.pRootId = R.id.root;
		m_menu.pLayoutId = R.layout.custom_menu;
		m_menu.pTableId = R.id.custom_menu_table;
		m_menu.pItemId = R.layout.custom_menu_item;
		m_menu.pItemCaptionId = R.id.custom_menu_item_caption;
		m_menu.pItemIconId = R.id.custom_menu_item_icon;
		m_menu.setHideOnSelect(true);
		// With eight items this gives two rows in portrait and one row in landscape.
		m_menu.setItemsPerLineInPortraitOrientation(4);
		m_menu.setItemsPerLineInLandscapeOrientation(8);

		loadMenuItems();
		testPanel(activity);
	}

	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selection) {

		// The id is the one given in loadMenuItems; an id that matches no constant does nothing.
		int index = selection.getId();
		if (index == HOME)
		{
			Intent startIntent = new Intent(mActivity, ActivityApplicationList.class);
			mActivity.startActivity(startIntent);
		}
		else if (index == SEARCH)
		{
			// Opens the same list activity as Home, adding the must_search extra set to true.
			Intent startIntent = new Intent(mActivity, ActivityApplicationList.class);
			startIntent.putExtra("must_search", true);
			mActivity.startActivity(startIntent);
		}
		else if (index == MYAPPS)
		{
			Intent startIntent = new Intent(mActivity, ActivityMyApps.class);
			mActivity.startActivity(startIntent);
		}
		else if (index == EXIT)
		{
			// Exit only shows a toast and leaves the activity running.
			Toast.makeText(mActivity, "Not available yet!", Toast.LENGTH_LONG).show();
		}
		else if (index == USAGE)
		{
			Intent startIntent = new Intent(mActivity, ActivityUsage.class);
			mActivity.startActivity(startIntent);
		}
		else if (index == ABOUT)
		{
			Intent startIntent = new Intent(mActivity, ActivityAbout.class);
			mActivity.startActivity(startIntent);
		}
		else if (index == WEBLOG)
		{
		    // Implicit VIEW intent, so the system picks whichever installed app handles web
		    // addresses.
		    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/blog"));
		    mActivity.startActivity(myIntent);
		}
		else if (index == DOWNLOAD)
		{
			Intent startIntent = new Intent(mActivity, ActivityDownloadList.class);
			mActivity.startActivity(startIntent);
		}
	}

	/**
	 * Does nothing unless G.gTestText is set. The Handler is bound to the calling thread's Looper,
	 * so this must run on a thread that has one. The popup is shown after a 50 ms delay rather
	 * than at once, because showAtLocation needs the root view to be attached to a window.
	 */
	public void testPanel(final Activity activity)
	{
		if (!(G.gTestText == null))
		{
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

					View panel = activity.getLayoutInflater().inflate(R.layout.widget_test, null);
					// The popup does not take focus, so the activity underneath keeps receiving
					// input.
					final PopupWindow popupWindow = new PopupWindow(panel,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT, false);
					final RelativeLayout lay_test = (RelativeLayout)panel.findViewById(R.id.lay_test);
					Button btn_opentest = (Button) panel.findViewById(R.id.btn_opentest);
					Button btn_success = (Button) panel.findViewById(R.id.btn_success);
					Button btn_fail = (Button) panel.findViewById(R.id.btn_fail);
					final TextView txt_message = (TextView)panel.findViewById(R.id.test_txt_message);
					txt_message.setText(G.gTestText);
					
					btn_opentest.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The lay_test section becomes visible only after this button is
							// pressed.
							lay_test.setVisibility(View.VISIBLE);
						}
					});

					btn_success.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Only the message text changes and the panel stays open; the fail
							// button does the same with different text.
							txt_message.setText("Success Submitted!");
						}
					});
					
					btn_fail.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							txt_message.setText("Fail Submitted!");
						}
					});

					popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
					// Replaces the FILL_PARENT width given above with the display's pixel width.
					popupWindow.setWidth(display.getWidth());
					// Anchored to the activity's R.id.root view at the bottom, with no offset.
					popupWindow.showAtLocation((View) activity.findViewById(R.id.root), Gravity.BOTTOM, 0, 0);

				}
			}, 50L); 

		}
	}

	public void doMenu()
	{
		// Each call flips the menu to the opposite state.
		if (m_menu.isShowing())
		{
			m_menu.hide();
		}
		else
		{
			m_menu.show();
		}
	}

	/**
	 * Items are added in id order, 1 to 8. All entries from Exit onward share the menu_more icon.
	 */
	private void loadMenuItems()
	{
		ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();

		CustomMenuItem cmi = new CustomMenuItem();
		cmi.setCaption("Home");
		cmi.setImageResourceId(R.drawable.menu_home);
		cmi.setId(HOME);
		menuItems.add(cmi);

		CustomMenuItem cmi1 = new CustomMenuItem();
		cmi1.setCaption("Search");
		cmi1.setImageResourceId(R.drawable.menu_search);
		cmi1.setId(SEARCH);
		menuItems.add(cmi1);

		CustomMenuItem cmi2 = new CustomMenuItem();
		cmi2.setCaption("MyApps");
		cmi2.setImageResourceId(R.drawable.menu_myapps);
		cmi2.setId(MYAPPS);
		menuItems.add(cmi2);

		CustomMenuItem cmi3 = new CustomMenuItem();
		cmi3.setCaption("Exit");
		cmi3.setImageResourceId(R.drawable.menu_more);
		cmi3.setId(EXIT);
		menuItems.add(cmi3);

		CustomMenuItem cmi4 = new CustomMenuItem();
		cmi4.setCaption("Usage");
		cmi4.setImageResourceId(R.drawable.menu_more);
		cmi4.setId(USAGE);
		menuItems.add(cmi4);

		CustomMenuItem cmi5 = new CustomMenuItem();
		cmi5.setCaption("About");
		cmi5.setImageResourceId(R.drawable.menu_more);
		cmi5.setId(ABOUT);
		menuItems.add(cmi5);

		CustomMenuItem cmi6 = new CustomMenuItem();
		cmi6.setCaption("Weblog");
		cmi6.setImageResourceId(R.drawable.menu_more);
		cmi6.setId(WEBLOG);
		menuItems.add(cmi6);

		CustomMenuItem cmi7 = new CustomMenuItem();
		cmi7.setCaption("Download");
		cmi7.setImageResourceId(R.drawable.menu_more);
		cmi7.setId(DOWNLOAD);
		menuItems.add(cmi7);

		// Items are handed over only while the menu is hidden. Any exception from setMenuItems is
		// swallowed, so the menu can end up without these items.
		if (!m_menu.isShowing())
		{
			try
			{
				m_menu.setMenuItems(menuItems);
			}
			catch (Exception ex)
			{
				// Prevent from crashing
			}
		}
	}


}
