/*
 * Holds a request's address and text encoding (UTF-8 by default) and its status codes: 0 and 1 for
 * completed states, -1xx for errors and -2xx for caught exceptions.
 */
package com.selvavel.module.webservice;

import org.apache.http.protocol.HTTP;

public class HttpJsonWebService {

	public String pUrl;
	public String pEncodeMethod = HTTP.UTF_8;

	/** State */
	public static final int SUCCESS = 0;

	public static final int CATCH = 1;

	/** Error */
	public static final int ERROR_STREAM = -101;

	public static final int ERROR_TIMEOUT = -104;

	/** Exception */
	public static final int ERROR_EXCEPTION_STATE = -201;
	public static final int ERROR_EXCEPTION_IO = -202;
	public static final int ERROR_EXCEPTION_ENCODING = -203;

}
