/*
 * Sets up a web-service task with the request from WebServiceShell.mCategoryList and a single
 * parent_cid argument.
 */
package ir.peltetia.task;

import com.selvavel.module.task.TaskWebService;

import ir.peltetia.share.WebServiceShell;

public class TaskCategoryList extends TaskWebService {

	public TaskCategoryList() {
		mRequest = WebServiceShell.mCategoryList();
		pArguments = new CustomMethodArguments();
	}
	
	/**
	 * The cast holds because the constructor sets pArguments to this type.
	 */
	public CustomMethodArguments getArguments() {
		return (CustomMethodArguments) pArguments;
	}
	
	public final class CustomMethodArguments extends TaskWebService.MethodArguments {
		public String parent_cid;
	}
}
