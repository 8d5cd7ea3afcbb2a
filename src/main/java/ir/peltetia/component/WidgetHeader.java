/*
 * Builds a header bar of navigation buttons, an update-count badge and a download progress
 * readout, and keeps the readout and an update indicator live with two background loops. Button
 * clicks go through one shared listener, which hides the eye panel and then either starts an
 * activity or shows the panel. A tick thread started by statusUpdate sends a message every 100 ms
 * to mTotalUpdateHandler. That handler reads the DownloadTask totals and either shows a percent
 * with animations or hides the readout. A second loop started in init polls G.gFetchedWorking and
 * posts a start or stop of the update indicator to G.gHandler. Both loops run until
 * onDetachedFromWindow sets mDetached.
 */
package ir.peltetia.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvavel.module.downloadtask.DownloadTask;

import ir.peltetia.activity.ActivityApplicationList;
import ir.peltetia.activity.ActivityCategoryList;
import ir.peltetia.activity.ActivityDownloadList;
import ir.peltetia.activity.ActivityMyApps;
import ir.peltetia.share.G;
import ir.peltetia.vending.R;

public class WidgetHeader extends RelativeLayout {
	
	Context mContext;
	/**
	 * Holds the views that init looks up once; refresh and every handler read them from here.
	 */
	private class UI {
		ImageButton cart		= null;
		ImageButton update		= null;
		Button updateCount		= null;
		ImageButton eye			= null;
		ImageButton eye_ghost	= null;
		ImageButton eye_search = null;
		ImageButton category	= null;
		ImageButton eye_download= null;
		ImageButton eye_favorite= null;
		ImageView indicator		= null;
		ImageView update_indicator		= null;
		TextView percent		= null; 
		ImageView loading		= null; 
		ImageView downloadicon	= null;
		ImageView logo		= null;
	}
	private UI ui = new UI();
	/** The tick thread of statusUpdate, one per header; both polling threads end at detach. */
	private Thread mStatusThread = null;
	/**
	 * Set at detach and read by both loops. It is volatile so the background threads see the write
	 * and leave their loops after at most one more 100 ms sleep.
	 */
	private volatile boolean mDetached = false;
	
	/**
	 * Shared by the eight image buttons wired in init; the logo has its own listener. Each click
	 * first hides the eye panel, so only the eye button leaves it visible.
	 */
	private OnClickListener clickListener = new OnClickListener(){
		public void onClick(View v) {
			RelativeLayout eye_layout = (RelativeLayout)findViewById(R.id.panel_eye);
			eye_layout.setVisibility(View.GONE);
			ImageButton button = (ImageButton)v;
			if(button==ui.eye_search){
				Intent intent = new Intent(mContext, ActivityApplicationList.class);
				intent.putExtra("must_search", true);
				mContext.startActivity(intent);
			}
			else if(button==ui.eye_favorite){
				Intent intent = new Intent(mContext, ActivityApplicationList.class);
				mContext.startActivity(intent);
			}
			else if(button==ui.eye_ghost){
				eye_layout.setVisibility(View.GONE);
			}
			else if(button==ui.eye_download){
				Intent intent 		= new Intent(mContext, ActivityDownloadList.class);
				mContext.startActivity(intent);
			}
			else if(button==ui.category){
				Intent intent 		= new Intent(mContext, ActivityCategoryList.class);
				intent.putExtra("parent_cid", "0");
				mContext.startActivity(intent);
			}
			else if(button==ui.cart){

				Intent intent 		= new Intent(mContext, ActivityApplicationList.class);
				intent.putExtra("sortby", "price");
				intent.putExtra("cid", "0");
				intent.putExtra("keyword", "");
				intent.putExtra("limit", G.QUERY_LIMIT);
				intent.putExtra("page", "0");
				intent.putExtra("sorttype", "desc");
				mContext.startActivity(intent);
				// When the header sits in ActivityApplicationList, that activity finishes after
				// starting the new one, so repeated cart clicks replace the list instead of
				// stacking copies of it.
				if(mContext.getClass()==ActivityApplicationList.class)((Activity)mContext).finish();
				refresh();
			}
			else if(button==ui.eye){
				eye_layout.setVisibility(View.VISIBLE);
			}
			else{
				ui.update.setSelected(false);
				ui.cart.setSelected(false);
				ui.eye.setSelected(false);
				v.setSelected(true);
				
				if(button==ui.update){
					Class templateClass 	= mContext.getClass();
					// Opens ActivityMyApps only when the header is not already inside it.
					if(templateClass!=ActivityMyApps.class){
						Intent intent 		= new Intent(mContext, ActivityMyApps.class);
						mContext.startActivity(intent);
					}
				}

			}
		}
	};

