/*
 * Shows the usage help page from the app's assets in a web view; the menu key opens the shared
 * PeltetiaMenu.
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

public class ActivityUsage extends Activity {

	
	private UI mUI = null;
	private PeltetiaMenu mMenu = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_usage);
        setContentView(R.layout.form_about);
        
        mUI = new UI(this);
        mMenu = new PeltetiaMenu(this);
        
        // The shared current-activity reference is set so other code reaches this screen.
        G.gCurrentActivity = this;
        
        mUI.web_view.loadUrl("file:///android_asset/html/usage.html");
	}
	
	@Override
	public boolean onKeyDown(int keyCode , KeyEvent event){
		// The menu key is consumed after opening the menu; other keys get the default handling.
		if( keyCode == KeyEvent.KEYCODE_MENU){
			mMenu.doMenu();
			return true;	
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
    private final class UI extends HelperUI{
    	public WebView web_view;
    	
    	public UI(Activity act)
    	{
    		super(act);
    		format();
    	}	
    	
    	public void format(){
    	}
    }	
	

}
