/*
 * Sets up a web-service task with the request from WebServiceShell.mAdvertList and an argument
 * holder for page, limit, cid, sorting and keyword values.
 */
package ir.peltetia.task;

import com.selvavel.module.task.TaskWebService;

import ir.peltetia.share.WebServiceShell;

public class TaskAdvertList extends TaskWebService {

	public TaskAdvertList() {
		mRequest = WebServiceShell.mAdvertList();
		pArguments = new CustomMethodArguments();
	}
	
	/**
	 * The cast holds because the constructor stores a CustomMethodArguments in pArguments.
	 */
	public CustomMethodArguments getArguments() {
		return (CustomMethodArguments) pArguments;
	}
	
	public final class CustomMethodArguments extends TaskWebService.MethodArguments {
		public String page;
		public String limit;
		public String cid;
		public String sortby;
		public String sorttype;
		public String keyword;
	}
}
