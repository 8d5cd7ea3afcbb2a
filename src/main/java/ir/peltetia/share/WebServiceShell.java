/*
 * Builds and hands out the request objects used to talk to the web service. A single
 * HttpJsonWebService aimed at G.WEB_SERVICE_BASE_URI is created while the class initializes. Each
 * accessor lazily builds one HttpJsonWebRequest on its first call, sets its method path and expiry
 * time, and returns that same object on every later call. The public fields and the installing map
 * are shared static state for other code to fill.
 */
package ir.peltetia.share;

import com.selvavel.module.downloadtask.DownloadTask;
import com.selvavel.module.webservice.HttpJsonWebRequest;
import com.selvavel.module.webservice.HttpJsonWebService;

import java.util.HashMap;

public class WebServiceShell {
	
	public static HttpJsonWebService mHttpJsonWebService;
 	
	private static HttpJsonWebRequest mApplicationList = null;
	private static HttpJsonWebRequest mAdvertList = null;
	private static HttpJsonWebRequest mApplicationInfo = null;
	private static HttpJsonWebRequest mCategoryList = null;
	private static HttpJsonWebRequest mUpdateList = null;
	private static HttpJsonWebRequest mLatestPeltetia = null;
	private static HttpJsonWebRequest mCheckPay = null;
	public static HttpJsonWebRequest mInfoRequest;
	public static HttpJsonWebRequest mPayRequest;
	public static String mGeneralCookie="";
	public static HttpJsonWebRequest mCatUpdateRequest;
	
	/**
	 * Shared map from string keys to DownloadTask objects; nothing in this class reads or writes
	 * it.
	 */
	public static HashMap<String, DownloadTask> installing= new HashMap<String, DownloadTask>();
	
	/**
	 * MIN_FACTOR is 1000*60 = 60000. Because it is a long, the products below use long arithmetic;
	 * for example, APPLICATION_INFO = 60000*60*24*30 = 2,592,000,000, which would not fit in an
	 * int.
	 */
	static private long MIN_FACTOR=1000*60;
	
	private static long APPLICATION_LIST=MIN_FACTOR*60*24;
	private static long APPLICATION_INFO=MIN_FACTOR*60*24*30;
	private static long CATEGORY_LIST=MIN_FACTOR*60*24;
	private static long UPDATE_LIST=MIN_FACTOR*60*24;
	/**
	 * The last two expiry times are zero, unlike the day-scale values above; HttpJsonWebRequest
	 * decides what zero means.
	 */
	private static long LATEST_PELTETIA=0;
	private static long CHECK_PAY=0;
	
	/**
	 * Created during class initialization, which happens on the first call to any accessor, so
	 * mHttpJsonWebService is set before any request is built.
	 */
	private static WebServiceShell _instance = new WebServiceShell();
	
	
	public WebServiceShell(){
		mGlobalHttpJsonWebService();
		
	}
	
	
	/**
	 * Replaces the shared service; requests already cached in the fields below are not recreated
	 * by this call.
	 */
	public static void mGlobalHttpJsonWebService(){
		mHttpJsonWebService=new HttpJsonWebService();
		mHttpJsonWebService.pUrl=G.WEB_SERVICE_BASE_URI;
	}
	
	/**
	 * The first call builds the request and later calls return the same object, so any setting a
	 * caller changes on it carries over to every later caller.
	 */
	public static HttpJsonWebRequest mApplicationList()
	{
		if(mApplicationList!=null)
		{
			return mApplicationList;
		}
		else
		{
			mApplicationList=new HttpJsonWebRequest(mHttpJsonWebService);
			mApplicationList.pMethod="/methods_v2/application_list.json";
			
			
			mApplicationList.pExpireTime=APPLICATION_LIST;
			
			return mApplicationList;
		}
	}
	

	
	/**
	 * Uses the same endpoint path and expiry time as mApplicationList but is a separate object, so
	 * changing one does not alter the other.
	 */
	public static HttpJsonWebRequest mAdvertList()
	{
		if(mAdvertList!=null)
		{
			return mAdvertList;
		}
		else
		{
			mAdvertList=new HttpJsonWebRequest(mHttpJsonWebService);
			mAdvertList.pMethod="/methods_v2/application_list.json";
			
			
			mAdvertList.pExpireTime=APPLICATION_LIST;
			
			return mAdvertList;
		}
	}
	
	public static HttpJsonWebRequest mCheckPay()
	{
		if(mCheckPay!=null)
		{
			return mCheckPay;
		}
		else
		{
			mCheckPay=new HttpJsonWebRequest(mHttpJsonWebService);
			mCheckPay.pMethod="/methods_v2/check_pay";
			
			
			mCheckPay.pExpireTime=CHECK_PAY;
			
			return mCheckPay;
		}
	}
	
	/**
	 * Thirty-day expiry time, the longest in this class.
	 */
	public static HttpJsonWebRequest mApplicationInfo()
	{
		if(mApplicationInfo!=null){
			return mApplicationInfo;
		}
		else{
			mApplicationInfo=new HttpJsonWebRequest(mHttpJsonWebService);
			mApplicationInfo.pMethod="/methods_v2/application_info";
			
			
			mApplicationInfo.pExpireTime=APPLICATION_INFO;
			
			return mApplicationInfo;
		}
	}
	
	public static HttpJsonWebRequest mCategoryList()
	{
		if(mCategoryList!=null)
		{
			return mCategoryList;
		}
		else
		{
			mCategoryList=new HttpJsonWebRequest(mHttpJsonWebService);
			mCategoryList.pMethod="/methods_v2/category_list";
			
			
			mCategoryList.pExpireTime=CATEGORY_LIST;
			
			return mCategoryList;
		}
	}
	
	public static HttpJsonWebRequest mUpdateList()
	{
		if(mUpdateList!=null)
		{
			return mUpdateList;
		}
		else
		{
			mUpdateList=new HttpJsonWebRequest(mHttpJsonWebService);
			mUpdateList.pMethod="/methods_v2/update_list";
			
			
			mUpdateList.pExpireTime=UPDATE_LIST;
			
			return mUpdateList;
		}
	}
	
	public static HttpJsonWebRequest mLatestPeltetia()
	{
		if(mLatestPeltetia!=null)
		{
			return mLatestPeltetia;
		}
		else
		{
			mLatestPeltetia=new HttpJsonWebRequest(mHttpJsonWebService);
			mLatestPeltetia.pMethod="/methods_v2/latest_peltetia";
			
			
			mLatestPeltetia.pExpireTime=LATEST_PELTETIA;
			
			return mLatestPeltetia;
		}
	}

	
	
	

}
