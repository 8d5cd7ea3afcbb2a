/*
 * Builds a toolbar of category and sort buttons above a search field whose text also serves as a
 * breadcrumb. Callers set the public cid, keyword and sortby fields and then call refresh. refresh
 * derives from them which button is marked, which buttons are shown, and the breadcrumb text.
 * Toolbar clicks and the Enter key start ActivityApplicationList or ActivityCategoryList with
 * query extras; a toolbar click also finishes the host when it is the same activity, then calls
 * refresh. The static mMustSearch is shared by every instance and makes refresh leave the field
 * empty.
 */
package ir.peltetia.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ir.peltetia.activity.ActivityApplicationList;
import ir.peltetia.activity.ActivityCategoryList;
import ir.peltetia.share.G;
import ir.peltetia.vending.R;

public class WidgetSearch extends RelativeLayout {

	Context mContext;
	
	private class UI {
		Button btn_apps	 	= null;
		Button btn_paid		= null;
		Button btn_all 		= null; 
		Button btn_games	= null;
		Button btn_new 		= null;
		Button btn_top 		= null;
		Button btn_rate 	= null;
		EditText search 		= null;
		Button btn_focus 		= null;
	}
	private UI ui = new UI();
	
	/**
	 * Static, so one setting applies to every WidgetSearch; when true, refresh empties the field
	 * instead of writing the breadcrumb.
	 */
	public static boolean mMustSearch		= false;
	
	/**
	 * Marks the clicked button at once. The refresh after each launch then clears all marks and
	 * marks again from cid, keyword and sortby, which a click does not change.
	 */
	private OnClickListener clickListener = new OnClickListener(){
		public void onClick(View v) {
			Button button = (Button)v;
			v.setSelected(true);
			// Paid always lists across every category (cid "0"), sorted by price in descending
			// order.
			if(button==ui.btn_paid){
				Intent intent 		= new Intent(mContext, ActivityApplicationList.class);
				intent.putExtra("sortby", "price");
				intent.putExtra("cid", "0");
				intent.putExtra("keyword", "");
				intent.putExtra("limit", G.QUERY_LIMIT);
				intent.putExtra("page", "0");
				intent.putExtra("sorttype", "desc");
				mContext.startActivity(intent);
				if(mContext.getClass()==ActivityApplicationList.class)((Activity)mContext).finish();
				refresh();
			}
			else if(button==ui.btn_all){
				Intent intent 		= new Intent(mContext, ActivityCategoryList.class);
				intent.putExtra("parent_cid", "0");
				mContext.startActivity(intent);
				if(mContext.getClass()==ActivityCategoryList.class)((Activity)mContext).finish();
				refresh();
			}
			else if(button==ui.btn_apps){
				Intent intent 		= new Intent(mContext, ActivityCategoryList.class);
				intent.putExtra("parent_cid", G.gAppCategory);
				mContext.startActivity(intent);
				if(mContext.getClass()==ActivityCategoryList.class)((Activity)mContext).finish();
				refresh();
			}
			else if(button==ui.btn_games){
				Intent intent 		= new Intent(mContext, ActivityCategoryList.class);
				intent.putExtra("parent_cid", G.gGameCategory);
				mContext.startActivity(intent);
				if(mContext.getClass()==ActivityCategoryList.class)((Activity)mContext).finish();
				refresh();
			}
			else if(button==ui.btn_new){
				Intent intent 		= new Intent(mContext, ActivityApplicationList.class);
				intent.putExtra("sortby", "time");
				intent.putExtra("cid", cid);
				intent.putExtra("keyword", "");
				intent.putExtra("limit", G.QUERY_LIMIT);
				intent.putExtra("page", "0");
				intent.putExtra("sorttype", "desc");
				mContext.startActivity(intent);
				if(mContext.getClass()==ActivityApplicationList.class)((Activity)mContext).finish();
				refresh();
			}
			else if(button==ui.btn_top){
				Intent intent 		= new Intent(mContext, ActivityApplicationList.class);
				intent.putExtra("sortby", "top");	
				intent.putExtra("cid", cid);
				intent.putExtra("keyword", "");
				intent.putExtra("limit", G.QUERY_LIMIT);
				intent.putExtra("page", "0");
				intent.putExtra("sorttype", "desc");
				mContext.startActivity(intent);
				if(mContext.getClass()==ActivityApplicationList.class)((Activity)mContext).finish();
				refresh();
			}
			else if(button==ui.btn_rate){
				Intent intent 		= new Intent(mContext, ActivityApplicationList.class);
				intent.putExtra("sortby", "all");
				intent.putExtra("cid", cid);
				intent.putExtra("keyword", "");
				intent.putExtra("limit", G.QUERY_LIMIT);
				intent.putExtra("page", "0");
				intent.putExtra("sorttype", "desc");
				mContext.startActivity(intent);
				if(mContext.getClass()==ActivityApplicationList.class)((Activity)mContext).finish();
				refresh();
			}
		}
	};
	
