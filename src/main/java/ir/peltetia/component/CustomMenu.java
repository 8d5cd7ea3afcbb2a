/*
 * Builds a new popup on each show. It inflates the menu layout, adds one inflated item view per
 * CustomMenuItem to its table, and starts a row after the per-line count for the current
 * orientation. It then opens the popup at the bottom of the view found by pRootId. A tap hides the
 * popup first when hide-on-select is set, then hands the item to the listener. The p*Id fields
 * must be set before show, and items can only be swapped while no popup shows.
 */
package ir.peltetia.component;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A menu of icon and caption items in rows, shown over the bottom of the activity's root view.
 * The p*Id fields name the layouts and views it is built from.
 */
public class CustomMenu {

	public interface OnMenuItemSelectedListener {
		void MenuItemSelectedEvent(CustomMenuItem selection);
	}

	public int pRootId, pLayoutId, pTableId, pItemId, pItemCaptionId, pItemIconId;

	private final Activity mActivity;
	private final OnMenuItemSelectedListener mListener;
	private ArrayList<CustomMenuItem> mItems = new ArrayList<CustomMenuItem>();
	private PopupWindow mPopupWindow = null;
	private boolean mHideOnSelect = true;
	/**
	 * show takes the item index modulo these counts, so they must be at least 1.
	 */
	private int mItemsPerLinePortrait = 3;
	private int mItemsPerLineLandscape = 6;

	public CustomMenu(Activity activity, OnMenuItemSelectedListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	public void setHideOnSelect(boolean hideOnSelect) {
		mHideOnSelect = hideOnSelect;
	}

	public void setItemsPerLineInPortraitOrientation(int count) {
		mItemsPerLinePortrait = count;
	}

	public void setItemsPerLineInLandscapeOrientation(int count) {
		mItemsPerLineLandscape = count;
	}

	/** The items may not change while the menu shows. */
	public void setMenuItems(ArrayList<CustomMenuItem> items) throws Exception {
		if (isShowing())
			throw new Exception("The menu items may not change while the menu shows.");
		mItems = items;
	}

	public boolean isShowing() {
		return mPopupWindow != null && mPopupWindow.isShowing();
	}

	public void show() {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View layout = inflater.inflate(pLayoutId, null);
		TableLayout table = (TableLayout) layout.findViewById(pTableId);
		boolean landscape = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int perLine = landscape ? mItemsPerLineLandscape : mItemsPerLinePortrait;

		TableRow row = null;
		for (int i = 0; i < mItems.size(); i++) {
			// A new row starts at every multiple of perLine: with 3 per line and 7 items, the rows
			// hold 3, 3 and 1.
			if (i % perLine == 0) {
				row = new TableRow(mActivity);
				table.addView(row);
			}
			final CustomMenuItem item = mItems.get(i);
			View itemView = inflater.inflate(pItemId, row, false);
			((TextView) itemView.findViewById(pItemCaptionId)).setText(item.getCaption());
			((ImageView) itemView.findViewById(pItemIconId)).setImageResource(item.getImageResourceId());
			itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mHideOnSelect)
						hide();
					mListener.MenuItemSelectedEvent(item);
				}
			});
			row.addView(itemView);
		}

		// The false argument makes the popup not focusable, so the activity keeps focus.
		mPopupWindow = new PopupWindow(layout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false);
		mPopupWindow.showAtLocation((View) mActivity.findViewById(pRootId), Gravity.BOTTOM, 0, 0);
	}

	public void hide() {
		if (mPopupWindow != null)
			mPopupWindow.dismiss();
		// mPopupWindow is cleared even when it was already null, so isShowing turns false and
		// setMenuItems works again.
		mPopupWindow = null;
	}
}
