/*
 * Sends one form-encoded POST per communicate call and maps the outcome to HttpJsonWebService
 * status codes. With caching on and an expiry set, it first looks for a fresh cached answer named
 * after the method and parameters. After a network success it stores the raw answer bytes under
 * that name. The device ids go into every body but not into the cache name. communicate is
 * synchronized; mResult holds the last answer read, and an error leaves it as it was.
 */
package com.selvavel.module.webservice;

import com.selvavel.module.helper.HelperFileIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * POSTs pValues, form-encoded, to the service's pUrl + pMethod. With pMustCatch, answers are kept
 * in pPathCatch and served from there, as CATCH, until they are pExpireTime milliseconds old.
 */
public class HttpJsonWebRequest {
	public static String pPathCatch = "";
	public static boolean pMustCatch = false;
	public static String pIMEI = "";
	public static String pAndroidId = "";

	/**
	 * The limit is 20 seconds for connecting and for each read; running out gives ERROR_TIMEOUT.
	 */
	private static final int TIMEOUT = 20000;

	public String pMethod = "";
	public long pExpireTime = 0;
	public List<NameValuePair> pValues = new ArrayList<NameValuePair>();

	private final HttpJsonWebService mService;
	private String mResult = null;

	public HttpJsonWebRequest(HttpJsonWebService service) {
		mService = service;
	}

	public String getResult() {
		return mResult;
	}

	/**
	 * name=value pairs of the request, joined by '&', not encoded.
	 */
	public String getParamDump() {
		StringBuilder dump = new StringBuilder();
		for (NameValuePair pair : pValues) {
			if (dump.length() > 0)
				dump.append('&');
			dump.append(pair.getName()).append('=').append(pair.getValue());
		}
		return dump.toString();
	}

	public synchronized int communicate() {
		File catchFile = null;
		if (pMustCatch && pExpireTime > 0) {
			catchFile = new File(HelperFileIO.makeDirectory(pPathCatch), catchName());
			// A missing file's lastModified is 0, so the exists check decides. With pExpireTime at
			// 60,000, a file written 30 seconds ago is served.
			long age = System.currentTimeMillis() - catchFile.lastModified();
			if (catchFile.exists() && age < pExpireTime) {
				try {
					mResult = new String(HelperFileIO.readAll(new FileInputStream(catchFile)), "UTF-8");
					return HttpJsonWebService.CATCH;
				} catch (IOException e) {
					// An unreadable cached file is dropped, and the request goes to the network.
					catchFile.delete();
				}
			}
		}

		HttpURLConnection connection = null;
		try {
			List<NameValuePair> values = new ArrayList<NameValuePair>(pValues);
			// The ids are added to a copy, so pValues, and with it the cache name, stay without
			// them.
			values.add(new BasicNameValuePair("device_imei", pIMEI));
			values.add(new BasicNameValuePair("android_id", pAndroidId));
			byte[] body = encode(values).getBytes(mService.pEncodeMethod);

			connection = (HttpURLConnection) new URL(mService.pUrl + pMethod).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=" + mService.pEncodeMethod);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();

			// Any status other than 200 counts as a stream error.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return HttpJsonWebService.ERROR_STREAM;
			byte[] answer = HelperFileIO.readAll(connection.getInputStream());
			mResult = new String(answer, mService.pEncodeMethod);

			// The answer stands even when it can't be kept.
			if (catchFile != null)
				try {
					HelperFileIO.writeFile(catchFile, answer);
				} catch (IOException e) {
				}
			return HttpJsonWebService.SUCCESS;
		} catch (SocketTimeoutException e) {
			return HttpJsonWebService.ERROR_TIMEOUT;
		} catch (UnsupportedEncodingException e) {
			return HttpJsonWebService.ERROR_EXCEPTION_ENCODING;
		} catch (IllegalStateException e) {
			return HttpJsonWebService.ERROR_EXCEPTION_STATE;
		} catch (IOException e) {
			return HttpJsonWebService.ERROR_EXCEPTION_IO;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private String encode(List<NameValuePair> values) throws UnsupportedEncodingException {
		StringBuilder form = new StringBuilder();
		for (NameValuePair pair : values) {
			if (form.length() > 0)
				form.append('&');
			// A pair with a null value is sent as its name followed by '='.
			String value = pair.getValue() == null ? "" : pair.getValue();
			form.append(URLEncoder.encode(pair.getName(), mService.pEncodeMethod)).append('=')
					.append(URLEncoder.encode(value, mService.pEncodeMethod));
		}
		return form.toString();
	}

	/** The kept answer's name: the method and a hash of the parameters. */
	private String catchName() {
		// The same method and parameters always give the same name; method list with hash -42
		// gives list_-42.
		return HelperFileIO.stripUrlForFilename(pMethod + "_" + getParamDump().hashCode());
	}
}