	public WidgetSearch(Context context) {
		super(context);
		init(context);
	}

	public WidgetSearch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WidgetSearch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Looks up and wires the buttons, then calls refresh. Field initializers have already run, so
	 * cid, keyword and sortby are empty here and refresh leaves the breadcrumb empty.
	 */
	private void init(Context context) {
		mContext = context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_search, this);

		ui.btn_apps 	= (Button) findViewById(R.id.btn_toolbar_apps);
		ui.btn_games 	= (Button) findViewById(R.id.btn_toolbar_games);
		ui.btn_paid 	= (Button) findViewById(R.id.btn_toolbar_paid);		
		ui.btn_all 		= (Button) findViewById(R.id.btn_toolbar_all);		
		ui.btn_new 		= (Button) findViewById(R.id.btn_toolbar_new);		
		ui.btn_top 		= (Button) findViewById(R.id.btn_toolbar_top);		
		ui.btn_rate 	= (Button) findViewById(R.id.btn_toolbar_rate);		
		ui.btn_focus 	= (Button) findViewById(R.id.btn_tmp_focus);		
		ui.search 		= (EditText) findViewById(R.id.edt_search);	
				
		ui.btn_apps 	.setOnClickListener(clickListener);
		ui.btn_games 	.setOnClickListener(clickListener);
		ui.btn_paid 	.setOnClickListener(clickListener);		
		ui.btn_all 		.setOnClickListener(clickListener);		
		ui.btn_new 		.setOnClickListener(clickListener);		
		ui.btn_top 		.setOnClickListener(clickListener);		
		ui.btn_rate 	.setOnClickListener(clickListener);
		
		refresh();

