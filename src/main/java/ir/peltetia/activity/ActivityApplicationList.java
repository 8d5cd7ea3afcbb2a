/*
 * Shows a paged application list under a strip of featured applications. onCreate copies the
 * launching intent's filter into mOrder and requests the featured list. That answer starts the
 * first page request, and later pages are requested when the scroll view reaches the bottom. Both
 * tasks report through onTaskFinished, which dispatches on the message id, and results are
 * appended to the arrays the adapters display.
 */
package ir.peltetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvavel.module.debug.DebugMessage;
import com.selvavel.module.helper.HelperUI;
import com.selvavel.module.task.CustomTask;

import ir.peltetia.component.AdapterApplication;
import ir.peltetia.component.AdapterFeatured;
import ir.peltetia.component.WidgetHeader;
import ir.peltetia.component.WidgetInfiniteListView;
import ir.peltetia.component.WidgetInfiniteScrollView;
import ir.peltetia.component.WidgetLoading;
import ir.peltetia.component.WidgetSearch;
import ir.peltetia.core.manager.PeltetiaMenu;
import ir.peltetia.core.manager.PackageReceiver;
import ir.peltetia.core.structure.StructureApplication;
import ir.peltetia.share.G;
import ir.peltetia.share.GeneralHelper;
import ir.peltetia.task.TaskAdvertList;
import ir.peltetia.task.TaskApplicationList;
import ir.peltetia.vending.R;

import java.util.ArrayList;

/**
 * Application List
 */
