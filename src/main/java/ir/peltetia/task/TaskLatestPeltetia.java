/*
 * Sets up a web-service task with the request from WebServiceShell.mLatestPeltetia.
 */
package ir.peltetia.task;

import com.selvavel.module.task.TaskWebService;

import ir.peltetia.share.WebServiceShell;

public class TaskLatestPeltetia extends TaskWebService {

	public TaskLatestPeltetia() {
		mRequest = WebServiceShell.mLatestPeltetia();
		pArguments = new CustomMethodArguments();
	}
	
	public CustomMethodArguments getArguments() {
		return (CustomMethodArguments) pArguments;
	}
	
	/**
	 * Adds no fields, so getArguments offers only what the base MethodArguments holds.
	 */
	public final class CustomMethodArguments extends TaskWebService.MethodArguments {
		
	}
}