		// The hidden focus button takes focus first. If the field got focus instead, the focus
		// listener below would clear the breadcrumb as soon as the widget appears.
		ui.btn_focus.requestFocus();
		ui.search.setFocusable(true);  
		ui.search.setFocusableInTouchMode(true);
		ui.search.setSelectAllOnFocus(true);
		ui.search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Any gain of focus empties the field, whether it held a breadcrumb or an earlier
				// query.
				if(hasFocus)ui.search.setText("");
			}
		});
		
        ui.search.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Acts only on key release, so one Enter press starts one search; the down event
                // returns false and keeps default handling. The search covers every category,
                // newest first.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction()==KeyEvent.ACTION_UP) {
                	handled = true;
                	Intent intent 		= new Intent(mContext, ActivityApplicationList.class);
    				intent.putExtra("sortby", "time");
    				intent.putExtra("cid", "0");
    				intent.putExtra("keyword", ui.search.getText().toString());
    				intent.putExtra("limit", G.QUERY_LIMIT);
    				intent.putExtra("page", "0");
    				intent.putExtra("sorttype", "desc");
    				mContext.startActivity(intent);
                }
                return handled;
            }
        });
	}
	
	/**
	 * Read by refresh and by the new, top and rate clicks. Set them before calling refresh, since
	 * nothing else recomputes the toolbar from them.
	 */
	public String cid	= "";
	public String keyword	= "";
	public String sortby	= "";
	
	/**
	 * Starts from the default look (all marks off, all and paid shown, rate hidden) so nothing
	 * carries over from an earlier call. For example, cid = G.gGameCategory, sortby "time" and
	 * keyword "" hide all and paid, show rate, mark games and new, and write New, G.gSeperator,
	 * Games. A non-empty keyword overrides the sort and marks new.
	 */
	public void refresh(){
		//	reset all state
		ui.btn_all.setSelected		(false);
		ui.btn_paid.setSelected		(false);
		ui.btn_apps.setSelected		(false);
		ui.btn_games.setSelected	(false);
		ui.btn_new.setSelected		(false);
		ui.btn_top.setSelected		(false);
		ui.btn_rate.setSelected		(false);
		
		ui.btn_all.setVisibility	(View.VISIBLE);
		ui.btn_paid.setVisibility	(View.VISIBLE);
		ui.btn_rate.setVisibility	(View.GONE);

		String str_category 	= "";
		String str_breadcrump 	= ""; 	

		//  search on all
		if(cid.equalsIgnoreCase("0") || cid.equalsIgnoreCase("")){
		}
		//  search on category
		else {
			visibleThreeState();
		}

		//  mark on state button
		if(cid.equalsIgnoreCase("0") || cid.equalsIgnoreCase("")){
			str_category	= "Apps and Games";
		}
		else {
			if(cid.equalsIgnoreCase(G.gGameCategory)){
				ui.btn_games.setSelected(true);
				str_category = "Games";
			}
			else if(cid.equalsIgnoreCase(G.gAppCategory)){
				ui.btn_apps.setSelected(true);
				str_category = "Apps";
			}
			else{
				// Other categories take their name from G.gCategoryMap, prefixed by their parent.
				// A parent equal to G.gGameCategory gives Games, any other non-null parent gives
				// Apps, and no parent gives the bare name.
				String categoryParentId = G.gCategoryParent.get(cid);
				String categoryParentStr = "";
				if(categoryParentId!=null){
					if(categoryParentId.equalsIgnoreCase(G.gGameCategory))categoryParentStr = "Games " + G.gSeperator + " ";
					else categoryParentStr = "Apps " + G.gSeperator + " ";
				}
				str_category = categoryParentStr + G.gCategoryMap.get(cid);
			}
		}
		
		
		if(keyword.length()>0){
			str_breadcrump = "Search " + G.gSeperator + " " + keyword;
			ui.btn_new.setSelected(true);
		}
		else {
			// These are separate ifs on distinct values, so at most one matches. An unmatched
			// sortby leaves the breadcrumb empty and no sort button marked.
			if(sortby.equalsIgnoreCase("time")){
				ui.btn_new.setSelected(true);
				str_breadcrump = "New " + G.gSeperator + " " + str_category;	
			}
			if(sortby.equalsIgnoreCase("all")){
				ui.btn_rate.setSelected(true);
				str_breadcrump = "All " + G.gSeperator + " " + str_category;	
			}
			if(sortby.equalsIgnoreCase("price")){
				ui.btn_paid.setSelected(true);
				str_breadcrump = "Paid " + G.gSeperator + " " + str_category;	
			}
			// The selection_app, selection_game and selection_all sorts also show as Most Visited.
			if(sortby.equalsIgnoreCase("top")  || sortby.equalsIgnoreCase("selection_app") || sortby.equalsIgnoreCase("selection_game") || sortby.equalsIgnoreCase("selection_all") ){
				ui.btn_top.setSelected(true);
				str_breadcrump = "Most Visited " + G.gSeperator + " " + str_category;	
			}
		}
		if(mMustSearch==false)ui.search.setText(str_breadcrump);
		else ui.search.setText("");
	}

	/**
	 * Inside a category, the price and all buttons give way to rate; refresh restores the default
	 * before this runs.
	 */
	private void visibleThreeState() {
		ui.btn_all.setVisibility	(View.GONE);
		ui.btn_paid.setVisibility	(View.GONE);
		ui.btn_rate.setVisibility	(View.VISIBLE);
	}

	/**
	 * Focusing the field fires its focus listener, which clears the text for a new query.
	 */
	public void openSearch() {
		ui.search.requestFocus();
	}
}
