/*
 * Shows a list of apps taken from the shared package list in G, grouped under separator rows, and
 * lets the user act on each row. Each onResume builds a fresh adapter and calls checkFilledData.
 * That method fills the adapter from G.gFetchedPackageList, or, when that list is still null,
 * starts the PackageReceiver service and a thread that polls until the list appears. filldata adds
 * an "Updates" section built from three of the list's collections, stores their total in
 * preferences and refreshes the header. CustomAdapter draws app rows and separator rows from two
 * layouts, and a click on an app row opens its info screen, launches the app or installs its file.
 */
package ir.peltetia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvavel.module.downloadtask.ImageDownloader;
import com.selvavel.module.task.CustomTask;

import ir.peltetia.component.WidgetHeader;
import ir.peltetia.component.WidgetLoading;
import ir.peltetia.core.manager.PeltetiaMenu;
import ir.peltetia.core.manager.PackageReceiver;
import ir.peltetia.share.G;
import ir.peltetia.vending.R;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

public class ActivityMyApps extends Activity implements CustomTask.Listener {

	private UI ui = new UI();
	/**
	 * Static, so it outlives any one activity instance; fetchData replaces it with a new, empty
	 * adapter on every call, and filldata fills whichever adapter it holds at that moment.
	 */
	private static CustomAdapter mAdapter;
	
	/* menu material */
	PeltetiaMenu mMenu = null;
	
	@Override
	public boolean onKeyDown(int keyCode , KeyEvent event){
		// The hardware menu key opens the PeltetiaMenu created in onCreate and is consumed; every
		// other key gets the default handling.
		if( keyCode == KeyEvent.KEYCODE_MENU){
			mMenu.doMenu();
			return true;	
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_myapp);
        
        // Registers this screen and its header in G so other code can reach them; the list is not
        // filled here but in onResume, which runs after onCreate, so the views looked up here are
        // ready by then.
        G.gCurrentActivity = this;
        mMenu = new PeltetiaMenu(this);
        
        ui.list = (ListView) findViewById(R.id.lst_apps);
        ui.list.setOnItemClickListener(clickListener);
				
        ui.header = (WidgetHeader) findViewById(R.id.com_header);
        ui.txt_wait = (TextView) findViewById(R.id.txt_wait);
        
        G.gCurrentHeader = ui.header;
    }
    
	/**
	 * Fetch platform installed apps
	 */
	public void fetchData(){
		/*
		 * Type 0 item is used for apps listing
		 * type 1 item is used as header of categories
		 */
		mAdapter = new CustomAdapter();
		// Each call starts from an empty adapter, so filldata's isEmpty check passes and the list
		// is rebuilt from the current G data instead of being appended to.
		ui.list.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		((WidgetLoading)findViewById(R.id.com_loading)).setVisibility(View.GONE);

		checkFilledData();	
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Another screen may have replaced G.gCurrentActivity while this one was paused, so it is
		// set again on every return.
		G.gCurrentActivity = this;
		/*
		 * Fetch revised data
		 */
		fetchData();
	}
	
	/**
	 * Called when a CustomTask this activity listens to ends; it retries the fill and hides the
	 * loading widget.
	 */
	@Override
	public void onTaskFinished(CustomTask sender, int messageId) {
		/* check receiver result */
		checkFilledData();
		((WidgetLoading)findViewById(R.id.com_loading)).setVisibility(View.GONE);
	}

	@Override
	public void onTaskUpdate(CustomTask sender, int messageId) {
	}
	
	/**
	 * Fill listview with applications
	 */
	public void checkFilledData() {
		/*
		 * Check for data and do fetch if it is not filled
		 */
		if( G.gFetchedPackageList == null ){
			// With no package list yet, PackageReceiver is started as a service and a background
			// thread polls every 300 ms until G.gFetchedPackageList is non-null; the thread only
			// waits and then ends, and the list is filled by a later checkFilledData call, such as
			// the one in onTaskFinished or the next onResume.
			Intent intent = new Intent(this, PackageReceiver.class);
			startService(intent);
			Thread wait = new Thread( new Runnable(){
				@Override
				public void run() {
					try{
						while(G.gFetchedPackageList==null){
							// An interrupt ends the wait silently through the empty catch.
							Thread.sleep(300);
						}
						
					} catch (InterruptedException e) {
					}
				}
				
			});
			wait.start();
		}
		else{
			filldata();
		}
	}

