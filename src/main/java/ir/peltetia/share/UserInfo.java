package ir.peltetia.share;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's saved state: the cookie kept in the USER preferences.
 */
public class UserInfo {

	public static void initialize() {
		SharedPreferences prefs = G.gContext.getSharedPreferences(G.USER_PREFS_NAME, Context.MODE_PRIVATE);
		WebServiceShell.mGeneralCookie = prefs.getString(G.PREFS_COOKIE, "");
	}
}
