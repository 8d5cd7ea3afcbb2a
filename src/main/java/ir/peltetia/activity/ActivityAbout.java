/*
 * Shows an about page from the app's bundled assets in a web view and opens the shared app menu
 * when the menu key is pressed.
 */
package ir.peltetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.selvavel.module.helper.HelperUI;

import ir.peltetia.core.manager.PeltetiaMenu;
import ir.peltetia.share.G;
import ir.peltetia.vending.R;

public class ActivityAbout extends Activity {

	private PeltetiaMenu mMenu = null;
	private UI mUI = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_about);
		// UI's constructor binds web_view by field name through HelperUI, so it must follow
		// setContentView.
		mUI = new UI(this);
		mMenu = new PeltetiaMenu(this);
		G.gCurrentActivity = this;

		mUI.web_view.loadUrl("file:///android_asset/html/about.html");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true marks the menu key as handled, so it is not passed on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mMenu.doMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** User Interface */
	private final class UI extends HelperUI {
		public UI(Activity activity) {
			super(activity);
			format();
		}

		public void format() {
		}

		public WebView web_view;
	}
}
