/*
 * Shows a swipeable full-screen gallery of images whose URLs come in as intent extras. onCreate
 * reads "count", "current" and the keys "url_0" up to "url_<count-1>" into images, then opens the
 * pager at index "current". The pager adapter inflates one page per position and has
 * ImageDownloader fill its ImageView while a progress bar shows. The menu key opens the
 * PeltetiaMenu.
 */
package ir.peltetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selvavel.module.downloadtask.ImageDownloader;

import ir.peltetia.core.manager.PeltetiaMenu;
import ir.peltetia.share.G;
import ir.peltetia.vending.R;

import java.util.ArrayList;

public class ActivityFullscreenImage extends Activity {

	String url = "";
	PeltetiaMenu mMenu = null;
	
    ArrayList<String> images = new ArrayList<String>();

    int imageCount=0;
    int imageCurrent=0;
    
    
	private AwesomePagerAdapter awesomeAdapter;
	private ViewPager awesomePager;

	// ------ Checking is menu key is clicked ------
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_MENU) {
			mMenu.doMenu();
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.form_image_full);
		
		G.gCurrentActivity = this;
		mMenu = new PeltetiaMenu(this);

		assignElements();

		Bundle extras = getIntent().getExtras();

		// A missing "count" reads as 0, so the pager has no pages.
		imageCount=extras.getInt("count");
		imageCurrent=extras.getInt("current");

		// The keys run from url_0 to url_<count-1>; any missing key adds a null entry that
		// instantiateItem later passes to ImageDownloader.
		for (int i=0;i<imageCount;i++) {
			images.add(extras.getString("url_"+i));
		}

		url=getIntent().getExtras().getString("url");
		
		awesomeAdapter = new AwesomePagerAdapter();
		awesomePager = (ViewPager) findViewById(R.id.awesomepager);
		awesomePager.setAdapter(awesomeAdapter);

		// Called after setAdapter so the position exists. For example, a current of 2 with a count
		// of 5 opens on the third image.
		awesomePager.setCurrentItem(imageCurrent);
	}

	public void assignElements(){
	}

	private class AwesomePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imageCount;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so a page matches only its
			// own view.
			return view == object;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View page = inflater.inflate(R.layout.adapter_image_full, null, false);
			
			ImageView prevImage = (ImageView) page.findViewById(R.id.adapter_scshot);
            ProgressBar progress = (ProgressBar) page.findViewById(R.id.adapter_progress);
            
			ImageDownloader.loadImage(images.get(position),prevImage,progress);
			
			((ViewPager) collection).addView (page, 0);
			return page;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
			
		}
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returns null, so nothing about the pages is kept across a restore.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}
