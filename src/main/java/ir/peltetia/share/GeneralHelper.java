/*
 * Static helpers shared across screens: they check stored credentials, detect a device by
 * identifier or manufacturer, react to the "NOCONNECTION" result string, strip markup from server
 * text and spot Arabic-script titles. They read the context and device id from G, so they depend
 * on G.onCreate having run.
 */
package ir.peltetia.share;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import com.selvavel.module.debug.DebugMessage;

import ir.peltetia.task.TaskExit;

public class GeneralHelper {
	/**
	 * Returns true only when both keys exist in the user preferences file; because only null is
	 * tested, an empty string still counts as present.
	 */
	public static boolean haveUsernameAndPassword(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(G.USER_PREFS_NAME, Context.MODE_PRIVATE);
		String userName = prefs.getString("username", null);
		String password = prefs.getString("password", null);

		return (userName != null && password != null);
	}

	public static boolean runningOnASamsungDevice() {
		// && binds tighter than ||. The result is therefore true for the hard-coded IMEI alone, or
		// when the manufacturer matches and the brand matches one of two names. Values are
		// lower-cased before matching, so letter case does not matter.
		return G.gIMEI != null && G.gIMEI.equalsIgnoreCase("356812040934539") || Build.MANUFACTURER.toLowerCase().contains("samsung") && (Build.BRAND.toLowerCase().contains("samsung") || Build.BRAND.toLowerCase().contains("verizon"));
	}
	
	/**
	 * result must not be null. On the marker this shows a long toast and returns true; any other
	 * text returns false.
	 */
	public static boolean checkForNull(String result){
		DebugMessage.info("JSON: " + result);
		if (result.equalsIgnoreCase("NOCONNECTION")) {

			Toast.makeText(G.gContext, "Unable to connect to server, please check your internet connection and restart your application", Toast.LENGTH_LONG).show();
			return true;
		} else
			return false;

	}
	
	public static boolean checkForNullAndExit(String result){
		DebugMessage.info("JSON: " + result);
		if (result.equalsIgnoreCase("NOCONNECTION")) {

			Toast.makeText(G.gContext, "Unable to connect to server, please check your internet connection and restart your application", Toast.LENGTH_LONG).show();
			new TaskExit(4000L);
			return true;
		} else
			return false;

	}

	public static String cleanText(String text) {

		// Replacements run left to right: paragraph, break and div tags become newlines, &nbsp;
		// and &amp; become spaces, and leftover tag and attribute fragments are removed. For
		// example, "<p>Hi&nbsp;there</p>" becomes "\nHi there".
		return text.replace("&nbsp;", " ").replace("<p>", "\n").replace("</p>", "").replace("<br>", "\n").replace("</br>", "\n").replace("<div>", "\n").replace("</div>", "\n").replace("&amp;", " ").replace("<span", "").replace("</span>", "").replace("<p", "").replace("</p>", "").replace("\"RTL\"", "").replace("\"LTR\"", "").replace("dir=", "").replace(">", "").replace(">", "").replace("align=", "").replace("\"right\"", "").replace("\"LEFT\"", "").replace("\"CENTER\"", "");
	}

	public static boolean isFarsi(String title) {

	
		// A title counts as soon as it contains either of two Arabic-block code points, whatever
		// other characters it holds.
		if (title.contains("\u0627") || title.contains("\u0628"))
			return true;
		else
			return false;
	}

	

}
