/*
 * Runs one web request on a background thread. A subclass supplies mRequest and pArguments, and
 * the caller sets pListener and pMessageId before calling execute. doInBackground turns the
 * arguments' public fields into request parameters, sends them and keeps the response in mResult.
 * onPostExecute then cancels the timeout and hands the finished task to the listener.
 */
package com.selvavel.module.task;

import android.os.AsyncTask;

import com.selvavel.module.webservice.HttpJsonWebRequest;
import com.selvavel.module.webservice.HttpJsonWebService;

import ir.peltetia.share.G;
import ir.peltetia.share.GeneralHelper;
import ir.peltetia.task.TaskTimeout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class TaskWebService extends AsyncTask<Void, Void, Void>
		implements CustomTask, TaskTimeout.Listener {

	// ////////////////////////////////////////
	// Argument Structure
	// ////////////////////////////////////////
	public abstract class MethodArguments {

	}

	/**
	 * Shared by all tasks and read when each task's doInBackground builds its TaskTimeout.
	 */
	public static int pTimeout = 100;

	// ////////////////////////////////////////
	// Initial
	// ////////////////////////////////////////
	protected HttpJsonWebRequest mRequest = null;
	public CustomTask.Listener pListener;
	public int pMessageId;
	/**
	 * Stays at this marker unless communicate returns SUCCESS or CATCH, so a failed request still
	 * yields a non-null result.
	 */
	public String mResult = "NOCONNECTION";
	private TaskTimeout mTimeout;
	public MethodArguments pArguments;

	@Override
	public void onTimeout() {
		G.gHandler.post(new Runnable() {

			@Override
			public void run() {
				GeneralHelper.checkForNull("NOCONNECTION");
			}
		});
	}

	public String getResult() {
		return mResult;
	}

	public String getParamDump() {
		if (mRequest == null)
			return "Request NULL";
		return mRequest.getParamDump();
	}

	@Override
	protected void onPostExecute(Void nothing) {
		// mTimeout is created in doInBackground, which runs before this method.
		mTimeout.cancel();
		if (pListener != null)
			pListener.onTaskFinished(this, pMessageId);
	}

	// ////////////////////////////////////////
	// Main
	// ////////////////////////////////////////
	@Override
	protected Void doInBackground(Void... params) {

		mTimeout = new TaskTimeout(this, pTimeout);

		// Every public field of the arguments object becomes a request parameter
		List<NameValuePair> _ListParams = new ArrayList<NameValuePair>();
		Field[] _Fields = pArguments.getClass().getFields();

		for (Field field : _Fields) {
			try {
				String _FieldName = field.getName();
				// Each public field is read as a String; a null field becomes a pair with a null
				// value.
				String _FieldValue = (String) field.get(pArguments);
				_ListParams.add(new BasicNameValuePair(_FieldName, _FieldValue));
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		}

		// mRequest must already be set by the subclass; communicate runs synchronously on this
		// background thread.
		mRequest.pValues = _ListParams;
		int _Result = mRequest.communicate();

		if (_Result == HttpJsonWebService.SUCCESS
				|| _Result == HttpJsonWebService.CATCH) {
			mResult = mRequest.getResult();
		}

		return null;
	}
}
