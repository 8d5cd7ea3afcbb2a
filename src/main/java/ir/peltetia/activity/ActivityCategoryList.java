/*
 * Shows the child categories of the category whose id arrives as "parent_cid". onCreate wires the
 * list, shows the spinner and starts the fetch. onTaskFinished parses the JSON answer into the
 * adapter's array and also fills the shared G maps of category names and parents. Tapping an item
 * opens ActivityApplicationList filtered to that category, except for the ids held in
 * G.gAppCategory and G.gGameCategory.
 */
package ir.peltetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvavel.module.task.CustomTask;

import ir.peltetia.component.AdapterCategory;
import ir.peltetia.component.WidgetHeader;
import ir.peltetia.component.WidgetLoading;
import ir.peltetia.core.manager.PeltetiaMenu;
import ir.peltetia.core.structure.StructureCategory;
import ir.peltetia.share.G;
import ir.peltetia.share.GeneralHelper;
import ir.peltetia.task.TaskCategoryList;
import ir.peltetia.vending.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Category List
 */
public class ActivityCategoryList extends Activity implements
		CustomTask.Listener {

	private ListView mList;
	/**
	 * Shared with mAdapter; onTaskFinished appends to it and then calls notifyDataSetChanged.
	 */
	private ArrayList<StructureCategory> mArray = new ArrayList<StructureCategory>();
	private AdapterCategory mAdapter;
	private String mParentCid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_category_list);
		G.gCurrentActivity = this;

		// Menu Provider
		mMenu = new PeltetiaMenu(this);

		// Initialize
		mList = (ListView) findViewById(R.id.ui_category_list);

		mAdapter = new AdapterCategory(this, R.layout.adapter_category, mArray);
		mList.setAdapter(mAdapter);
		// clickListener is a field initialiser, so it already exists before onCreate runs.
		mList.setOnItemClickListener(clickListener);
		((WidgetLoading) findViewById(R.id.com_loading))
				.setVisibility(View.VISIBLE);

		// Set Header
		G.gCurrentHeader = (WidgetHeader) findViewById(R.id.widgetHeader1);

		// Data
		mParentCid = getIntent().getExtras().getString("parent_cid");
		// Get the list
		getList();
	}


	// ---------------------------------------------------
	// Menu
	// ---------------------------------------------------
	PeltetiaMenu mMenu = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mMenu.doMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ---------------------------------------------------
	// List on Click
	// ---------------------------------------------------
	AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			StructureCategory item = (StructureCategory) parent
					.getItemAtPosition(position);
			// Items whose cid equals G.gAppCategory or G.gGameCategory open nothing; any other
			// item opens the application list.
			if (!(item.cid.equalsIgnoreCase(G.gAppCategory) || item.cid
					.equalsIgnoreCase(G.gGameCategory))) {
				Intent intent = new Intent(ActivityCategoryList.this,
						ActivityApplicationList.class);
				// These extras use the keys that ActivityApplicationList reads in onCreate; page
				// "0" starts from the first page.
				intent.putExtra("sortby", "top");
				intent.putExtra("cid", item.cid);
				intent.putExtra("keyword", "");
				intent.putExtra("limit", G.QUERY_LIMIT);
				intent.putExtra("page", "0");
				intent.putExtra("sorttype", "desc");
				startActivity(intent);
			}
		}
	};

	// ---------------------------------------------------
	// Task
	// ---------------------------------------------------

	/**
	 * This function will fetch the category list from web server
	 */
	public void getList() {

		TaskCategoryList task = new TaskCategoryList();
		task.getArguments().parent_cid = mParentCid;
		task.pListener = this;
		// This screen runs only one task, so the message id is never checked.
		task.pMessageId = 0;
		task.execute();

	}

	/**
	 * when this AsyncTask done, will parse the json data into some custom
	 * elements to show them
	 */
	@Override
	public void onTaskFinished(CustomTask sender, int messageId) {
		TaskCategoryList task = (TaskCategoryList) sender;
		String json = task.getResult();
		// On a rejected result the method returns before hiding the spinner, so the spinner stays
		// visible and the list stays empty.
		if (GeneralHelper.checkForNull(json))
			return;
		// Stop the loading
		((WidgetLoading) findViewById(R.id.com_loading))
				.setVisibility(View.GONE);
		// ------------------------------------------------
		// Building the List of categories

		try {
			// Expects a JSON array of objects, each with contents, cid, name and a parents array.
			JSONArray json_array = new JSONArray(json);
			for (int i = 0; i < json_array.length(); i++) {
				JSONObject item = (JSONObject) json_array.get(i);
				String contents = item.getString("contents");
				String cid = item.getString("cid");
				String name = item.getString("name");

				// Records each category's name by cid in the shared map; a repeated cid overwrites
				// the earlier entry.
				G.gCategoryMap.put(cid, name);

				JSONArray _Parent = item.getJSONArray("parents");

				// A category without parents is recorded with parent "0"; otherwise only the first
				// parent is kept.
				String _ParentCid = "0";

				if (_Parent.length() > 0)
					_ParentCid = _Parent.getString(0);

				G.gCategoryParent.put(cid, _ParentCid);

				if(contents.equalsIgnoreCase(""))
					contents = "Nothing...";
				
				StructureCategory cat = new StructureCategory(name, GeneralHelper.cleanText(contents), cid);
				if (cat != null) {
					mArray.add(cat);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Also runs after a parse error, so items read before the bad entry are still shown.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onTaskUpdate(CustomTask sender, int messageId) {

	}

}