public class ActivityApplicationList extends Activity implements
		CustomTask.Listener, WidgetInfiniteScrollView.Listener {

	/**
	 * Message ids given to the tasks so onTaskFinished can tell which request finished.
	 */
	private static final int LISTENER_ONE_PAGE_DATA = 1;
	private static final int LISTENER_ADVERT_DATA = 2;
	private static final int LISTENER_UPDATE_LIST = 3;

	private final ActivityApplicationList mThis = this;
	private PeltetiaMenu mMenu = null;
	private UI mUI = null;

	// Variables
	// ---------------------
	private AdapterApplication mItemAdapter;
	private AdapterFeatured mAdvertAdapter;
	private final Order mOrder = new Order();

	// Data
	private boolean mIsFetchedBefore;

	/**
	 * Shared with the adapters built in UI.format; adding here and then calling
	 * notifyDataSetChanged updates the lists.
	 */
	private final ArrayList<StructureApplication> mItemArray = new ArrayList<StructureApplication>();

	private final ArrayList<StructureApplication> mAdvertArray = new ArrayList<StructureApplication>();

	/**
	 * True from the moment a page request is prepared until its result is handled; onBottomReached
	 * fetches nothing while it is set.
	 */
	private boolean mLoading;

	// Application List on Start
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_application_list);
		G.gCurrentActivity = this;

		DebugMessage.info("A0");
		mMenu = new PeltetiaMenu(this);
		// HelperUI binds views by field name, so this must follow setContentView; format also
		// builds the adapters.
		mUI = new UI(this);

		// ---------------------------------
		// Start Service
		DebugMessage.info("A1");
		Intent intent = new Intent(this, PackageReceiver.class);
		startService(intent);
		// ---------------------------------

		DebugMessage.info("A2");
		// Data passing from prior class
		Bundle extras = getIntent().getExtras();
		DebugMessage.info("A3");
		if (extras != null) {
			DebugMessage.info("A4");
			// A search launch opens the search box, keeps the Order defaults and later skips the
			// list fetch.
			if (extras.containsKey("must_search")) {
				WidgetSearch.mMustSearch = true;
				mUI.com_search.openSearch();
			} else {
				WidgetSearch.mMustSearch = false;
				if (extras.containsKey("sortby")) {
					mOrder.mSortby = extras.getString("sortby");
				}

				if (extras.containsKey("cid")) {
					mOrder.mCid = extras.getString("cid");
				}

				if (extras.containsKey("keyword")) {
					mOrder.mKeyword = extras.getString("keyword");
				}

				if (extras.containsKey("limit")) {
					mOrder.mLimit = extras.getString("limit");
				}

				if (extras.containsKey("page")) {
					mOrder.mPage = extras.getString("page");
				}

				if (extras.containsKey("sorttype")) {
					mOrder.mSortType = extras.getString("sorttype");
				}
			}
		}
		DebugMessage.info("A5");
		mUI.com_search.sortby = mOrder.mSortby;
		mUI.com_search.cid = mOrder.mCid;
		mUI.com_search.keyword = mOrder.mKeyword;
		mUI.com_search.refresh();

		DebugMessage.info("A6");
		// && binds before ||, so the featured strip is hidden for a real category (cid neither "0"
		// nor empty) or for any keyword. Cid "5" hides it, cid "0" with keyword "abc" hides it,
		// and cid "0" with no keyword shows it.
		if (!mOrder.mCid.equalsIgnoreCase("0")
				&& !mOrder.mCid.equalsIgnoreCase("")
				|| mOrder.mKeyword.length() > 0)
			mUI.lay_feature.setVisibility(View.GONE);
		else
			mUI.lay_feature.setVisibility(View.VISIBLE);

		DebugMessage.info("A7");
		fetchAdvertData();

		DebugMessage.info("A8");
	}

	/**
	 * Fetches the next page of applications. Called after the advert data
	 * has arrived and when the scroll view reaches the bottom.
	 **/
	private void fetchOnePageData() {

		// Set even when the page limit below blocks the request, so once the limit is hit
		// onBottomReached stops asking for more.
		mLoading = true;

		TaskApplicationList task = new TaskApplicationList();
		task.getArguments().sortby = mOrder.mSortby;
		task.getArguments().cid = mOrder.mCid;
		task.getArguments().keyword = mOrder.mKeyword;
		task.getArguments().limit = mOrder.mLimit;
		task.getArguments().page = mOrder.mPage;
		task.getArguments().sorttype = mOrder.mSortType;

		// The task already holds the current page, so the first call sends page 0 and leaves mPage
		// at "1"; a non-numeric page makes parseInt throw.
		mOrder.mPage = String.valueOf(Integer.parseInt(mOrder.mPage) + 1);

		// Only "all" lists may load more than three pages
		boolean _IsAll = mOrder.mSortby.equalsIgnoreCase("all");
		// Compares the already incremented counter, so with G.QUERY_PAGE at N the requested pages
		// run from 0 to N-1 for any sortby other than "all", which has no limit.
		boolean _AllowLoad = _IsAll
				|| Integer.parseInt(mOrder.mPage) <= Integer
						.parseInt(G.QUERY_PAGE);

		if (_AllowLoad) {
			mUI.com_loading.setVisibility(View.VISIBLE);
			task.pListener = this;
			task.pMessageId = LISTENER_ONE_PAGE_DATA;
			task.execute();
		}
	}

	// Fetching advert data
	private void fetchAdvertData() {
		if (!mIsFetchedBefore) {

			TaskAdvertList task = new TaskAdvertList();
			task.getArguments().sortby = "advert";
			task.getArguments().cid = "";
			task.getArguments().keyword = "";
			task.getArguments().limit = G.QUERY_TOPLIMIT;
			task.getArguments().page = "0";
			task.getArguments().sorttype = "desc";

			task.pListener = this;
			task.pMessageId = LISTENER_ADVERT_DATA;
			task.execute();
		}
	}

	// Event
	// =======================================

	private void onReceiveOnePageData(CustomTask sender, int messageId) {

		// The spinner is hidden for every answer, including ones that GeneralHelper.checkForNull
		// rejects.
		mUI.com_loading.setVisibility(View.GONE);
		TaskApplicationList task = (TaskApplicationList) sender;

		String json = task.getResult();

		if (!GeneralHelper.checkForNull(json)) {
			if (json != null) {

				// A bare empty JSON string ends the list: removing the scroll listener stops
				// bottom events. mPage is already one ahead, so "1" means the first page itself
				// came back empty, and the not-found text is shown.
				if (json.equalsIgnoreCase("\"\"")) {
					mUI.main_scroll.setListener(null);
					if (mOrder.mPage.equalsIgnoreCase("1"))
						mUI.txt_notfound.setVisibility(View.VISIBLE);
				} else {
					ArrayList<StructureApplication> apps = StructureApplication
							.buildApplications(json);

					if (apps != null) {
						mItemArray.addAll(apps);
						mItemAdapter.notifyDataSetChanged();
						mUI.main_listview.calculateHeight();
					}
				}
			} else {
				if (mOrder.mPage.equalsIgnoreCase("1"))
					mUI.txt_notfound.setVisibility(View.VISIBLE);
			}
		}

		mLoading = false;

		mUI.lay_feature.getVisibility();
	}

	private void onReceiveAdvertData(CustomTask sender, int messageId) {

		TaskAdvertList task = (TaskAdvertList) sender;

		String json = task.getResult();

		// A result is used unless checkForNull flags it, it is null, or it is the quoted NULL
		// marker.
		if (!GeneralHelper.checkForNull(json) && json != null
				&& !json.equalsIgnoreCase("\"NULL\"")) {

			ArrayList<StructureApplication> apps = StructureApplication
					.buildApplications(json);
			if (apps != null) {
				mAdvertArray.addAll(apps);
				mAdvertAdapter.notifyDataSetChanged();

			}
		}

		// Reached for every advert answer, so the page list loads even if the featured request
		// failed; a search launch skips the page list.
		mIsFetchedBefore = true;
		mUI.com_loading_advert.setVisibility(View.INVISIBLE);
		if (!WidgetSearch.mMustSearch) {
			mUI.com_loading.setVisibility(View.VISIBLE);
			fetchOnePageData();
		}
	}

	private void onReceiveUpdateList(CustomTask sender, int messageId) {

	}

	@Override
	public void onTaskFinished(CustomTask sender, int messageId) {
		// Dispatches on the message id each task was given; LISTENER_UPDATE_LIST leads to an empty
		// handler.
		if (messageId == LISTENER_ONE_PAGE_DATA)
			onReceiveOnePageData(sender, messageId);
		else if (messageId == LISTENER_ADVERT_DATA)
			onReceiveAdvertData(sender, messageId);
		else if (messageId == LISTENER_UPDATE_LIST)
			onReceiveUpdateList(sender, messageId);
	}

	@Override
	public void onTaskUpdate(CustomTask sender, int messageId) {

	}

	@Override
	public void onEndResult() {
	}

	@Override
	public void onBottomReached(WidgetInfiniteScrollView scrollView) {
		if (!mLoading)
			fetchOnePageData();
	}

	// ---------------------------------------------------
	// Menu
	// ---------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mMenu.doMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		// Refreshes the header and search widgets on every resume, not only at creation.
		mUI.com_header.refresh();
		mUI.com_search.refresh();
		super.onResume();
	}

	/** User Interface */
	private final class UI extends HelperUI {
		public UI(Activity activity) {
			super(activity);
			format();
		}

		/**
		 * Runs from the UI constructor after HelperUI has filled the view fields, so a view that
		 * failed to bind is still null here. mEventItemClick is already set because field
		 * initialisers run before onCreate.
		 */
		public void format() {

			main_listview.calculateHeight();
			main_scroll.setListener(ActivityApplicationList.this);

			mItemAdapter = new AdapterApplication(ActivityApplicationList.this,
					R.layout.adapter_application, mItemArray);
			main_listview.setAdapter(mItemAdapter);

			mAdvertAdapter = new AdapterFeatured(ActivityApplicationList.this,
					R.layout.adapter_featured, mAdvertArray);
			top_list.setAdapter(mAdvertAdapter);

			main_listview.setOnItemClickListener(mEventItemClick);
			top_list.setOnItemClickListener(mEventItemClick);

			com_header.refresh();
			G.gCurrentHeader = com_header;

		}

		public RelativeLayout lay_feature;
		public TextView txt_notfound;

		public Gallery top_list;
		public WidgetInfiniteListView main_listview;
		public WidgetInfiniteScrollView main_scroll;
		public WidgetHeader com_header;
		public WidgetLoading com_loading;
		public WidgetSearch com_search;
		public WidgetLoading com_loading_advert;

	}

	// Engine
	// =======================================

	// Event Item Click
	private AdapterView.OnItemClickListener mEventItemClick = new ClickItem();

	private final class ClickItem implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> appsAv, View view, int pos,
				long id) {
			// The main list and the featured gallery both use this listener; both adapters hold
			// StructureApplication items, so the cast holds for either one.
			StructureApplication app = (StructureApplication) appsAv
					.getItemAtPosition(pos);
			Intent intent = new Intent(mThis, ActivityApplicationInfo.class);
			intent.putExtra("data", app);
			startActivity(intent);
		}
	}

	/** Arguments Structure */
	private final class Order {
		/**
		 * Defaults for keys the intent omits. All are strings because they are copied straight
		 * into task arguments, and mPage must parse as an integer.
		 */
		public String mSortby = "top";
		public String mCid = "0";
		public String mKeyword = "";
		public String mLimit = G.QUERY_LIMIT;
		public String mPage = "0";
		public String mSortType = "desc";
	}
}