    /* apps listview click event listener */
    AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> appsAv, View view, int pos, long id) {
			// Rows are handled in this order: separators do nothing; an updatable app opens
			// ActivityApplicationInfo with its package name under "package"; an installed app is
			// started through the package manager's launch intent; otherwise the APK at item.file
			// is handed to the system installer as an ACTION_VIEW intent with the package-archive
			// MIME type.
			CustomItem item = (CustomItem)appsAv.getItemAtPosition(pos);
			if( ! item.isSeperator ){
				if( item.updatable ){
					Intent intent = new Intent(ActivityMyApps.this , ActivityApplicationInfo.class);
					intent.putExtra("package", item.packageName);
					startActivity(intent);
				}
				else{
					if( item.installed )
					{
						Intent intent = G.gPackageManager.getLaunchIntentForPackage(item.packageName);
						startActivity(intent);
					}
					else{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(item.file)), "application/vnd.android.package-archive");
						startActivity(intent);
					}
				}
			}
		}
	};
	
	/* UI holders */
	private class UI
	{
        /* apps listview */
        ListView list = null;
        WidgetHeader header = null;
        TextView txt_wait = null;
	}  
    /**
     * CustomItem is used for listitems, it contains an image, text and a flag
     */
    public static class CustomItem {
    	/**
    	 * getView loads this URL only when it is longer than 10 characters; with the empty default
    	 * it shows the icon drawable instead.
    	 */
    	public String icon_url = "";
    	public Drawable icon = null;
    	public String title = "";
    	public String packageName = "";
    	public boolean updatable;
    	public boolean installed;
    	public boolean paid;
    	public boolean systemic;
    	public int  versionCode = 0;
		public String file = ""; /* source file path */
    	
    	/**
    	 * Separator rows are CustomItems with this flag and a title; the click listener ignores
    	 * them.
    	 */
    	public boolean isSeperator = false;
    	
    	/**
    	 *  Override for toString
    	 * 	@return concatenation of title, packagename, versioncode
    	 **/
    	@Override
    	public String toString(){
    		String result = "Title: " + this.title + "\n" +
    				"Package: " + this.packageName + "\n" +
    				"VersionCode: " + this.versionCode + "\n";
    				return result;
    	}
    	
    }
    /**
     * Caches a row's child views in the row's tag so that recycled rows skip findViewById; app
     * rows set textView, icon and the three status images, separator rows set textView, icon and
     * the three panels, and the fields a type does not use stay null.
     */
    public static class ViewHolder{
    	public TextView textView;
    	public ImageView icon;
    	public ImageView systemic;
    	public ImageView paid;
    	public ImageView update;
    	public ImageView redPanel; /* Update */
    	public ImageView orangePanel; /* Not Installed */
    	public ImageView greenPanel;  /* Installed */
    }
    
    /**
     * Custom adapter for Listview
     */
    private class CustomAdapter extends BaseAdapter{
    	
    	
    	// The View types that are shown in this list:
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        /**
         * getViewTypeCount must cover every value getItemViewType returns, here 0 and 1, so the
         * ListView recycles each kind of row only into the same kind.
         */
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        private ArrayList<CustomItem> mData = new ArrayList<CustomItem>();
        /**
         * Positions of separator rows in mData; getItemViewType looks positions up here, so
         * separators must be added through addSeparatorItem.
         */
        private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

        private LayoutInflater mInflater;
        
        public CustomAdapter() {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

    	public void addItem(final CustomItem item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        public void addSeparatorItem(final String title) {
        	CustomItem tItem = new CustomItem();
        	
        	tItem.title = title;
        	tItem.isSeperator = true;
        	
            mData.add(tItem);
            // save separator position
            mSeparatorsSet.add(mData.size() - 1);
            notifyDataSetChanged();
        }
    	
    	@Override
    	public int getItemViewType( int position){
    		// In the list filldata builds, position 0 is the "Updates" separator and every later
    		// position is an app row.
    		return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    	}
    	
    	@Override
    	public int getViewTypeCount(){
    		return TYPE_MAX_COUNT;
    	}
    	
    	@Override
    	public int getCount() {
    		return mData.size();
    	}

    	@Override
    	public CustomItem getItem(int position) {
    		return mData.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		// The position serves as the id, so ids change whenever the list is rebuilt.
    		return position;
    	}
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            CustomItem item = mData.get(position);
            int type = getItemViewType(position);
            System.out.println("getView " + position + " " + convertView + " type = " + type);
            // A null convertView means there is no recycled row, so the layout for the type is
            // inflated and its views are cached in a new ViewHolder; otherwise the holder stored
            // in the tag is reused, and the ListView only passes back a view of the same type.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {
                    case TYPE_ITEM:
                        convertView = mInflater.inflate(R.layout.adapter_myapp, null);
                        holder.textView = (TextView)convertView.findViewById(R.id.txt_title);	
                    	holder.icon = (ImageView) convertView.findViewById(R.id.img_icon);
                        holder.systemic = (ImageView) convertView.findViewById(R.id.img_systemic);
                        holder.paid = (ImageView) convertView.findViewById(R.id.img_paid);
                        holder.update = (ImageView) convertView.findViewById(R.id.img_update);
                        /* separator items */
                        holder.redPanel = null;
                        holder.orangePanel = null;
                        holder.greenPanel = null;
                        break;
                    case TYPE_SEPARATOR:
                        convertView = mInflater.inflate(R.layout.adapter_myapp_seprator, null);
                        holder.textView = (TextView)convertView.findViewById(R.id.txt_title);
                    	// For separators the icon field points at the same view as redPanel, and
                    	// it is made visible at the end of the separator branch.
                    	holder.icon = (ImageView) convertView.findViewById(R.id.panel_red);
                   
                    	/* Indicator items */
                    	holder.redPanel = (ImageView) convertView.findViewById(R.id.panel_red);
                        holder.orangePanel = (ImageView) convertView.findViewById(R.id.panel_orange);
                        holder.greenPanel = (ImageView) convertView.findViewById(R.id.panel_green);
                        /* application items */
                        holder.systemic = null;
                        holder.paid = null;
                        holder.update = null;
                        break;
                }
                convertView.setTag(holder);
            } 
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            switch (type) {
                case TYPE_ITEM:
                	holder.textView.setText(mData.get(position).title);	
                	if( holder.icon != null ){
                        // A URL longer than 10 characters is handed to ImageDownloader for this
                        // row's ImageView; otherwise the drawable stored in the item is shown.
                        if( item.icon_url.length() > 10){
                        	ImageDownloader.loadImage(item.icon_url, holder.icon, null);
                        }
                        else{
                        	holder.icon.setImageDrawable(item.icon);
                        }
                		
                        /* paid */
                        holder.paid.setImageResource(item.paid ? R.drawable.myapp_paid : R.drawable.myapp_not_paid);
                        /* update */
                        holder.update.setImageResource(item.updatable ? R.drawable.myapp_update : R.drawable.myapp_not_update);
                        /* systemic */
                        holder.systemic.setImageResource(item.systemic ? R.drawable.myapp_systemic : R.drawable.myapp_not_systemic);
                	}
                    break;
                case TYPE_SEPARATOR:
                	/* hiding all panels */
                	holder.redPanel.setVisibility(View.INVISIBLE);
                	holder.greenPanel.setVisibility(View.INVISIBLE);
                	holder.orangePanel.setVisibility(View.INVISIBLE);
                	/* show approperiate panel */
                	if( item.title.equalsIgnoreCase("Updates"))
                	{
                		holder.redPanel.setVisibility(View.VISIBLE);
                	}
                	if( item.title.equalsIgnoreCase("Not Installed") )
                	{
                		holder.orangePanel.setVisibility(View.VISIBLE);
                	}
                	if( item.title.equalsIgnoreCase("Installed") )
                	{
                		holder.greenPanel.setVisibility(View.VISIBLE);
                	}
                	
                	/* separator always visible as style */
                	holder.icon.setVisibility(View.VISIBLE);
                	holder.textView.setText(mData.get(position).title);
                    break;
            }
            return convertView;    
          }
    }
    

    
    public void filldata(){
		Runnable runnable = new Runnable(){

			@Override
			public void run() {
				ui.txt_wait.setVisibility(View.INVISIBLE);
			}
			
		};
		
		
		// With justShowUpdatable fixed to true, only the "Updates" section is added, and the "Not
		// Installed" and "Installed" sections below are skipped.
		boolean justShowUpdatable = true;
		// The Handler is bound to the calling thread's looper, so the wait text is hidden on that
		// thread after filldata returns; from onResume that is the UI thread.
		Handler handler = new Handler();
		handler.post(runnable);

		// Prevents filling the same adapter twice; because fetchData always supplies a fresh
		// adapter, this check passes unless filldata runs again on the same one.
		if ( ! mAdapter.isEmpty() )
		{
			return;
		}
		
		mAdapter.addSeparatorItem("Updates");
		
		// The three collections are added in the order mUsP, mUsp, mUS, all under the single
		// separator.
		for( CustomItem item:G.gFetchedPackageList.mUsP)
		{
			mAdapter.addItem(item);
		}

		for( CustomItem item:G.gFetchedPackageList.mUsp)
		{
			mAdapter.addItem(item);
		}

		for( CustomItem item:G.gFetchedPackageList.mUS)
		{
			mAdapter.addItem(item);
		}

    	// The count equals the number of app rows in the Updates section, for example 2 + 1 + 0 =
    	// 3, and it is committed under "update_count" before the header is refreshed.
    	int updateCount = G.gFetchedPackageList.mUsP.size() + G.gFetchedPackageList.mUsp.size() + G.gFetchedPackageList.mUS.size();

    	G.gPreferenceEditor.putInt("update_count", updateCount);
    	G.gPreferenceEditor.commit();
    	
    	ui.header.refresh();

    	if ( ! justShowUpdatable )
    	{
		
    		mAdapter.addSeparatorItem("Not Installed");
    		
    		for( CustomItem item:G.gFetchedPackageList.mPis)
    		{
    			mAdapter.addItem(item);
    		}

    		for( CustomItem item:G.gFetchedPackageList.mpis)
    		{
    			mAdapter.addItem(item);
    		}

    		mAdapter.addSeparatorItem("Installed");
    		
    		for( CustomItem item:G.gFetchedPackageList.mPIs)
    		{
    			mAdapter.addItem(item);
    		}

    		for( CustomItem item:G.gFetchedPackageList.mpIs)
    		{
    			mAdapter.addItem(item);
    		}
    	}
		
		mAdapter.notifyDataSetChanged();
		
		Log.i("LOG", "Adapter Filled");
		
	}

}
