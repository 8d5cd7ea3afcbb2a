/*
 * Sets up a web-service task with the request from WebServiceShell.mUpdateList and one packages
 * argument.
 */
package ir.peltetia.task;

import com.selvavel.module.task.TaskWebService;

import ir.peltetia.share.WebServiceShell;

public class TaskUpdateList extends TaskWebService {

	public TaskUpdateList() {
		mRequest = WebServiceShell.mUpdateList();
		pArguments = new CustomMethodArguments();
	}
	
	public CustomMethodArguments getArguments() {
		return (CustomMethodArguments) pArguments;
	}
	
	public final class CustomMethodArguments extends TaskWebService.MethodArguments {
		/**
		 * Set by TaskFetchPackageList to the map2string text of every installed package name
		 * paired with its version code.
		 */
		public String packages;
	}
}
