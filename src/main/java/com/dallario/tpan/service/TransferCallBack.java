/*
 * Connects transfer-engine events to the transfer history database, a remote client and system
 * broadcasts. When a download or upload ends, it stores the final state (2 for success, -1 for
 * failure) and the raw result code in the history row for that request code. It then forwards the
 * event to the ICallBack if one is set, and sends a finish broadcast. Successful image, video or
 * audio downloads that are not thumbnails are also added to the media store. Progress events write
 * the running byte count to the row and forward it. Database writes and broadcasts happen whether
 * or not a client callback is set.
 */
package com.dallario.tpan.service;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import com.dallario.tpan.db.TransferDBHelper;
import com.dallario.tpan.db.adapter.DownloadHistoryAdapter;
import com.dallario.tpan.db.adapter.UploadHistoryAdapter;
import com.dallario.tpan.logic.ICallBackForLogic;
import com.dallario.tpan.model.protos.Appsvr;
import com.dallario.tpan.util.FileUtil;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class TransferCallBack implements ICallBackForLogic {

  private static final String TAG = "TpanServ.TransferCallBack";
  /**
   * Receiver for the remote client. It is null until setCallBack runs and after removeCallBack;
   * while it is null, each forward is skipped but history updates and broadcasts still run.
   */
  private ICallBack mCallBack;
  private Context mContext;
  /**
   * Shared helper from TransferDBHelper.Instance. Every history update goes through its
   * DownloadAdapter or UploadAdapter.
   */
  private TransferDBHelper mTransferDbHelper;

  public TransferCallBack(Context context) {
    this.mContext = context;
    this.mTransferDbHelper = TransferDBHelper.Instance(context);
    // The helper is opened here, before any callback reaches its adapters.
    this.mTransferDbHelper.open(true);
  }

  /**
   * Should be called after client get service bind by service.
   *
   * @param callback
   *          ICallBack
   */
  public void setCallBack(ICallBack callback) {
    // Later events are forwarded to this receiver. A second call replaces the first receiver.
    this.mCallBack = callback;
  }

  /**
   * Should be called before client _NOT_ bind by service.
   */
  public void removeCallBack() {
    this.mCallBack = null;
  }

  /*
   * Called when a download finishes or fails.
   *
   * @param result: the return result of process. 0 represent process
   * successfully.
   *
   * @param target_file: the file downloaded to.
   */
  @Override
  public void onDownload(int result, File target_file, int request_code,
      int thumb_type) {
    Log.i(TAG, "Download result:" + result + "; to:" + target_file);

    try {
      String target_path = null;
      // If no file is given, target_path stays null. That null is passed to the client and put
      // into the broadcast extra.
      if (target_file != null)
        target_path = target_file.getAbsolutePath();

      DownloadHistoryAdapter adapter = this.mTransferDbHelper
          .DownloadAdapter();
      // 2: success, -1: failure
      adapter.updateState(request_code, result == 0 ? 2 : -1);
      // State and raw result are both stored against the same request code. For example, result 5
      // stores state -1 and error code 5, and result 0 stores state 2 and error code 0.
      adapter.updateErrorCode(request_code, result);

      if (this.mCallBack != null) {
        this.mCallBack.onDownload(result, target_path, request_code, thumb_type);
      }

      // A thumbnail download (thumb_type not 0) updates the history and the client only. It sends
      // no finish broadcast, records no analytics event and makes no media-store insert.
      if (thumb_type == 0) {
        sendDownloadFinishBroadcast(result, target_path, request_code);
        // The analytics event carries the result code as text.
        MobclickAgent.onEvent(this.mContext, "Download_Finish", result + "");
      }
    } catch (RemoteException re) {
      Log.e(TAG, "onDownload in Service RemoteException", re);
    } catch (Exception e) {
      Log.e(TAG, "onDownload in Service Exception", e);
    }
  }

  @Override
  public void download_progress(long block_size, long download_size,
      long total_size, int request_code, int thumb_type) {
    try {
      DownloadHistoryAdapter adapter = this.mTransferDbHelper
          .DownloadAdapter();
      // The row gets download_size, the running total, not block_size, the size of the latest
      // chunk.
      adapter.updateProgress(request_code, download_size);
      if (this.mCallBack != null) {
        this.mCallBack.onDownloadProgress(block_size, download_size,
            total_size, request_code, thumb_type);
      }
    } catch (RemoteException re) {
      Log.e(TAG, "download_progress in Service RemoteException", re);
    } catch (Exception e) {
      Log.e(TAG, "download_progress in Service Exception", e);
    }
  }

  /**
   * Called when download file start.
   *
   * @param request_code
   *          A unique integer which identify this download operation
   */
  @Override
  public void onDownloadStart(int request_code) {
    Log.i(TAG, "onDownloadStart: " + request_code);
    try {
      // Start events touch no database row; they are only forwarded.
      if (this.mCallBack != null)
        this.mCallBack.onDownloadStart(request_code);
    } catch (RemoteException re) {
      Log.e(TAG, "onDownloadStart in Service RemoteException", re);
    } catch (Exception e) {
      Log.e(TAG, "onDownloadStart in Service Exception", e);
    }
  }

  /**
   * This method and the following ones up to onRelogin only log a warning, because this class
   * handles transfer events only.
   */
  @Override
  public void download_thumbs_progress() {
    Log.w(TAG, "TransferCallBack.download_thumbs_progress() Not Implement");
  }

  @Override
  public void onCompleteTask(int result, int task_id) {
    Log.w(TAG, "TransferCallBack.onCompleteTask() Not Implement");
  }

  @Override
  public void onDelete(int http_code, String file_id, int request_code) {
    Log.w(TAG, "TransferCallBack.onDelete() Not Implement");
  }

  @Override
  public void onDownloadThumbsFinish(int http_code, int request_code) {
    Log.w(TAG, "TransferCallBack.onDownloadThumbsFinish() Not Implement");
  }

  @Override
  public void onGetSpace(int http_code, Appsvr.GetSpaceResponse response) {
    Log.w(TAG, "TransferCallBack.onGetSpace() Not Implement");
  }

  @Override
  public void onList(int http_code, Appsvr.ListResponse response) {
    Log.w(TAG, "TransferCallBack.onList() Not Implement");
  }

  @Override
  public void onLogin(int http_code, String session_id, String sid,
      String passport, int user_status) {
    Log.w(TAG, "TransferCallBack.onLogin() Not Implement");
  }

  @Override
  public void onLogout(int http_code, String body) {
    Log.w(TAG, "TransferCallBack.onLogout() Not Implement");
  }

  @Override
  public void onMkDir(int http_code, byte[] body) {
    Log.w(TAG, "TransferCallBack.onMkDir() Not Implement");
  }

  @Override
  public void onRegister(int http_code, String message) {
    Log.w(TAG, "TransferCallBack.onRegister() Not Implement");
  }

  @Override
  public void onRelogin(int http_code, String session_id) {
    Log.w(TAG, "TransferCallBack.onRelogin() Not Implement");
  }

  // Called when upload completely or fail.
  @Override
  public void onUpload(int result, byte[] body, int request_code) {
    Log.i(TAG, "Upload Result: " + result);

    try {
      // Uses the same state and error coding as onDownload but has no thumbnail case, so every
      // upload result is broadcast and recorded in analytics.
      UploadHistoryAdapter adapter = this.mTransferDbHelper.UploadAdapter();
      // 2: success, -1: failure
      adapter.updateState(request_code, result == 0 ? 2 : -1);
      adapter.updateErrorCode(request_code, result);
      if (this.mCallBack != null) {
        this.mCallBack.onUpload(result, body, request_code);
      }
      sendUploadFinishBroadcast(result, body, request_code);
      MobclickAgent.onEvent(this.mContext, "Upload_Finish", result + "");
    } catch (RemoteException re) {
      Log.e(TAG, "onUpload in Service RemoteException", re);
    } catch (Exception e) {
      Log.e(TAG, "onUpload in Service Exception", e);
    }
  }

  // Called when upload progress is updated.
  @Override
  public void upload_progress(long block_size, long uploaded_size,
      long total_size, int request_code) {
    try {
      UploadHistoryAdapter adapter = this.mTransferDbHelper.UploadAdapter();
      // Stores uploaded_size, the running total sent so far.
      adapter.updateProgress(request_code, uploaded_size);
      if (this.mCallBack != null) {
        this.mCallBack.onUploadProgress(block_size, uploaded_size, total_size,
            request_code);
      }
    } catch (RemoteException re) {
      Log.e(TAG, "upload_progress in Service RemoteException", re);
    } catch (Exception e) {
      Log.e(TAG, "upload_progress in Service Exception", e);
    }
  }

  /**
   * Called when upload file start.
   *
   * @param request_code
   *          A unique integer which identify this upload operation
   */
  @Override
  public void onUploadStart(int request_code) {
    Log.i(TAG, "onUploadStart: " + request_code);
    try {
      if (this.mCallBack != null)
        this.mCallBack.onUploadStart(request_code);
    } catch (RemoteException re) {
      Log.e(TAG, "onUploadStart in Service RemoteException", re);
    } catch (Exception e) {
      Log.e(TAG, "onUploadStart in Service Exception", e);
    }
  }

  private void sendDownloadFinishBroadcast(int error_code,
      String target_file, int request_code) {
    // Receivers must register for this exact action string. The extras carry the error code, the
    // path (possibly null) and the request code.
    Intent intent = new Intent("tpan.intent.action.DOWNLOAD_FINISH");
    intent.putExtra("error_code", error_code);
    intent.putExtra("target_file", target_file);
    intent.putExtra("request_code", request_code);
    this.mContext.sendBroadcast(intent);
    // Only successful downloads are passed on to the media library insert.
    if (error_code == 0) {
      insertRecord2SystemMediaLibrary(target_file);
    }
  }

  private void sendUploadFinishBroadcast(int error_code, byte[] data,
      int request_code) {
    Intent intent = new Intent("tpan.intent.action.UPLOAD_FINISH");
    intent.putExtra("error_code", error_code);
    // The response body goes in as a byte-array extra unchanged, even when it is null.
    intent.putExtra("data", data);
    intent.putExtra("request_code", request_code);
    this.mContext.sendBroadcast(intent);
  }

  /**
   * Only image, video and audio MIME types are inserted, each into its own table; anything else is
   * skipped. Times are stored in seconds, for example 12,345,678 ms becomes 12345.
   */
  private void insertRecord2SystemMediaLibrary(String target_path) {
    // The builder starts targeting the Images table. The image branch reuses it, while the video
    // and audio branches replace it with one for their own table.
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    ContentProviderOperation.Builder builder = ContentProviderOperation
        .newInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    boolean bNeedInsert = true;
    File target_file = new File(target_path);
    long current = System.currentTimeMillis();
    // The MIME prefix picks the table. For example, "video/mp4" goes to the Video table and
    // "audio/mpeg" to the Audio table.
    String mimeType = FileUtil.getMIMEType(target_file);
    if (mimeType.startsWith("image")) {
      builder.withValue(MediaStore.Files.FileColumns.DATA, target_path);
      builder.withValue(MediaStore.MediaColumns.TITLE, target_file.getName());
      builder.withValue(MediaStore.MediaColumns.SIZE, target_file.length());
      // Dividing milliseconds by 1000 gives seconds, which are then cast to int, as in
      // 1,700,000,000,123 ms becoming 1,700,000,000.
      builder.withValue(MediaStore.MediaColumns.DATE_ADDED,
          (int) (current / 1000));
      builder.withValue(MediaStore.MediaColumns.DATE_MODIFIED,
          (int) (current / 1000));
      builder.withValue(MediaStore.MediaColumns.MIME_TYPE, mimeType);
    } else if (mimeType.startsWith("video")) {
      builder = ContentProviderOperation
          .newInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
      builder.withValue(MediaStore.Files.FileColumns.DATA, target_path);
      builder.withValue(MediaStore.MediaColumns.TITLE, target_file.getName());
      builder.withValue(MediaStore.MediaColumns.SIZE, target_file.length());
      builder.withValue(MediaStore.MediaColumns.DATE_ADDED,
          (int) (current / 1000));
      builder.withValue(MediaStore.MediaColumns.DATE_MODIFIED,
          (int) (current / 1000));
      builder.withValue(MediaStore.MediaColumns.MIME_TYPE, mimeType);
    } else if (mimeType.startsWith("audio")) {
      builder = ContentProviderOperation
          .newInsert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
      builder.withValue(MediaStore.Files.FileColumns.DATA, target_path);
      builder.withValue(MediaStore.MediaColumns.TITLE, target_file.getName());
      builder.withValue(MediaStore.MediaColumns.SIZE, target_file.length());
      builder.withValue(MediaStore.MediaColumns.DATE_ADDED,
          (int) (current / 1000));
      builder.withValue(MediaStore.MediaColumns.DATE_MODIFIED,
          (int) (current / 1000));
      builder.withValue(MediaStore.MediaColumns.MIME_TYPE, mimeType);
    } else {
      // Any other type, such as "text/plain", leaves the builder unused, and nothing is inserted.
      bNeedInsert = false;
    }
    if (bNeedInsert) {
      ops.add(builder.build());
      try {
        ContentProviderResult[] results = this.mContext.getContentResolver()
            .applyBatch(MediaStore.AUTHORITY, ops);
        // The scan broadcast is sent only when the batch returns exactly one result, matching the
        // single insert added above.
        if (results.length == 1) {
          Uri data = Uri.parse("file:///" + target_path);
          this.mContext.sendBroadcast(new Intent(
              Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
        }
      } catch (Exception e) {
        // A failure in the batch or the broadcast is logged and not rethrown, so onDownload still
        // goes on to record its analytics event.
        Log.e(TAG, "insert image to media library Exception", e);
      }
    }
  }
}
