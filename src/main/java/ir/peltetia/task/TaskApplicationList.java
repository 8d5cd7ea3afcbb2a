/*
 * Sets up a web-service task with the request from WebServiceShell.mApplicationList. It takes the
 * same paging, category, sorting and keyword fields as TaskAdvertList.
 */
package ir.peltetia.task;

import com.selvavel.module.task.TaskWebService;

import ir.peltetia.share.WebServiceShell;

public class TaskApplicationList extends TaskWebService {

	public TaskApplicationList() {
		mRequest = WebServiceShell.mApplicationList();
		pArguments = new CustomMethodArguments();
	}
	
	/**
	 * The cast holds because pArguments is set to a CustomMethodArguments in the constructor.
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
