/*
 * Declares the result callbacks that the logic-layer managers invoke to report outcomes, such as
 * login, registration, listing, transfers, deletion and space queries. Most responses put an
 * integer error code first, and the transfer callbacks also carry a task id so the receiver can
 * match them to a task. LoginManager calls onLogin, onRegister, onRelogin and onLogout on the same
 * thread that made the request.
 */
package com.dallario.tpan.logic;

import com.dallario.tpan.model.protos.Appsvr;

import java.io.File;

/**
 * 此接口定义了各服务(如LoginManager, TaskManager)的响应回调函数
 */

public interface ICallBackForLogic {
	// 登录的响应
	public void onLogin(int err_code, String session_id, String sid,
			String passport, int user_status);

	// 注册的响应
	public void onRegister(int err_code, String error_info);

	// 重登陆的响应
	public void onRelogin(int err_code, String session_id);

	/**
	 * Logout response; LoginManager passes its integer result code and the session id it was asked
	 * to end.
	 */
	public void onLogout(int err_code, String session_id);

	// 列文件的响应
	public void onList(int err_code, Appsvr.ListResponse req_res);

	// 传上文件的响应
	public void onUploadStart(int task_id);

	/**
	 * Upload response, carrying the raw response bytes for the given task.
	 */
	public void onUpload(int err_code, byte[] data, int task_id);

	/**
	 * Download start notification for the given task, sent before any download progress.
	 */
	public void onDownloadStart(final int task_id);

	// 下载文件的响应
	public void onDownload(int err_code, File file, int task_id, int thumb_type);

	// 删除文件/目录的响应
	public void onDelete(int err_code, String file_id, int request_code);

	// 建目录的响应
	public void onMkDir(int err_code, byte[] data);

	// 完成任务的通知
	public void onCompleteTask(int result, int task_id);

	// 得到空间信息的
	public void onGetSpace(int err_code,
			Appsvr.GetSpaceResponse get_space_response);

	// 下载文件缩略图的响应
	public void onDownloadThumbsFinish(final int err_code,
			final int request_code);

	// 下载进度的通知
	public void download_progress(long block_size, long download_size,
			long total_size, int task_id, int thumb_type);

	// 下载文件缩略图的进度通知
	public void download_thumbs_progress();

	// 传上进度的通知
	public void upload_progress(long block_size, long uploaded_size,
			long total_size, int task_id);
}