	/**
	 * Created by a field initializer on the thread that builds the view, so messages sent from the
	 * tick thread are handled on that thread's looper, where the views may be changed.
	 */
	private Handler mTotalUpdateHandler = new Handler(){
    	public void handleMessage(Message msg) {
    		DownloadTask.computeDownloadRate();
    		float percentFloat = (float) DownloadTask.getTotalDownloadedSize()/(float) DownloadTask.getTotalFileSize();

    		// When both totals are 0 they are equal, so this branch hides the readout and the NaN
    		// from 0/0 is never shown. A rate under 0.5 also hides the readout, even partway
    		// through a download.
    		if(DownloadTask.getTotalDownloadedSize()==DownloadTask.getTotalFileSize() || DownloadTask.getDownloadRate()<0.5){
        		ui.indicator.clearAnimation();
        		ui.indicator.setVisibility(View.INVISIBLE);
        		ui.loading.clearAnimation();
        		ui.loading.setVisibility(View.INVISIBLE);
        		ui.downloadicon.setVisibility(View.VISIBLE);
        		ui.percent.setText("");
    		}
    		else {  
        		// Rounds to a whole percent with grouping: 1,200 of 2,500 bytes gives 0.48, shown
        		// as 48%.
        		ui.percent.setText(String.format("%,.0f", percentFloat*100) + "%");
        		// Animations start only when none is running, so ticks every 100 ms don't restart
        		// them from the beginning.
        		if(ui.indicator.getAnimation()==null){
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_in_out);
        			ui.indicator.startAnimation(anim);
        			ui.indicator.setVisibility(View.VISIBLE);
        			
        			Animation animRotate = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate_ccw_slow);
        			ui.loading.startAnimation(animRotate);
        			ui.loading.setVisibility(View.VISIBLE);
        			ui.downloadicon.setVisibility(View.INVISIBLE);
        		}
    		}
    		
    	}
	};
	
	public WidgetHeader(Context context) {
		super(context);
		init(context);
	}

	public WidgetHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WidgetHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Does nothing in the layout editor. Otherwise it clears the three selectable marks and shows
	 * the badge only when the stored count is not 0. It then makes sure the tick thread runs and
	 * marks update again when the host is ActivityMyApps.
	 */
	public void refresh(){
		if(!this.isInEditMode()){
			ui.eye.setSelected(false);
			ui.update.setSelected(false);
			ui.cart.setSelected(false);
			
			int updatecount = G.gSharedPreferences.getInt("update_count", 0);
			ui.updateCount.setText(Integer.valueOf(updatecount).toString());
			if(updatecount==0)ui.updateCount.setVisibility(View.INVISIBLE);
			else ui.updateCount.setVisibility(View.VISIBLE);
			
			statusUpdate();
			
			Class	templateClass 	= mContext.getClass();
			if(templateClass==ActivityMyApps.class){
				ui.update.setSelected(true);
			}
		}
	}
	
	/**
	 * Inflates widget_header into this layout, hides the eye panel, and looks up and wires every
	 * view. Only then does it call refresh, which reads ui. It ends by starting the
	 * update-indicator polling loop.
	 */
	private void init(Context context) {
		mContext = context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_header, this);


		hideBar();

		ui.cart			= (ImageButton) findViewById(R.id.btn_cart);
		ui.cart.setOnClickListener(clickListener);
		
		ui.eye_search	= (ImageButton) findViewById(R.id.btn_search);
		ui.eye_search.setOnClickListener(clickListener);
		
		ui.eye_favorite	= (ImageButton) findViewById(R.id.btn_featured);
		ui.eye_favorite.setOnClickListener(clickListener);
		
		ui.update		= (ImageButton) findViewById(R.id.btn_update);
		ui.update.setOnClickListener(clickListener);
		ui.updateCount	= (Button) findViewById(R.id.btn_updatecount);
		// The layout editor preview skips the stored count; outside it, refresh sets this text
		// again right after.
		if(!this.isInEditMode())ui.updateCount.setText(Integer.valueOf(G.gSharedPreferences.getInt("update_count", 0)).toString());
		
		ui.eye			= (ImageButton) findViewById(R.id.btn_eye);
		ui.eye.setOnClickListener(clickListener);
		
		ui.eye_ghost	= (ImageButton) findViewById(R.id.btn_eye_ghost);
		ui.eye_ghost.setOnClickListener(clickListener);

		ui.eye_download	= (ImageButton) findViewById(R.id.btn_download);
		ui.eye_download.setOnClickListener(clickListener);
		
		ui.category	= (ImageButton) findViewById(R.id.btn_category);
		ui.category.setOnClickListener(clickListener);
		
		ui.indicator	= (ImageView) findViewById(R.id.img_indicator);
		ui.update_indicator	= (ImageView) findViewById(R.id.img_update_indicator);
		ui.percent		= (TextView) findViewById(R.id.txt_download_percent);
		ui.loading		= (ImageView) findViewById(R.id.img_download_indicator);
		ui.downloadicon	= (ImageView) findViewById(R.id.img_download_icon);
		ui.logo	= (ImageView) findViewById(R.id.img_logo);
		ui.logo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent 		= new Intent(mContext, ActivityApplicationList.class);
				mContext.startActivity(intent);
			}
		});
		
		refresh();
		
		// Every 100 ms it checks G.gFetchedWorking and posts a start or stop to G.gHandler only
		// when the indicator's visibility disagrees with that flag, so the animation is not
		// restarted on each tick. An interrupt just moves on to the next loop check.
		Runnable runnable = new Runnable() {
			public void run() {
				while(!mDetached){
					try {
						Thread.sleep(100);
						if(G.gFetchedWorking){
							if(ui.update_indicator.getVisibility()==View.INVISIBLE){
									G.gHandler.post(new Runnable(){
										public void run() {
											startUpdatorAnimation();
										}
									});
							}
						}
						else{
							if(ui.update_indicator.getVisibility()==View.VISIBLE){
								G.gHandler.post(new Runnable(){
									public void run() {
										stopUpdatorAnimation();
									}
								});
							}	
						}
					} catch (InterruptedException e) {}  
				}
			}
		}; 
		(new Thread(runnable)).start();
	}

	public void hideBar(){
		RelativeLayout eye_layout = (RelativeLayout)findViewById(R.id.panel_eye);
		eye_layout.setVisibility(View.GONE);
	}
	public void statusUpdate(){
		// Sends a tick every 100 ms to mTotalUpdateHandler, which does the view work. A header
		// that already ticks starts no second thread.
		if(mStatusThread!=null)return;
		Runnable tickRunnable = new Runnable() {
			public void run() {
				while(!mDetached){
					mTotalUpdateHandler.sendEmptyMessage(0);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
			}
		}; 
		// Stored so the null check above sees it. refresh calls this method each time, and only
		// the first call creates a thread.
		mStatusThread = new Thread(tickRunnable);
		mStatusThread.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Both loops read this flag after their current sleep and exit. mStatusThread stays set,
		// so statusUpdate starts nothing after this.
		mDetached = true;
		super.onDetachedFromWindow();
	}

	public void startUpdatorAnimation(){ 
		Animation anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.anim_fade_in_out_update);
		// Clearing first makes the fade start from its beginning on each call.
		ui.update_indicator.clearAnimation();
		ui.update_indicator.setVisibility(View.VISIBLE);
		ui.update_indicator.startAnimation(anim);
	}
	public void stopUpdatorAnimation(){
		// Uses INVISIBLE rather than GONE because the polling loop compares against INVISIBLE to
		// decide when to start the animation again.
		ui.update_indicator.clearAnimation();
		ui.update_indicator.setVisibility(View.INVISIBLE); 
	}
}
