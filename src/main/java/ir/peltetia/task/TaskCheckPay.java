/*
 * Sets up a web-service task with the request from WebServiceShell.mCheckPay and imei and resnum
 * arguments.
 */
package ir.peltetia.task;

import com.selvavel.module.task.TaskWebService;

import ir.peltetia.share.WebServiceShell;

public class TaskCheckPay extends TaskWebService {

	public TaskCheckPay() {
		mRequest = WebServiceShell.mCheckPay();
		pArguments = new CustomMethodArguments();
	}
	
	public CustomMethodArguments getArguments() {
		return (CustomMethodArguments) pArguments;
	}
	
	public final class CustomMethodArguments extends TaskWebService.MethodArguments {
		/**
		 * Both fields start as empty strings, while the fields of the other tasks' arguments start
		 * as null.
		 */
		public String imei = "";
		public String resnum = "";
	}
}
