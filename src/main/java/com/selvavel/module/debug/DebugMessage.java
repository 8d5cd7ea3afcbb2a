/*
 * Logs through android.util.Log with each message prefixed by the calling class, method and line,
 * read from the current thread's stack trace. pReplaceMap shortens the class name and
 * pDisableDebug silences every level.
 */
package com.selvavel.module.debug;

import android.util.Log;

import java.util.HashMap;

public class DebugMessage {
	/**
	 * Frame of the caller, valid only while each getter is reached via format and one public log
	 * method; any extra call in that chain shifts it.
	 */
	private static final int DEPTH = 5;
	
	public static String pLogTag = "LOG";
	public static boolean pDisableDebug = false;
	public static HashMap<String, String> pReplaceMap = new HashMap<String, String>();
	
	
	private static String getClassName() {
		return Thread.currentThread().getStackTrace()[DEPTH].getClassName();
	}
	
	private static String getMethodName() {
		return Thread.currentThread().getStackTrace()[DEPTH].getMethodName();
	}
	
	private static String getLineNumber() {
		return String.valueOf(Thread.currentThread().getStackTrace()[DEPTH].getLineNumber());
	}
	
	private static String format() {
		String classname = getClassName();
		
		for (String key : pReplaceMap.keySet()) {
			String value = pReplaceMap.get(key);
	    	classname = classname.replace(key, value);
		}
		
		String dump = classname + "::" + getMethodName() + "(" + getLineNumber() + "): ";
		
		int len = dump.length();
		// Pads to 70 columns: a 40-character prefix gets 30 spaces; one of 70 or more gets none.
		for (int i=len; i<70; i++) {
			dump += " ";
		}
		
		return dump;
	}

	public static void info(String msg) { 
		if (!pDisableDebug) Log.i(pLogTag, format() + msg);
	}

	public static void verbose(String msg) { 
		if (!pDisableDebug) Log.v(pLogTag, format() + msg);
	}
	
	public static void warn(String msg) { 
		if (!pDisableDebug) Log.w(pLogTag, format() + msg);
	}

	public static void error(String msg) { 
		if (!pDisableDebug) Log.e(pLogTag, format() + msg);
	}
	
	public static void debug(String msg) { 
		if (!pDisableDebug) Log.d(pLogTag, format() + msg);
	}
}
