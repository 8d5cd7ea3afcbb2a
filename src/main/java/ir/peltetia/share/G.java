/*
 * Application subclass that keeps the program's build switches, server paths, preference names and
 * a set of static globals that other code reads directly. When the process starts, onCreate fills
 * these globals in a fixed order: context, fonts, user info, preferences, installed packages and
 * device identifiers. It then hands configuration to the shared library modules through
 * setupModules and finally starts the background package-list task. Every global is a mutable
 * static, so code that reads one before onCreate has finished sees the null, empty or default
 * value declared here.
 */
package ir.peltetia.share;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.selvavel.module.debug.DebugJSON;
import com.selvavel.module.debug.DebugMessage;
import com.selvavel.module.downloadtask.DownloadTask;
import com.selvavel.module.downloadtask.ImageDownloader;
import com.selvavel.module.task.TaskWebService;
import com.selvavel.module.webservice.HttpJsonWebRequest;

import ir.peltetia.component.WidgetHeader;
import ir.peltetia.task.FetchedPackageList;
import ir.peltetia.task.TaskFetchPackageList;
import ir.peltetia.vending.R;

import java.util.HashMap;
import java.util.List;

public class G extends Application {

	//*****************Debug
	public static final boolean DISABLE_DEBUG = true;
	//*****************Ship
	public static final boolean MUST_CATCH = true;
	public static final boolean LEAVE_CATCH = true;
	public static final boolean MAIN_URL = true;
	public static final boolean ENABLE_CHECK_UPDATE = true;
	public static final boolean REAL_PRICE = true;
	
	/**
	 * setupModules copies both DROP_DOWNLOAD and its value into DownloadTask; nothing else in this
	 * class reads them.
	 */
	public static final boolean DROP_DOWNLOAD = false;
	public static final int DROP_DOWNLOAD_VALUE = 100;
	//*****************Samsung
	public static final String DEVELOPER_IMEI = "356812040934539";
	public static final boolean JUST_SAMSUNG = true;
	

	// **********************************************************************
	// ***************Query string
	public static final String QUERY_LIMIT = "15";
	public static final String QUERY_PAGE = "3";
	public static final String QUERY_TOPLIMIT = "5";
	public static final float NULL_FIELD_FLOAT = -255f;
	public static final int NULL_FIELD_INT = -255;
	public static final String NULL_FIELD_STRING = "_N_";
	public static final String AUTHENTICATION_FAILED = "authenticationFailed";

	// **********************************************************************
	// ***************Database
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "peltetia.db";
	/**
	 * These two preference file names are separate from the "PELTETIA" file opened in onCreate;
	 * GeneralHelper reads saved credentials from USER_PREFS_NAME.
	 */
	public static final String CATEGORIES_LAST_UPDATE_PREFS_NAME = "ir.peltetia.vending.CATEGORIES_LAST_UPDATE";
	public static final String USER_PREFS_NAME = "ir.peltetia.vending.USER";

	// **********************************************************************
	// ***************Webservice
	public static final String WEB_SERVICE_URI = "https://www.appstore.example";
	/**
	 * WebServiceShell gives this base address to its shared HttpJsonWebService. The WEB_SERVICE_*
	 * entries that start with a slash are relative paths, while WEB_SERVICE_URI and
	 * WEB_SERVICE_REGISTER_URI are full addresses.
	 */
	public static final String WEB_SERVICE_BASE_URI = "https://www.appstore.example/webservice/app";
	public static final String WEB_SERVICE_LOGIN = "/user/login";
	public static final String WEB_SERVICE_REGISTER_URI = "https://www.appstore.example/user/register";
	public static final String WEB_SERVICE_CATEGORIES = "/primary_content/list_categories";
	public static final String WEB_SERVICE_APPLICATIONS = "/primary_content/list.json";
	public static final String WEB_SERVICE_CHECK_UPDATE = "/primary_content/check_update";
	public static final String WEB_SERVICE_FEATURED_APPLICATIONS = "/primary_content/featured";
	public static final String WEB_SERVICE_APPLICATION_INFO = "/primary_content/get";
	public static final String WEB_SERVICE_PAY_INFO = "/primary_content/checkpay";
	public static final String PREFS_COOKIE = "cookie";
	
	//**********************************************************************
	//****************Application
	public static final String PACKAGE = "ir.peltetia.vending";
	
	
	// *****************************************************************************************
	// Globals /
	public static long gCategoryCatchTime = 0;
	public static Typeface gFontYekan = null;
	public static Typeface gFontEnglish = null;
	/**
	 * Set to the application itself at the start of onCreate, so it stays valid for the life of
	 * the process; GeneralHelper uses it to show toasts.
	 */
	public static Context gContext = null;
	/**
	 * Replaced in onCreate by the telephony device id, which can be null, so GeneralHelper checks
	 * it for null before comparing.
	 */
	public static String gIMEI = "";
	public static String gAndroidId = null;
	public static boolean gIsSamsung=false;
	public static boolean gIsAllowed=false;
	
