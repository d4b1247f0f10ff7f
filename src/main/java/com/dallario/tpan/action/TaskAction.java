/*
 * Holds a task host and a complete-task path beside a close helper that returns null; no method
 * here sends a request.
 */
package com.dallario.tpan.action;

import com.dallario.tpan.util.HttpRequest;

public class TaskAction {
	
	// base url
	private final String TASK_HOST = "http://task.files.example";
	
	// path
	private final String COMPLETE_TASK_PATH = "/complete-task";
	
	public TaskAction() {
		
	}
	
	
	
	private HttpRequest close_request(HttpRequest hr) {
		if (hr != null) hr.close();
		return null;
	}
}
