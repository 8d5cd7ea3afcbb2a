/*
 * Lists the download tasks that DownloadTask keeps in its going and pending lists, and shows a
 * summary of total progress, size, rate and remaining time that refreshes twice a second. onCreate
 * fills the adapter from the two static lists and sorts it by progress. It then starts a
 * background loop that posts an empty message to mTotalUpdateHandler every 500 ms until onDestroy
 * sets mDestroyed. A tap opens ActivityApplicationInfo for the task. A long press opens a dialog
 * whose buttons depend on the task's state, and its remove and cancel actions change both the
 * static lists and this screen's own list.
 */
package ir.peltetia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvavel.module.downloadtask.DownloadTask;
import com.selvavel.module.helper.HelperFileIO;

import ir.peltetia.component.AdapterDownloadTask;
import ir.peltetia.component.WidgetHeader;
import ir.peltetia.core.manager.PeltetiaMenu;
import ir.peltetia.core.structure.StructureApplication;
import ir.peltetia.share.G;
import ir.peltetia.vending.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

public class ActivityDownloadList extends Activity {
	/**
	 * The list handed to the adapter in onCreate; the remove and cancel actions delete from it
	 * directly and then call notifyDataSetChanged so the row disappears.
	 */
	private ArrayList<DownloadTask> 		mDownloadTaskArray = new ArrayList<DownloadTask>();
	public Context 							mContext=null;
	PeltetiaMenu 							mMenu = null;
	private ListView						mDownloadTaskList;
	private AdapterDownloadTask 			mDownloadTaskAdapter;
	/**
	 * Volatile because the main thread writes it in onDestroy while the update thread reads it on
	 * every pass of its loop.
	 */
	private volatile boolean				mDestroyed = false;

	@Override
	public void onPause()
	{
		// The adapter's mDisableUpdate flag is set whenever this screen leaves the foreground, and
		// onResume clears it again.
		mDownloadTaskAdapter.mDisableUpdate=true;
		super.onPause();
	}

	@Override
	public void onResume()
	{
		mDownloadTaskAdapter.mDisableUpdate=false;
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		// Ends the update thread started in onCreate.
		mDestroyed=true;
		super.onDestroy();
	}

	// ------ Checking is menu key is clicked ------
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// The menu key opens the PeltetiaMenu and consumes the event; every other key gets the
		// default handling.
		if (keyCode==KeyEvent.KEYCODE_MENU) {
			mMenu.doMenu();
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}

	AdapterView.OnItemLongClickListener mLongClick = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			final DownloadTask task = (DownloadTask)parent.getItemAtPosition(position);
			final Dialog dialog = new Dialog(ActivityDownloadList.this);
			dialog.setContentView(R.layout.dialog_download);

			Button bInformation = (Button) dialog.findViewById(R.id.popup_information);
			Button bRemove = (Button) dialog.findViewById(R.id.popup_remove);
			Button bExecute = (Button) dialog.findViewById(R.id.popup_execute);
			Button bInstall = (Button) dialog.findViewById(R.id.popup_install);
			Button bUpdate = (Button) dialog.findViewById(R.id.popup_update);
			Button bCancel = (Button) dialog.findViewById(R.id.popup_cancel);

			bInformation.setTypeface(G.gFontYekan);
			bRemove.setTypeface(G.gFontYekan);
			bExecute.setTypeface(G.gFontYekan);
			bInstall.setTypeface(G.gFontYekan);
			bUpdate.setTypeface(G.gFontYekan);
			bCancel.setTypeface(G.gFontYekan);
			
			// State 4 is a finished download; states 0 to 3 can still be cancelled
			bInformation.setVisibility(View.VISIBLE);
			// Remove and Cancel never show together, since Remove needs state 4 and Cancel needs a
			// state from 0 to 3. Execute is always hidden.
			bRemove.setVisibility		(task.getState()==4?View.VISIBLE:View.GONE);
			bExecute.setVisibility(View.GONE);
			// Install and Update both need state 4 and split on pUpdating, so at most one of them
			// is visible.
			bInstall.setVisibility		(task.pUpdating==false && task.getState()==4?View.VISIBLE:View.GONE);
			bUpdate.setVisibility(task.pUpdating && task.getState()==4?View.VISIBLE:View.GONE);
			bCancel.setVisibility(
					task.getState()==2
				||	task.getState()==0
				||	task.getState()==1
				||	task.getState()==3
				?View.VISIBLE:View.GONE);
		
