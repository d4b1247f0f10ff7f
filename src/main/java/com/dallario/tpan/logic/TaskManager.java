/*
 * Keeps the logic callback and creates a TaskAction at construction; the Context argument is
 * accepted but not stored.
 */
package com.dallario.tpan.logic;

import android.content.Context;

import com.dallario.tpan.action.TaskAction;

public class TaskManager {
	private static final String TAG = "TpanServ.TaskManager";

	// 执行列文件相关HTTP请求的Action
	private TaskAction m_TaskAction = null;

	private ICallBackForLogic m_Callback = null;

	public TaskManager(Context context, ICallBackForLogic callback) {
		m_Callback = callback;


		// 创建TaskAction的实例，可以把TaskAction当成一个比TaskManager更底层的服务
		m_TaskAction = new TaskAction();

	}

}
