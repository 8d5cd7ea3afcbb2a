package com.selvavel.module.downloadtask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selvavel.module.helper.HelperFileIO;
import com.selvavel.module.task.CustomTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Downloads an image to pPathTemp, copies it into the pPathFinal cache, then shows it in the views
 * registered for its URL.
 */
public class ImageDownloader extends AsyncTask<Void, Void, Void> implements CustomTask {
	public static String pPathTemp = "";
	public static String pPathFinal = "";
	public static HashMap<String, String> pReplaceMap = new HashMap<String, String>();
	public static int pEmptyResourceId = 0;
	
	/**
	 * Keyed by the original URL. Only the latest views per URL are kept, so the last caller
	 * receives the bitmap.
	 */
	private static HashMap<String, Control> controls = new HashMap<String, Control>();
	private String mFilename;
	
	
	public String mUrl;
	private String result;
	
	private static class Control {
	    ImageView holder;
	    ProgressBar progress;
	    public Control(ImageView h, ProgressBar p) { holder = h; progress = p; }
	}
	
	
	public static void loadImage(String url, ImageView holder, ProgressBar progress) {
		String iconUrl = url;
		for (String key : pReplaceMap.keySet()) {
			String value = pReplaceMap.get(key);
			iconUrl = iconUrl.replace(key, value);
		}

		// Replacements only feed this length check. Anything under 10 characters shows the empty
		// resource, while the filename and download use the original url.
		if (iconUrl.length() < 10) {
			if (holder != null) holder.setImageResource(pEmptyResourceId);
			if (progress != null) progress.setVisibility(View.GONE);
			return;
		}
		
		File finalDir = HelperFileIO.makeDirectory(pPathFinal);
		
		String filename = null;
		try { filename = HelperFileIO.stripUrlForFilename(new URL(url).toExternalForm()); } 
		catch (MalformedURLException e) {
			e.printStackTrace();
			if (holder != null) holder.setImageResource(pEmptyResourceId);
			if (progress != null) progress.setVisibility(View.GONE);
			return;
		}

		File finalOut = new File(finalDir, filename);
		
	    if (finalOut.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(HelperFileIO.getSdCardPath() + "/" + pPathFinal + "/" + filename);
			
			if (holder != null) holder.setImageBitmap(bitmap);
			if (progress != null) progress.setVisibility(View.GONE);
	    } else {
	    	// Only the first request for a URL starts a task while it runs. Later ones just swap the
	    	// views that will get the result.
	    	boolean tryLoadBefore = controls.containsKey(url);
	    	controls.put(url, new Control(holder, progress));
	    	
	    	if (!tryLoadBefore) {
				ImageDownloader download = new ImageDownloader();
				download.mUrl = url;
				download.execute();
	    	}
	    }
	}
	
	
	@Override
	protected Void doInBackground(Void... voids) {
		try { startDownload(new URL(mUrl)); } 
		catch (MalformedURLException e) { }
		return null;
	}
	
	@Override
	protected void onPostExecute(Void unused) {
		// Stays null when the URL is malformed or the connection fails. Otherwise startDownload
		// has set it.
		if (result != null) {
			Bitmap bitmap = BitmapFactory.decodeFile(HelperFileIO.getSdCardPath() + "/" + pPathFinal + "/" + mFilename);
			
			if (controls.get(mUrl).holder != null) controls.get(mUrl).holder.setImageBitmap(bitmap);
			if (controls.get(mUrl).progress != null) controls.get(mUrl).progress.setVisibility(View.GONE);
		}
		// A later request for this URL starts a new task, for example after a failed download.
		controls.remove(mUrl);
	}

	public void startDownload(URL url) {
		File tempDir = HelperFileIO.makeDirectory(pPathTemp);
		File finalDir = HelperFileIO.makeDirectory(pPathFinal);
		
		String filename = HelperFileIO.stripUrlForFilename(url.toExternalForm());
		mFilename = filename;
		
		// Bytes go to the temp file first. The final cache only receives a copy whose length
		// matched the reported size.
		File tempOut = new File(tempDir, filename);
		File finalOut = new File(finalDir, filename);
		
		if (finalOut.exists()) {
			result = filename;
			return;
		}
		
		HttpURLConnection urlConnection = null;
        long filesize = 0;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            // An empty Accept-Encoding asks for an uncompressed body, so the reported content
            // length can match the bytes written.
            urlConnection.setRequestProperty("Accept-Encoding", "");
            urlConnection.setRequestMethod("GET");
            // No request body: output on would turn the GET into a POST.
            urlConnection.setDoOutput(false);
            urlConnection.connect();
            filesize = urlConnection.getContentLength();
        } catch (Exception e) {
        	// An I/O error, or any other, such as a URL that is not HTTP failing the cast.
        	if (urlConnection != null) { urlConnection.disconnect(); }
        	return;
        }
    	
		InputStream remoteStream = null;
		FileOutputStream localStream = null;
		
		try {
		    remoteStream = urlConnection.getInputStream();
		    localStream = new FileOutputStream(tempOut, false);

		    byte[] receivedData = new byte[1024];
		    int currentReadIn = remoteStream.read(receivedData);
		    // read returns -1 at end of stream; a 0 also ends the loop.
		    while (currentReadIn > 0) {
		        localStream.write(receivedData, 0, currentReadIn);
		        currentReadIn = remoteStream.read(receivedData);
		    }
		} catch (FileNotFoundException e) {
		    tempOut.delete();
		} catch (IOException e) { 
			tempOut.delete();
		} finally {
			// For example, a reported length of 2048 with 2048 bytes written is copied; any other
			// length is not, and the temp file is removed either way. Without a reported length
			// (-1), a file read to its end is copied.
			if (filesize == tempOut.length() || (filesize == -1 && tempOut.exists())) { HelperFileIO.copyFile(tempOut, finalOut); }
			tempOut.delete();
			result = filename;
		    if (remoteStream != null) { try { remoteStream.close(); }  catch (IOException e) { } }
		    if (localStream != null) { try { localStream.close(); }  catch (IOException e) { } }
		}
	}
}
