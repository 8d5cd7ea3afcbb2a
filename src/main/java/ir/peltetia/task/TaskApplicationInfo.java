/*
 * Sets up a web-service task with the request from WebServiceShell.mApplicationInfo, and arguments
 * naming the package and nid to look up.
 */
package ir.peltetia.task;

import com.selvavel.module.task.TaskWebService;

import ir.peltetia.share.WebServiceShell;

public class TaskApplicationInfo extends TaskWebService {

	public TaskApplicationInfo() {
		mRequest = WebServiceShell.mApplicationInfo();
		pArguments = new CustomMethodArguments();
	}
	
	/**
	 * The cast holds because the constructor always puts a CustomMethodArguments in pArguments.
	 */
	public CustomMethodArguments getArguments() {
		return (CustomMethodArguments) pArguments;
	}
	
	public final class CustomMethodArguments extends TaskWebService.MethodArguments {
		public String packagename; // package name
		public String nid;
	}
}
