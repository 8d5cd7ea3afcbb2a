package ir.peltetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selvavel.module.debug.DebugMessage;
import com.selvavel.module.downloadtask.DownloadTask;
import com.selvavel.module.helper.HelperFileIO;
import com.selvavel.module.task.CustomTask;
import com.selvavel.module.webservice.HttpJsonWebRequest;

import ir.peltetia.share.G;
import ir.peltetia.share.GeneralHelper;
import ir.peltetia.task.TaskLatestPeltetia;
import ir.peltetia.task.TaskTimeout;
import ir.peltetia.vending.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStartup extends Activity implements CustomTask.Listener, TaskTimeout.Listener {

	/* Variable will be used for checking if application got into foregtound again  */
	public static boolean firstTime = true;
	
	private UI ui = new UI();
	private TaskTimeout mTimeout;

	/* Task will be used for download */
	private DownloadTask mDownloadTask;
	DownloadTask.Listener downloadListener = new DownloadTask.Listener() {
		
		public void onProgress()
		{
			if( mDownloadTask != null )
			{
				switch( mDownloadTask.getState() )
				{
				case 5:
					/* failed download */
					mDownloadTask.cancel(true);
					mDownloadTask = null;
					break;
				case 4:
					/* installing apk file */
					String filename = HelperFileIO.getSdCardPath() + "/" + DownloadTask.pPathDownloadFinal + "/" + HelperFileIO.stripUrlForFilename(mDownloadTask.pFileUrl) + mDownloadTask.pSuffix ;
					installPeltetia(filename);
					break;
				default:
					ui.bar.setProgress(mDownloadTask.getProgress());
					break;
				}
			}
		}
	};

	@Override
	public void onTimeout(){
		finish();
	}
	
	/**
	 * Check for update, download in case that version number is greater than current
	 */
	private void checkForUpdate(){
		
		mTimeout  = new TaskTimeout(this, 30*1000L);
		/* Check latest version and download if it is need to download */
		TaskLatestPeltetia task = new TaskLatestPeltetia();		
		task.pListener = this;
		task.pMessageId = 0;
		task.execute();		
	}
	
	/**
	 * utility function to delete all files of given directory
	 * @param directory
	 */
	private void cleanDirectory(File directory){
		/* list all file in directory and deleted them */
		File[] files = directory.listFiles();
		for(File f:files){
			f.delete();
		}		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_splash);
	
		/* In case that first time entering */
		if( firstTime )
		{
	        G.gCurrentActivity = this;
	        
	        ui.small = (ProgressBar) findViewById(R.id.prg_small);
			ui.bar = (ProgressBar) findViewById(R.id.prg_bar);
			ui.status = (TextView) findViewById(R.id.txt_check);

			ui.bar.setVisibility(View.INVISIBLE);
			/*
			 * Doing check for update 
			 */
			checkForUpdate();
		}
	}
	
	@Override
	public void onResume(){
		
		if(!firstTime)
		{
			/*
			 * In case that activity returned from onPause, application has been got out of 
			 * focus or has got to background
			 */
			super.onResume();
		    finish();
		}
		else
		{
			firstTime = false;
		}
		super.onResume();
	}
	
	/** 
	 *  When no download needed, application can go to next activity
	 */
	public void passThrough(){
		
        /* start downloads from where it stored before */
        DownloadTask.startRemainDownloads();
        Intent intent = new Intent(ActivityStartup.this , ActivityApplicationList.class);
		startActivity(intent);
	}
	
	/**
	 * downloadUpdate does update for application
	 * @param url
	 */
	private void downloadUpdate(String url, String versionname, String versioncode){
		/* set status to downloading */
		ui.status.setText("Downloading...");
		ui.small.setVisibility(View.INVISIBLE);
		ui.bar.setVisibility(View.VISIBLE);
		
		DownloadTask task = new DownloadTask();
		task.pFileUrl = url;
		task.pName = "PelteTia";
		task.pUpdating = true;
		task.pSuffix = "_v" + versioncode;
		task.pListener = downloadListener;
		downloadListener.onProgress();
		
		mDownloadTask = task;
		task.execute();		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		System.exit(0);
	}
	
	/**
	 * installPeltetia will install downloaded peltetia
	 * @param filename is path of file that would be installed
	 */
	private void installPeltetia(String filename){
		
		ui.status.setText("Installing...");
		ui.small.setVisibility(View.VISIBLE);
		ui.bar.setVisibility(View.INVISIBLE);
		
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setDataAndType(Uri.fromFile(new File(filename)), "application/vnd.android.package-archive");
	    startActivity(intent);
	    return;
	}	
	
	@Override
	public void onTaskFinished(CustomTask sender, int messageId) {
		mTimeout.cancel();
		/* check sender which one is finished here */
		
		TaskLatestPeltetia task = (TaskLatestPeltetia) sender;
		String json = task.getResult();
		
		if( GeneralHelper.checkForNullAndExit(json))
		{
			return;
		}
		try {			
			JSONObject jsonObject = new JSONObject(json);
			
			int serverVersion = Integer.parseInt(jsonObject.getString("version_code"));			
			/* Get preference to receive anything needed from preference file */
			int old_catch_stamp = G.gSharedPreferences.getInt("catch_stamp", 0);
		
			int catch_stamp = Integer.parseInt(jsonObject.getString("catch_stamp"));
			G.gIsAllowed = jsonObject.getBoolean("is_allowed");
			/* some messages can be flexible here */
			
			if( ! G.gIsAllowed )
			{
				Toast.makeText(this, "Your device isn't Samsung, so you can't download anything.", Toast.LENGTH_LONG).show();
			}
			
			JSONArray debugDevices = jsonObject.getJSONArray("debug_devices");
			
			String deviceImei = "";
			
			for(int i=0;i<debugDevices.length();i++)
			{
				deviceImei = debugDevices.getString(i);
				if( G.gIMEI.equalsIgnoreCase(deviceImei))
				{
					/* enable debug messages */
					DebugMessage.pDisableDebug = false;
					DebugMessage.info("debuggable device detected!");
					break;
				}
			}
			
			/* check for apps catch stamp */
			if( catch_stamp > old_catch_stamp){
				
				/* load catch path */
				File iPathCatch = HelperFileIO.makeDirectory(HttpJsonWebRequest.pPathCatch);
				
				/* delete all files and directories ,all of them will be filled again*/
				File[] files = iPathCatch.listFiles();
				if(files != null)
					for(File file:files){
						file.delete();
					}
				iPathCatch = HelperFileIO.makeDirectory(HttpJsonWebRequest.pPathCatch);
				/* set new catch stamp value */
				G.gPreferenceEditor.putInt("catch_stamp", catch_stamp);
				G.gPreferenceEditor.commit();
			}

			/* now that needed to download updates */
			final String url = jsonObject.getString("url");
			final String versionname = jsonObject.getString("version");

			try {
				int currentVersion = G.gPackageManager.getPackageInfo(getPackageName(), 0).versionCode;
				if( serverVersion > currentVersion){
					downloadUpdate(url, versionname, "" + serverVersion);
					return;
				}
				
				String filename = null;
				String filename_info = null;
				try {
					filename = HelperFileIO.getSdCardPath() + "/" + DownloadTask.pPathDownloadFinal + "/" + HelperFileIO.stripUrlForFilename(new URL(url).toExternalForm()) + "_v" + serverVersion;
					filename_info = HelperFileIO.getSdCardPath() + "/" + DownloadTask.pPathDownloadInfo + "/" + HelperFileIO.stripUrlForFilename(new URL(url).toExternalForm()) + "_v" + serverVersion + "!" ;
				} catch (MalformedURLException e) {
					e.printStackTrace();
					/* no files to name, nothing to delete */
					passThrough();
					return;
				}

				File file;

				// no need to keep these temporary file
				file = new File(filename_info);
				if( file.exists() )
				{
					file.delete();
				}
				
				// delete old version files if needed
				file = new File(filename);
				if( file.exists() )
				{
					file.delete();
				}
				file = new File(filename + "_piinfo");
				if( file.exists() )
				{
					file.delete();
				}
				
				passThrough();
				
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			/* the timeout is canceled: close as it would */
			finish();
		}
	}
	
	private class UI
	{
		ProgressBar small = null;
		ProgressBar bar = null;
		TextView status = null;
	}
	@Override
	public void onTaskUpdate(CustomTask sender, int messageId) {
	}
}