			bInformation.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (task != null) {
						StructureApplication app = new StructureApplication();
						
						app.mVersion = task.eVersion;
						app.mAuthor = task.eAuthor;
						app.mPackageName = task.ePackageName; 
						app.mFileSize = task.eFilesize; 
						app.mEnglishTitle = task.eEnglishTitle;
						app.mRate=task.eRate;
						app.mPrice=task.ePrice;
						app.mIconImage=task.eIconImage;
						app.mNid=task.eId;
						
						Intent intent = new Intent(ActivityDownloadList.this,ActivityApplicationInfo.class);
						intent.putExtra("data", app);
						// The flag is set before the new screen starts; onPause sets it as well
						// once this screen is covered.
						mDownloadTaskAdapter.mDisableUpdate = true;
						startActivity(intent);
					}
					dialog.dismiss();
				}
			});

			bRemove.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The task is dropped from both static lists and its stored info is removed.
					// Only then is it taken out of this screen's list, so the summary count and
					// the rows stay in step.
					DownloadTask.removeFromGoingList(task);
					DownloadTask.removeFromPendingList(task);
					task.removeInfo();
					mDownloadTaskArray.remove(task);
					mDownloadTaskAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			});

			// Install and Update do the same file lookup and installer launch; only which button is
			// shown differs.
			View.OnClickListener installClick = new View.OnClickListener() {
				public void onClick(View v) {
					//File to install
					String fileName=HelperFileIO.stripUrlForFilename(task.pFileUrl+task.pSuffix);
					String fileAddr="";

					File fileDir = HelperFileIO.makeDirectory(DownloadTask.pPathDownloadFinal);
					File[] files = fileDir.listFiles();
					// Null when the folder can't be listed, for example with the storage unmounted.
					if (files != null)
						for (File f: files)
							if (f.getName().equals(fileName)) {
								// The path is built from the SD card path, the folder name and the
								// file name, not taken from f itself.
								fileAddr=HelperFileIO.getSdCardPath()+"/"+DownloadTask.pPathDownloadFinal+"/"+f.getName();
								break;
							}

					// If no file matched, fileAddr stays empty, so no installer is started, but
					// the dialog is still dismissed.
					if (fileAddr.length()>0)
					{
						final Intent intent = new Intent( android.content.Intent.ACTION_VIEW);
						// ACTION_VIEW with the APK MIME type passes the file to whichever app
						// handles package installs.
						intent.setDataAndType(Uri.fromFile(new File(fileAddr)),"application/vnd.android.package-archive");
						startActivity(intent);
					}
					dialog.dismiss();
				}
			};
			bInstall.setOnClickListener(installClick);
			bUpdate.setOnClickListener(installClick);

			bCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The task is stopped first, then cancel(true) is called. After that it is
					// removed from both static lists and from this screen's list.
					task.cancelDownload();
					task.cancel(true);
					DownloadTask.removeFromGoingList(task);
					DownloadTask.removeFromPendingList(task);
					mDownloadTaskArray.remove(task);
					mDownloadTaskAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			});

			// Blurs the screen behind the dialog.
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			dialog.show();
			
			// Returning true consumes the long press, so mPendingTaskClick does not also fire for
			// the same touch.
			return true;
		}
	};
	
	/**
	 *  Execute on click of download item
	 */
	AdapterView.OnItemClickListener mPendingTaskClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, final int position,
				long id) {
			final DownloadTask task = (DownloadTask)parent.getItemAtPosition(position);
			if (task != null) {
				StructureApplication app = new StructureApplication();

				app.mVersion = task.eVersion;
				app.mAuthor = task.eAuthor;
				app.mPackageName = task.ePackageName; 
				app.mFileSize = task.eFilesize; 
				app.mEnglishTitle = task.eEnglishTitle;
				app.mRate=task.eRate;
				app.mPrice=task.ePrice;
				app.mIconImage=task.eIconImage;
				app.mNid=task.eId;

				Intent intent = new Intent(ActivityDownloadList.this,ActivityApplicationInfo.class);
				intent.putExtra("data", app);
				mDownloadTaskAdapter.mDisableUpdate = true;
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Total update handler
	 */
	private Handler mTotalUpdateHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The count comes from the static lists, not from the adapter's rows, so tasks started
			// after onCreate affect the summary but get no row.
			int downloadCount = DownloadTask.getPendingList().size() + DownloadTask.getGoingList().size();
			
			// Called on every tick, about every 500 ms, before any rate or remaining time is read
			// below.
			DownloadTask.computeDownloadRate();
			
			TextView noDownloadLabel = (TextView)findViewById(R.id.main_download_nodownload);
			TextView receivedLabel = (TextView)findViewById(R.id.main_download_total_title);
			if (downloadCount == 0) {
				noDownloadLabel.setTypeface(G.gFontYekan);
				noDownloadLabel.setVisibility(View.VISIBLE);
				receivedLabel.setText("Nothing for download");
			}
			else
			{
				noDownloadLabel.setVisibility(View.GONE);

				// calculate and show progress of downloading of all application as one
				ProgressBar totalProgressBar = (ProgressBar)findViewById(R.id.main_download_total_progress);
				// With 5 MB of 20 MB downloaded this gives 25. If the total size is 0 the value is
				// not meaningful, so the branch below checks for zero before the value is used.
				float currentProgress = 100.0f * DownloadTask.getTotalDownloadedSize() / DownloadTask.getTotalFileSize();

				// MegaByte
				float downloadedSize = DownloadTask.getTotalDownloadedSize() / (1024f*1024f);
				float downloadSize = DownloadTask.getTotalFileSize() / (1024f*1024f);
				if (DownloadTask.getTotalFileSize() == 0) {
					receivedLabel.setText("Download Completed!");
					totalProgressBar.setProgress(100);
				} else if (currentProgress == 100) {
					receivedLabel.setText("Download Completed!");
					totalProgressBar.setProgress(100);
				} else {
					// The "%,.2f" format adds group separators and two decimals, for example
					// "1,234.50MB/2,048.00MB (60%)".
					receivedLabel.setText(
								String.format("%,.2f", downloadedSize) + "MB" + "/" + 
								String.format("%,.2f", downloadSize) + "MB" + " ("+
								(int)currentProgress + "%) rate: " + DownloadTask.getDownloadRate() + "Kb/s, ET: " +
								DownloadTask.getRemainTime() + "S");

					// The cast truncates, so 99.9 shows as 99.
					totalProgressBar.setProgress((int)currentProgress);
				}
			}
		}
	};
	/*---------------------------------------------------
	 * Assignment mCurrentActivity to this activity.
	 * Create Menu and set Header.
	 * Assign Elements from current activity layout.
	 ----------------------------------------------------*/
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.form_download);

		// Registers this screen and its header in the shared G fields, which other code reads.
		G.gCurrentActivity = this;
		mMenu = new PeltetiaMenu(this);
		G.gCurrentHeader = (WidgetHeader) findViewById(R.id.widgetHeader1);
		mContext = this;

		// Create adapter and add data to adapter
		mDownloadTaskAdapter = new AdapterDownloadTask(this, R.layout.adapter_file, mDownloadTaskArray);
		mDownloadTaskList = (ListView)findViewById(R.id.main_download_adapter_list);
		mDownloadTaskList.setAdapter(mDownloadTaskAdapter);

		// Register click listener for element of list view
		mDownloadTaskList.setOnItemClickListener(mPendingTaskClick);

		mDownloadTaskList.setOnItemLongClickListener(mLongClick);

        // Run a thread to send empty message in specific time for update time
        Thread t = new Thread(new Runnable() {
            public void run() {
            	// The loop ends once the screen is destroyed, and an interrupt only cuts the current
            	// sleep short. The handler is created on the main thread, so handleMessage updates
            	// the views there.
            	while(!mDestroyed){
            		mTotalUpdateHandler.sendEmptyMessage(0);
            		
            		try {
            			// The 500 ms sleep sets the refresh rate of the summary and the rate
            			// calculation.
            			Thread.sleep(500);
            		} catch (InterruptedException e) {
            		}
            	}
            }
        });
		t.start();
        
		// Download data been executed
		for (DownloadTask task : DownloadTask.getGoingList()) {
			// Running tasks are added before pending ones, but the sort below decides the final
			// order.
			mDownloadTaskAdapter.add(task);
		}

		// Not downloaded data
		for (DownloadTask task : DownloadTask.getPendingList()) {
			mDownloadTaskAdapter.add(task);
		}

		// Sort array of data by progress
        mDownloadTaskAdapter.sort(new Comparator<DownloadTask>() {
	        @Override
	        public int compare(DownloadTask object1, DownloadTask object2) {
		        // Ascending by progress: with 20 and 75, the result is -55, so the task at 20
		        // comes first.
		        return object1.getProgress() - object2.getProgress();
        	}
        });
        
        // Notify adapter to show on list
        mDownloadTaskAdapter.notifyDataSetChanged();
	}
}
