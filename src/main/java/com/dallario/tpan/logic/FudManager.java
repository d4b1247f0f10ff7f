/*
 * Moves file data between the device and the server: downloads, uploads, thumbnail fetches and
 * direct file URLs. Each operation opens the file through AppAction to get a FileToken, transfers
 * data through FudAction with that token, and then closes the file through AppAction with the same
 * session and file name. The asynchronous methods report start, progress (through
 * m_ProgressCallback) and the final result to the ICallBackForLogic given at construction. The
 * _sync methods call no result callback and only return a code. Codes are integers: 0 is success,
 * server and exception error codes pass through unchanged, -1 covers other failures and -3 a write
 * that ran out of memory. Cancels are passed to FudAction by request_code.
 */
package com.dallario.tpan.logic;

import android.content.Context;
import android.util.Log;

import com.dallario.tpan.action.AppAction;
import com.dallario.tpan.action.FudAction;
import com.dallario.tpan.exception.BadRequestException;
import com.dallario.tpan.exception.CancelRequestException;
import com.dallario.tpan.exception.NoSpaceException;
import com.dallario.tpan.model.protos.Appsvr;
import com.dallario.tpan.model.protos.Common;
import com.dallario.tpan.model.protos.Fudsvr;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FudManager {

	// ===========================================================
	// Constants
	// ===========================================================
	private static final String TAG = "TpanServ.FudManager";

	// ===========================================================
	// Fields
	// ===========================================================
	private ICallBackForLogic m_Callback; // 回调接口
	private FudAction m_FudAction; // 执行command类
	private AppAction m_AppAction;
	/**
	 * Cancel flags for thumbnail downloads, keyed by request code.
	 */
	private Map<Integer, Boolean> m_DownThumbInterruptFlagQueue; // 缩略图下载取消标记
	
	// ===========================================================
	// Constructors
	// ===========================================================	
	public FudManager(Context context,ICallBackForLogic callback) {
		
		
		
		m_Callback = callback;
		m_FudAction = new FudAction();
		m_AppAction = new AppAction();		
		
	}
	
	// ===========================================================
	// Progress CallBack
	// ===========================================================
	private FudAction.IProgressCallBack m_ProgressCallback = new FudAction.IProgressCallBack() {//中间层回调接口
		//上传进度回调
		@Override
		public void upload_progress(long block_size, long uploaded_size, long total_size, int request_code) {
			m_Callback.upload_progress(block_size, uploaded_size, total_size, request_code);
		}
		//下载进度回调
		@Override
		public void download_progress(long block_size, long download_size, long total_size, int request_code, int thumb_type) {
			m_Callback.download_progress(block_size, download_size, total_size, request_code, thumb_type);
		}
		//缩略图进度回调
		@Override
		public void download_thumbs_progress() {
			m_Callback.download_thumbs_progress();
		}
		
	};
		

	// ====================================================
	// 与外部交互的文件操作
	// ====================================================
	
	//同步方式下载文件
	public int download_sync(int request_code, String session_id, String parent_id, String file_path, String file_id,int thumb_type) {
		int retCode = 0;
		// Only the bare file name goes to the server on open and close; the full file_path is the
		// local target the data is written to.
		String file_name = new File(file_path).getName();

		Appsvr.OpenReadResponse openread_response = null;
		
		try {				
			openread_response = m_AppAction.open_read(session_id, parent_id, file_name, file_id);
		} catch (IOException ie) {		
			Log.e(TAG, ie.getMessage(),ie);
			retCode = -1;
		} catch (BadRequestException bre) {
			Log.e(TAG, bre.getMessage(), bre);
			retCode = bre.getErrorCode();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(),e);
			retCode = -1;
		}
		
		// Open failures return here, before openread_response (still null) is read.
		if (0 != retCode){
			return retCode;
		} 
		
		int errCode = openread_response.getError().getCode();
		if (errCode != 0) {
			return errCode;
		} 

		boolean isOldUser = false;
		
		Common.FileToken token = openread_response.getFileToken();
		//点对点下载
		try {
			// A site id of 0 together with block URLs selects the direct path: for thumb_type 0
			// the blocks are read straight from those URLs, otherwise the token is still used.
			// Example: site id 0, three URLs and thumb_type 0 reads the three URLs; the same
			// response with thumb_type 2 reads by token. Both set isOldUser, so neither closes the
			// file.
			if (token.getSiteId() == 0 && openread_response.getBlockUrlsCount() > 0) {
   			isOldUser = true;	                			
               if(thumb_type != 0) {                      		
               	m_FudAction.read(request_code, token, file_path, thumb_type, null);//中间处理
   				} else {
   					m_FudAction.read(request_code, openread_response.getBlockUrlsList(), file_path, null);//中间处理
   				}
            } else {                      		
          		m_FudAction.read(request_code, token, file_path, thumb_type, null);//中间处理
            }
		} catch (BadRequestException bre) {
			Log.e(TAG, bre.getMessage(), bre);
			retCode = bre.getErrorCode();
		} catch (CancelRequestException cre) {
			Log.e(TAG, cre.getMessage(), cre);
			retCode = cre.getErrorCode();
		} catch (NoSpaceException nse) {
			Log.e(TAG, nse.getMessage(), nse);
			retCode = nse.getErrorCode();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			retCode = -1;
		} catch (Error e) {
			Log.e(TAG, e.getMessage(), e);
			retCode = -1;
		}
		
		if (0 != retCode){
			return retCode;
		} 
		
		//新用户还需要关闭
		if (!isOldUser) {//判断是否是老版本，老版本无需关闭文件，因为进行点对点下载
		
			Appsvr.CloseFileResponse closefile_response = null;			
			try {
				closefile_response = m_AppAction.close_file(token, session_id, file_name);
			} catch (BadRequestException bre) {
				Log.e(TAG, bre.getMessage(), bre);
				retCode = bre.getErrorCode();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				retCode = -1;
			}

			if (0 != retCode){
				return retCode;
			}
			
			errCode = closefile_response.getError().getCode();	
		}

		// On the direct path this is still the open response's 0; otherwise it is the close
		// response's code.
		return errCode;		
	}
	
	public int download(int request_code, String session_id, String parent_id, String file_path, String file_id,int thumb_type) {

		int retCode = 0;

		// The start notice goes out before any network call, so the caller hears of the order even
		// if opening fails.
		m_Callback.onDownloadStart(request_code);// 通知上层订单为转等待 视图变化		
		File targetFile = new File(file_path);
		String file_name = targetFile.getName();

		Appsvr.OpenReadResponse openread_response = null;
		try {				
			openread_response = m_AppAction.open_read(session_id, parent_id, file_name, file_id);
		} catch (IOException ie) {		
			Log.e(TAG, ie.getMessage(),ie);
			retCode = -1;
		} catch (BadRequestException bre) {
			Log.e(TAG, bre.getMessage(), bre);
			retCode = bre.getErrorCode();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(),e);
			retCode = -1;
		}
		
		if (0 != retCode){
			// Every exit from this method calls onDownload once; failures pass a null file.
			m_Callback.onDownload(retCode, null, request_code, thumb_type);
			return retCode;
		} 
		
		int errCode = openread_response.getError().getCode();
		if (errCode != 0) {
			m_Callback.onDownload(errCode, null, request_code, thumb_type);
			return errCode;
		} else {

			boolean isOldUser = false;
			
			Common.FileToken token = openread_response.getFileToken();
			//点对点下载
			try {
				// Same path choice as download_sync, but with m_ProgressCallback so progress
				// reaches the caller.
				if (token.getSiteId() == 0 && openread_response.getBlockUrlsCount() > 0) {
        			isOldUser = true;		                			
                	if(thumb_type != 0) {                      		
                		m_FudAction.read(request_code, token, file_path, thumb_type, m_ProgressCallback);//中间处理
					} else {
						m_FudAction.read(request_code, openread_response.getBlockUrlsList(), file_path, m_ProgressCallback);//中间处理
					}
                } else {                      		
              		m_FudAction.read(request_code, token, file_path, thumb_type, m_ProgressCallback);//中间处理
                }
			} catch (BadRequestException bre) {
				Log.e(TAG, bre.getMessage(), bre);
				retCode = bre.getErrorCode();
			} catch (CancelRequestException cre) {
				Log.e(TAG, cre.getMessage(), cre);
				retCode = cre.getErrorCode();
			} catch (NoSpaceException nse) {
				Log.e(TAG, nse.getMessage(), nse);
				retCode = nse.getErrorCode();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				retCode = -1;
			}
			
			if (0 != retCode){
				m_Callback.onDownload(retCode, null, request_code, thumb_type);
				return retCode;
			} 
			
			//新用户还需要关闭
			if (!isOldUser) {//判断是否是老版本，老版本无需关闭文件，因为进行点对点下载
			
				Appsvr.CloseFileResponse closefile_response = null;			
				try {
					closefile_response = m_AppAction.close_file(token, session_id, file_name);
				} catch (BadRequestException bre) {
					Log.e(TAG, bre.getMessage(), bre);
					retCode = bre.getErrorCode();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					retCode = -1;
				}

				if (0 != retCode){
					m_Callback.onDownload(retCode, null, request_code, thumb_type);
					return retCode;
				}
				
				// A nonzero close code is not treated as an early failure: it still reaches the
				// final callback together with targetFile.
				errCode = closefile_response.getError().getCode();	
			}
			
			//下载文件成功	
			m_Callback.onDownload(errCode, targetFile, request_code, thumb_type);
			return errCode;
		}			
	}
	
	//上传文件
	public int upload(int request_code, String session_id, String parent_id, String file_path) {

		int retCode = 0;
		
		// Signals that the order has started before the file is opened on the server.
		m_Callback.onUploadStart(request_code);// 通知上层订单正式开始		
		
		File srcFile = new File(file_path);
		
		Appsvr.OpenWriteResponse openwrite_response = null;
		try {			
			// The server is told the file's name and length up front; File.length() yields 0 when
			// the local file does not exist.
			openwrite_response = m_AppAction.open_write(session_id, parent_id, srcFile.getName(), srcFile.length(), null);
		} catch (BadRequestException bre) {
			Log.e(TAG, bre.getMessage(), bre);
			retCode = bre.getErrorCode();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			retCode = -1;
		}
		
		if (0 != retCode){
			m_Callback.onUpload(retCode, null, request_code);
			return retCode;
		} 
		
		int errCode = openwrite_response.getError().getCode();
		if (errCode != 0) {
			m_Callback.onUpload(errCode, null, request_code);
			return errCode;
		} else {
			
			Common.FileToken token = openwrite_response.getFileToken();
			Fudsvr.QueryResponse query_response = null;
			try {
				// The query is needed only for the fud node id that the write call requires.
				query_response = m_FudAction.query(token);//方便取得fudnodeid
			} catch (BadRequestException bre) {
				Log.e(TAG, bre.getMessage(), bre);
				retCode = bre.getErrorCode();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				retCode = -1;
			}		
			
			if (0 != retCode){
				m_Callback.onUpload(retCode, null, request_code);
				return retCode;
			} 
			
			errCode = query_response.getError().getCode();
			if(errCode != 0) {
				m_Callback.onUpload(errCode, null, request_code);
				return errCode;
			}else {
				
				Fudsvr.WriteResponse write_response = null;
				try {
					write_response = m_FudAction.write(request_code, query_response.getFudNodeId(), token, srcFile, m_ProgressCallback);//中间处理
				} catch (BadRequestException bre) {
					Log.e(TAG, bre.getMessage(), bre);
					retCode = bre.getErrorCode();
				} catch (CancelRequestException cre) {
					Log.e(TAG, cre.getMessage(), cre);
					retCode = cre.getErrorCode();
				} catch(OutOfMemoryError ome){//内存不足时先GC
					Log.e(TAG, ome.getMessage(), ome);	
					System.gc();
					retCode = -3;
				}catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					retCode = -1;
				}
				
				if (0 != retCode){
					m_Callback.onUpload(retCode, null, request_code);
					return retCode;
				} 
				
				//判断上传是否成功
				errCode = write_response.getError().getCode();
				if (errCode != 0){
					m_Callback.onUpload(errCode, null, request_code);
					return errCode;
				}
				//上传文件成功，关闭文件
				token = write_response.getFileToken();

				//closefile
				Appsvr.CloseFileResponse closefile_response = null;			
				try {
					// The close uses the token returned by the write, not the one from open_write.
					closefile_response = m_AppAction.close_file(token, session_id, srcFile.getName());
				} catch (BadRequestException bre) {
					Log.e(TAG, bre.getMessage(), bre);
					retCode = bre.getErrorCode();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					retCode = -1;
				}

				if (0 != retCode){
					m_Callback.onUpload(retCode, null, request_code);
					return retCode;
				}
				
				// The close code is delivered even when nonzero, together with the serialized
				// close response.
				errCode = closefile_response.getError().getCode();						
				
				//最后一层回调
				m_Callback.onUpload(errCode, closefile_response.toByteArray(), request_code);
							
				return errCode;
					
			}
		}
		
		
	}
	
	//查下载缩略图，同步接口
	public int download_thumb_sync(String session_id, String file_id, String target_path, int thumb_type) {
		int retCode = 0;
		Appsvr.OpenThumbsResponse thumbs_response = null;
		try {		 			
			thumbs_response = m_AppAction.open_thumb(session_id, file_id);
			
		} catch (IOException ie) {
			Log.e(TAG, ie.getMessage(),ie);
			retCode = -1;
		} catch (BadRequestException bre) {
			Log.e(TAG, bre.getMessage(), bre);
			retCode = bre.getErrorCode();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(),e);
			retCode = -1;
		}
		
		if(0 != retCode){
			return retCode;
		}
		
		int errCode = thumbs_response.getError().getCode();
		if(0 != errCode){
			return errCode;
		}

		Common.FileToken token = null;
		try{
			// Only the first thumbnail response is used; none at all throws, which the generic
			// handler below turns into -1.
			int count = thumbs_response.getOpenThumbResponsesCount();
			if(count == 0){
				throw new Exception("no thumbnail or preview with this file:"+file_id);
			} else {
				Appsvr.OpenThumbResponse tmp_response = thumbs_response.getOpenThumbResponses(0);
				retCode = tmp_response.getError().getCode();
				// A failed first thumbnail response returns at once, skipping the close below.
				if(retCode != 0)
					return retCode;
				token = tmp_response.getFileToken();
				retCode = m_FudAction.read_sync(token, target_path, thumb_type).getError().getCode();
			}
        } catch (BadRequestException bre){
        	Log.e(TAG, bre.getMessage(),bre);
        	retCode = bre.getErrorCode();
        } catch (Exception e){
        	Log.e(TAG, e.getMessage(),e);
        	retCode = -1;
        }
        
        // The close is attempted even after a failed read. A successful close keeps the read's
        // error code, while a close exception replaces it.
        Appsvr.CloseFileResponse closefile_response = null;
        try{	
				closefile_response = m_AppAction.close_file(token, session_id, new File(target_path).getName());
		} catch (BadRequestException bre) {
				Log.e(TAG, bre.getMessage(), bre);
				retCode = bre.getErrorCode();
		} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				retCode = -1;
		}
        
        if (0 != retCode){
			return retCode;
		}
		
		errCode = closefile_response.getError().getCode();

		return errCode;	
	}
	
	//下载缩略图(多个一块处理)
	public int download_thumbs(int request_code, String session_id, HashMap<String, String> files_info, String target_folder, int thumb_type) {
						
		int errorCode = 0;
		Appsvr.OpenThumbs2Response thumbs_response = null;
	
		try {			
			thumbs_response = m_AppAction.open_thumbs(session_id, files_info);
			
		} catch (IOException ie) {
			Log.e(TAG, ie.getMessage(),ie);
			errorCode = -1;
		} catch (BadRequestException bre) {
			Log.e(TAG, bre.getMessage(), bre);
			errorCode = bre.getErrorCode();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(),e);
			errorCode = -1;
		}
		
		if(0 != errorCode){			
			m_Callback.onDownloadThumbsFinish(errorCode, request_code);//通知上层处理完成了一个队列			
			return errorCode;			
		}
		
		// Once the open succeeded, the server's own error code in the response decides whether the
		// batch goes on.
		if (null != thumbs_response) {
			errorCode = thumbs_response.getError().getCode();
			if(0 != errorCode){			
				m_Callback.onDownloadThumbsFinish(errorCode, request_code);//通知上层处理完成了一个队列				
				return errorCode;				
			}
		}
					
		List<Common.ThumbsToken> thumbs_tokens = thumbs_response.getThumbsTokensList();			
		
		// 逐个处理，记录最后一次出错的错误码
		for(Common.ThumbsToken thumbs_token : thumbs_tokens){					
			
			int errCode = 0;
			Fudsvr.ReadThumbsResponse read_thumbs_response = null;
			try {			
				read_thumbs_response = m_FudAction.read_thumbs(thumbs_token, files_info, target_folder, thumb_type, m_ProgressCallback);//中间处理
						
			} catch (BadRequestException bre) {
				Log.e(TAG, bre.getMessage(), bre);
				errCode = bre.getErrorCode();
			} catch (CancelRequestException cre) {
				Log.e(TAG, cre.getMessage(), cre);
				errCode = cre.getErrorCode();
			} catch (NoSpaceException nse) {
				Log.e(TAG, nse.getMessage(), nse);
				errCode = nse.getErrorCode();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				errCode = -1;
			}
			
			if (0 != errCode){			
				errorCode = errCode;
				continue;				
			}
					
			// A read that returns no response and throws nothing counts as success.
			if (null == read_thumbs_response){
				continue;
			}

			errCode = read_thumbs_response.getError().getCode();
			if(0 != errCode){
				errorCode = errCode;
				continue;				
			}
		}		
		// The caller gets one finish notice for the whole batch, whatever happened to individual
		// tokens.
		m_Callback.onDownloadThumbsFinish(errorCode, request_code);//通知上层处理完成了一个队列
		return errorCode;
	}


	//下载缩略图(多个一块处理)，同步接口
	public int download_thumbs_sync(String session_id, HashMap<String, String> files_info, String target_folder, int thumb_type) {
						
		int errorCode = 0;
		Appsvr.OpenThumbs2Response thumbs_response = null;		
		try {			
			thumbs_response = m_AppAction.open_thumbs(session_id, files_info);	
		} catch (IOException ie) {
			Log.e(TAG, ie.getMessage(),ie);
			errorCode = -1;
		} catch (BadRequestException bre) {
			Log.e(TAG, bre.getMessage(), bre);
			errorCode = bre.getErrorCode();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(),e);
			errorCode = -1;
		}
		
		if(0 != errorCode){				
			return errorCode;			
		}
		
		if (null != thumbs_response) {
			errorCode = thumbs_response.getError().getCode();
			if(0 != errorCode){						
				return errorCode;				
			}
		}
									
		List<Common.ThumbsToken> thumbs_tokens = thumbs_response.getThumbsTokensList();			
		
		// Same per-token loop as download_thumbs, still reporting progress, but with no finish
		// callback.
		for(Common.ThumbsToken thumbs_token : thumbs_tokens){							
			
			int errCode = 0;
			Fudsvr.ReadThumbsResponse read_thumbs_response = null;
			try {			
				read_thumbs_response = m_FudAction.read_thumbs(thumbs_token, files_info, target_folder, thumb_type, m_ProgressCallback);//中间处理						
			} catch (BadRequestException bre) {
				Log.e(TAG, bre.getMessage(), bre);
				errCode = bre.getErrorCode();
			} catch (CancelRequestException cre) {
				Log.e(TAG, cre.getMessage(), cre);
				errCode = cre.getErrorCode();
			} catch (NoSpaceException nse) {
				Log.e(TAG, nse.getMessage(), nse);
				errCode = nse.getErrorCode();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				errCode = -1;
			}
			
			if (0 != errCode){									
				errorCode = errCode;
				continue;				
			}
					
			if (null == read_thumbs_response){
				continue;
			}

			errCode = read_thumbs_response.getError().getCode();
			if(0 != errCode){				
				errorCode = errCode;
				continue;				
			}
		}		
		return errorCode;
	}

	// ====================================================
	// 取消操作
	// ====================================================
	//下载取消
	public int cancel_download(int request_code) {
		
		// Cancels are forwarded by request code; FudAction's return value is passed back
		// unchanged.
		return m_FudAction.cancel_read(request_code); 
		
	}
	//上传取消
	public int cancel_upload(int request_code) {
				
		return m_FudAction.cancel_write(request_code);		
				
	}
	//下载缩略图取消
	public int cancel_download_thumb(int request_code) {
		
		// Only request codes already present in the map are flagged; unknown codes are ignored and
		// 0 is returned either way.
		if (null != m_DownThumbInterruptFlagQueue){//构造时有可能没有，所以需要null检查
			if(m_DownThumbInterruptFlagQueue.containsKey(request_code)){
				m_DownThumbInterruptFlagQueue.put(request_code, true);
			}
		}
		return 0;
	}

	/**
	 * Returns a URL string for the file, or null for any failure; no error code is exposed.
	 */
	public String getFileUriString(String session_id, String parent_id, String file_id, String file_path,
			Integer thumb_type) {
		int retCode = 0;
		Appsvr.OpenReadResponse openread_response = null;

		File targetFile = new File(file_path);
		String file_name = targetFile.getName();

		try {
			openread_response = m_AppAction.open_read(session_id, parent_id, file_name, file_id);
		} catch (IOException ie) {
			Log.e(TAG, ie.getMessage(), ie);
			retCode = -1;
		} catch (BadRequestException bre) {
			Log.e(TAG, bre.getMessage(), bre);
			retCode = bre.getErrorCode();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			retCode = -1;
		}

		if (0 != retCode) {
			return null;
		}

		int errCode = openread_response.getError().getCode();
		if (errCode != 0) {
			return null;
		} else {

			String blockurl = null;
			boolean isOldUser = false;
			Common.FileToken token = openread_response.getFileToken();
			if (token.getSiteId() == 0 && openread_response.getBlockUrlsCount() > 0) {
				isOldUser = true;
				// On the direct path only a single block URL can be returned as is; a file split
				// across several blocks yields null.
				if (openread_response.getBlockUrlsCount() == 1) {
					blockurl = openread_response.getBlockUrls(0);
				} else {
					Log.w(TAG, "old user's data which the size beyound 4M can't get url");
					return null;
				}
			} else {
				// On the token path FudAction builds the URI, and the file is then closed.
				blockurl = m_FudAction.getFileUri(token, thumb_type);
			}

			if (isOldUser == false) {
				Appsvr.CloseFileResponse closefile_response = null;
				try {
					closefile_response = m_AppAction.close_file(token, session_id, file_name);
				} catch (BadRequestException bre) {
					Log.e(TAG, bre.getMessage(), bre);
					retCode = bre.getErrorCode();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					retCode = -1;
				}

				// A failed or nonzero close discards a URL that was already built and returns
				// null.
				if (0 != retCode) {
					return null;
				}

				errCode = closefile_response.getError().getCode();
				if (errCode != 0) {
					return null;
				}
			}
			return blockurl;
		}
	}
	
}