	/**
	 * onCreate creates the editor once and every caller shares it, so changes staged by one caller
	 * are written together with any other caller's on the next commit or apply.
	 */
	public static SharedPreferences gSharedPreferences =null;
	public static SharedPreferences.Editor gPreferenceEditor=null;
	public static HashMap<String, String> gCategoryMap = new HashMap<String, String>();
	public static HashMap<String, String> gCategoryParent = new HashMap<String, String>();
	public static Activity gCurrentActivity = null;
	public static WidgetHeader gCurrentHeader = null;
	public static String gSeperator = ">";
	/**
	 * A single snapshot taken in onCreate; nothing in this class refreshes it when packages are
	 * installed or removed.
	 */
	public static List<PackageInfo> gInstalledApps = null;
	public static PackageManager gPackageManager = null;
	public static String gAppCategory = "134";
	public static String gGameCategory = "28";
	public static boolean gUpdateFetched = false;
	public static String gTestText = null;
	public static boolean gPackageFetched = false;
	public static TaskFetchPackageList gTaskFetchPackageList =null;
	public static FetchedPackageList gFetchedPackageList=null;
	public static boolean gFetchedWorking=false;
	/**
	 * Created during class initialization, so it binds to the looper of whichever thread first
	 * loads G.
	 */
	public static Handler gHandler=new Handler();
	/**
	 * DEBUG_DISABLE is a different flag from DISABLE_DEBUG above; setupModules passes only
	 * DISABLE_DEBUG to DebugMessage.
	 */
	public static final boolean SHIP_MODE=true;
	public static final boolean FINAL_SHIP=true;
	public static final boolean DEBUG_DISABLE = false;

	@Override
	public void onCreate() 
	{
		// Assigned first so that everything started later in this method can use the global
		// context.
		gContext = this;
		gFontYekan = Typeface.createFromAsset(getAssets(), "fonts/yekan.ttf");
		gFontEnglish = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-R.ttf");
		
		UserInfo.initialize();
		gSharedPreferences=getSharedPreferences("PELTETIA", Context.MODE_PRIVATE);
		
		gPreferenceEditor=gSharedPreferences.edit();

		
		gPackageManager = getPackageManager();
		DebugMessage.verbose("start get installed apps");
		// Flag 0 requests basic package info with no extra data; the verbose messages around the
		// call mark its start and end in the log.
		gInstalledApps = gPackageManager.getInstalledPackages(0);
		DebugMessage.verbose("end get installed apps");
		
		TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
        // The device id and Android ID must be read before setupModules, which copies both into
        // HttpJsonWebRequest.
        gIMEI = telephonyManager.getDeviceId();
        
        gAndroidId= Settings.Secure.getString(gContext.getContentResolver(),
                Settings.Secure.ANDROID_ID); 

        setupModules();
        
        
		// Started last, after setupModules has pointed DownloadTask at this task's info and
		// download directories.
		gTaskFetchPackageList=new TaskFetchPackageList();
		gTaskFetchPackageList.execute();
		
		
		
	}

	/**
	 * Copies configuration into the library modules' static fields. The values are snapshots: if
	 * gIMEI or gAndroidId is reassigned later, HttpJsonWebRequest keeps the references it received
	 * here.
	 */
	public void setupModules() 
	{
		// ********************************************************* DEBUG
		DebugMessage.pLogTag="PELTETIA";
		DebugMessage.pDisableDebug=DISABLE_DEBUG;
		// Registers prefix substitutions; the two com.selvavel.peltetia prefixes both map to the
		// same short form "I.".
		DebugMessage.pReplaceMap.put("com.selvavel.module.", "M.");
		DebugMessage.pReplaceMap.put("com.selvavel.peltetia.forms.", "I.");
		DebugMessage.pReplaceMap.put("com.selvavel.peltetia.", "I.");

		// ********************************************************* IMAGE
		// DOWNLOADER
		ImageDownloader.pPathTemp = "peltetia/image/temp";
		ImageDownloader.pPathFinal = "peltetia/image";
		ImageDownloader.pReplaceMap.put("http://www.appstore.example/sites/default/files/imagecache/small_mob/", "");
		ImageDownloader.pEmptyResourceId = R.drawable.icon_empty;

		// ********************************************************* HTTP JSON
		// WEB
		HttpJsonWebRequest.pPathCatch = "peltetia/catch";
		HttpJsonWebRequest.pMustCatch = MUST_CATCH;
		HttpJsonWebRequest.pIMEI = gIMEI;
		HttpJsonWebRequest.pAndroidId = gAndroidId;

		// ********************************************************* WEBSERVICE
		TaskWebService.pTimeout = 20000;
		
		// ******************************************************* DOWNLOAD TASK
		DownloadTask.pPathDownloadTemp="peltetia/v2/temp";
		// Reuses TaskFetchPackageList's directory constants, so both components use the same info
		// and download locations.
		DownloadTask.pPathDownloadInfo=TaskFetchPackageList.DIRECTORY_INFO;
		DownloadTask.pPathDownloadFinal=TaskFetchPackageList.DIRECTORY_DOWNLOAD;
		DownloadTask.pDropDownload=DROP_DOWNLOAD;
		DownloadTask.pDropDownloadValue=DROP_DOWNLOAD_VALUE;
		
		//******************************************************** DEBUG JSON
		DebugJSON.pPathDump="peltetia/debug";
	}
}
