/*
 * Implements the ITransfer binder interface for queued file downloads and uploads. Each binder
 * call only packs its arguments and the current session id into a Bundle and posts it as a Message
 * to mHandler, which receives this object through setExecutor. The do* methods take such Bundles,
 * record the transfer in the history database and append it to a per-direction queue. One
 * AsyncTask per direction drains its queue and hands each entry to a shared FudManager, which
 * reports through mCallBack. Lock_Down and Lock_Up each guard their queue and task field, so for
 * one direction, enqueueing, cancelling and the worker's exit check do not run at the same time.
 */
package com.dallario.tpan.serviceimpl;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.dallario.tpan.db.TransferDBHelper;
import com.dallario.tpan.db.adapter.DownloadHistoryAdapter;
import com.dallario.tpan.db.adapter.UploadHistoryAdapter;
import com.dallario.tpan.logic.FudManager;
import com.dallario.tpan.logic.ICallBackForLogic;
import com.dallario.tpan.service.ICallBack;
import com.dallario.tpan.service.ITransfer;
import com.dallario.tpan.service.TpanService;
import com.dallario.tpan.service.TransferCallBack;
import com.dallario.tpan.service.TransferHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransferImpl extends ITransfer.Stub {
   private static final String TAG = "TpanServ.TransferImpl" ;
   /**
    * Created as a TransferCallBack in the constructor. The observer methods cast it back, and
    * getFudMgr passes it to FudManager, so transfer results and this class's own cancel reports go
    * through the same object.
    */
   private ICallBackForLogic mCallBack ;
   /**
    * Cast to TpanService to read the session id, so the context passed in must be that service.
    */
   private Context mContext;
   private Handler mHandler;
   private FudManager mFudMgr;
   /**
    * Current worker for each direction, set and cleared only while holding the matching lock.
    */
   private DownloadTask mDownloader;
   private UploadTask mUploader;

   /**
    * Pending requests in FIFO order. Each is a Bundle that carries its request_code by the time it
    * is queued.
    */
   private List<Bundle> mDownloadTaskList;
   private List<Bundle> mUploadTaskList;    
   
   private TransferDBHelper mTransferDbHelper ;

   private Object Lock_Up;
   private Object Lock_Down;
   
   public TransferImpl(Handler handler, Context context) {
      super();
      this.mContext = context;
      this.mHandler = handler;
      // DB
      mTransferDbHelper = TransferDBHelper.Instance(context);
      mTransferDbHelper.open(true);
         
      ((TransferHandler)mHandler).setExecutor(this);
      mCallBack = new TransferCallBack(context); 
      mDownloadTaskList = new ArrayList<Bundle>();
      mUploadTaskList = new ArrayList<Bundle>();

      Lock_Up = new Object() ;
      Lock_Down = new Object() ;
   }   

   /**
    * The cast relies on mCallBack still being the TransferCallBack made in the constructor.
    */
   @Override
   public void registerObserver(ICallBack callback) throws RemoteException {
      ((TransferCallBack)mCallBack).setCallBack(callback);
   }

   @Override
   public void unregisterObserver() throws RemoteException {
      ((TransferCallBack)mCallBack).removeCallBack();
   }

   @Override
   public void download_file(String parent_id, String file_id, String file_path,
         long file_size, int file_type) throws RemoteException {
      Log.d(TAG, "TransferImpl.download_file(): " + file_path) ;
      // The session id is read now, at request time, and travels in the Bundle. The worker later
      // uses this value, not the session current when the transfer starts.
      TpanService tpanService = ((TpanService)mContext) ;
      String session_id = tpanService.getSessionId();

      // The message targets mHandler and is handled later on that handler's thread, so this binder
      // call returns before any database or queue change.
      Message msg = Message.obtain(mHandler, TpanService.MSG.MSG_ID_DOWNLOAD_FILE);
      Bundle b = new Bundle(); 
      b.putString("session", session_id);
      b.putString("parent_id", parent_id);
      b.putString("file_path", file_path);
      b.putString("file_id", file_id);
      b.putInt("file_type", file_type);
      b.putLong("file_size", file_size);
      msg.setData(b);
      msg.sendToTarget();
   }

   @Override
   public void re_download_file(int row_id, String parent_id, String file_id,
         String file_path, long file_size, int file_type)
         throws RemoteException {
      Log.d(TAG, "TransferImpl.re_download_file(): " + file_path) ;
      TpanService tpanService = ((TpanService)mContext) ;
      String session_id = tpanService.getSessionId();

      // Unlike download_file, this carries the existing row_id, so doReDownload can reuse that
      // history row instead of inserting a new one.
      Message msg = Message.obtain(mHandler, TpanService.MSG.MSG_ID_RE_DOWNLOAD_FILE);
      Bundle b = new Bundle(); 
      b.putString("session", session_id);
      b.putInt("row_id", row_id);
      b.putString("parent_id", parent_id);
      b.putString("file_path", file_path);
      b.putString("file_id", file_id);
      b.putInt("file_type", file_type);
      b.putLong("file_size", file_size);
      msg.setData(b);
      msg.sendToTarget();
   }

   @Override
   public void cancel_download(int request_code) throws RemoteException {
      Log.d(TAG, "TransferImpl.cancel_download(): " + request_code) ;
      // Only the request code travels. It is the history row id that doDownload or doReDownload
      // assigned.
      Message msg = Message.obtain(mHandler, TpanService.MSG.MSG_ID_CANCEL_DOWNLOAD);
      Bundle b = new Bundle(); 
      b.putInt("request_code", request_code);
      msg.setData(b);
      msg.sendToTarget();
   }

   @Override
   public void upload_file(String parent_id, String file_path, long file_size)
         throws RemoteException {
      Log.d(TAG, "TransferImpl.upload_file(): " + file_path) ;
      TpanService tpanService = ((TpanService)mContext) ;
      String session_id = tpanService.getSessionId();

      Message msg = Message.obtain(mHandler, TpanService.MSG.MSG_ID_UPLOAD_FILE);
      Bundle b = new Bundle(); 
      b.putString("session", session_id);
      b.putString("parent_id", parent_id);
      b.putString("file_path", file_path);
      b.putLong("file_size", file_size);
      msg.setData(b);
      msg.sendToTarget();     
   }

   @Override
   public void re_upload_file(int row_id, String parent_id, String file_path,
         long file_size) throws RemoteException {
      Log.d(TAG, "TransferImpl.re_upload_file(): " + file_path) ;
      TpanService tpanService = ((TpanService)mContext) ;
      String session_id = tpanService.getSessionId();

      Message msg = Message.obtain(mHandler, TpanService.MSG.MSG_ID_RE_UPLOAD_FILE);
      Bundle b = new Bundle(); 
      b.putString("session", session_id);
      b.putInt("row_id", row_id);
      b.putString("parent_id", parent_id);
      b.putString("file_path", file_path);
      b.putLong("file_size", file_size);
      msg.setData(b);
      msg.sendToTarget();     
   }

   @Override
   public void cancel_upload(int request_code) throws RemoteException {
      Log.d(TAG, "TransferImpl.cancel_upload(): " + request_code) ;
      Message msg = Message.obtain(mHandler, TpanService.MSG.MSG_ID_CANCEL_UPLOAD);
      Bundle b = new Bundle(); 
      b.putInt("request_code", request_code);
      msg.setData(b);
      msg.sendToTarget();      
   }
   
   /**
    * Creates a history row for a new download, queues the request under that row's id and makes
    * sure a worker is running.
    */
   public void doDownload(Bundle data) {
      String parent_id = data.getString("parent_id");
      String file_path = data.getString("file_path");
      String file_id = data.getString("file_id");
      int file_type = data.getInt("file_type");
      long file_size = data.getLong("file_size");
      int failed_code = 0;

      DownloadHistoryAdapter dbAdapter = mTransferDbHelper.DownloadAdapter();
      synchronized(Lock_Down) {
         // The row is inserted with state 1 and failed code 0. Its id doubles as task id and
         // request_code, so the code that the observer and cancel calls use is the database key.
         // Narrowed to int, it equals the row id only while ids fit in an int.
         long row_id = dbAdapter.insertRecord(file_id, parent_id, file_path, file_size, 0L, new Date(), file_type, 1, 0, failed_code);
         dbAdapter.updateTaskId(row_id, (int)row_id);      
         data.putInt("request_code", (int)row_id);
         mDownloadTaskList.add(data);
      }
      // Called outside the lock, because executeDownload takes Lock_Down itself.
      executeDownload();
   }

   /**
    * Puts an existing row back to state 1 and queues it again under the same id, so the history
    * keeps one row per file instead of gaining a duplicate.
    */
   public void doReDownload(Bundle data) {
      int row_id = data.getInt("row_id");      
      DownloadHistoryAdapter dbAdapter = mTransferDbHelper.DownloadAdapter();
      synchronized(Lock_Down) {
         dbAdapter.updateState(row_id, 1);
         data.putInt("request_code", row_id);
         mDownloadTaskList.add(data);
      }
      executeDownload();
   }

   public void doCancelDownload( Bundle data ) {
      int request_code = data.getInt("request_code");
      synchronized(Lock_Down)
      {
         // Only the first queued entry with this code is removed. A request the worker has already
         // taken is no longer in the list, so stopping it is left to FudManager.
         for( int i = 0; i < mDownloadTaskList.size(); ++i )
         {
            if( mDownloadTaskList.get(i).getInt("request_code") == request_code )
            {
               mDownloadTaskList.remove(i);
               break;
            }
         }
         
         DownloadHistoryAdapter dbAdapter = mTransferDbHelper.DownloadAdapter();
         // The history row is deleted whether or not the request was still queued.
         dbAdapter.delete(request_code);
      }
      FudManager fudMgr = getFudMgr();
      // cancel_download is called even for a request that was only queued. A nonzero result makes
      // this method report code -2 for the request itself, and any exception from that report is
      // logged rather than thrown back to the handler.
      int retCode = fudMgr.cancel_download(request_code);
      if(retCode != 0) {
         try {
            mCallBack.onDownload(-2, null, request_code, 0);
         } catch(Exception e) {
            Log.e(TAG, "DownloadTask.doCancelDownload() when the task not doing Exception", e );
         }
      }
   }
   
   /**
    * Same steps as doDownload, but on the upload history table and upload queue.
    */
   public void doUpload(Bundle data) {
      String parent_id = data.getString("parent_id");
      String file_path = data.getString("file_path");
      String file_id = data.getString("file_id");
      int file_type = data.getInt("file_type");
      long file_size = data.getLong("file_size");
      int failed_code = 0;

      UploadHistoryAdapter dbAdapter = mTransferDbHelper.UploadAdapter();
      
      synchronized(Lock_Up)
      {
         long row_id = dbAdapter.insertRecord(file_id, parent_id, file_path, file_size, 0L, new Date(), file_type, 1, 0, failed_code);
         dbAdapter.updateTaskId(row_id, (int)row_id);
         data.putInt("request_code", (int)row_id);
         mUploadTaskList.add(data);
      }
      executeUpload();
   }

   public void doReUpload(Bundle data) {
      int row_id = data.getInt("row_id");
      UploadHistoryAdapter dbAdapter = mTransferDbHelper.UploadAdapter();
      synchronized(Lock_Up)
      {
         // Resets the existing upload row to state 1 so the worker picks it up again under the
         // same request code.
         dbAdapter.updateState(row_id, 1);
         data.putInt("request_code", row_id);
         mUploadTaskList.add(data);
      }
      executeUpload();
   }
   
   public void doCancelUpload( Bundle data ) {
      int request_code = data.getInt("request_code");
      synchronized(Lock_Up)
      {
         // As with downloads, a request already taken by the upload worker is not found here.
         for( int i = 0; i < mUploadTaskList.size(); ++i )
         {
            if( mUploadTaskList.get(i).getInt("request_code") == request_code )
            {
               mUploadTaskList.remove(i);
               break;
            }
         }
         
         UploadHistoryAdapter dbAdapter = mTransferDbHelper.UploadAdapter();
         dbAdapter.delete(request_code);
      }
      FudManager fudMgr = getFudMgr();
      // Same rule as downloads: a nonzero result is reported as code -2 through onUpload.
      int retCode = fudMgr.cancel_upload(request_code);
      if(retCode != 0) {
         try {
            mCallBack.onUpload(-2, null, request_code);
         } catch(Exception e) {
            Log.e(TAG, "DownloadTask.doCancelUpload() when the task not doing Exception", e );
         }
      }
   }
   
   /**
    * Lazily builds one FudManager that both workers and both cancel paths share. It is
    * synchronized on this object, so threads racing here still get the same instance.
    */
   private synchronized FudManager getFudMgr() {
      if(mFudMgr == null) {
         mFudMgr = new FudManager(mContext, mCallBack);
      }
      return mFudMgr;
   }
   
   private class DownloadTask extends AsyncTask<Object, Void, Void> {
      @Override
      protected Void doInBackground(Object... params) {
         Log.d(TAG, "DownloadTask.doInBackground()") ;
         // Fetched once, so every request in this run goes through the same manager.
         FudManager fudMgr = getFudMgr();

         // Drain the queue until it is empty or the task is cancelled
         while (!this.isCancelled()) {
            Bundle data;
            synchronized(Lock_Down)
            {
               // An empty queue ends the task. It lets go of mDownloader under the lock, because it
               // stays RUNNING until onPostExecute and a download queued meanwhile needs a new task.
               if(mDownloadTaskList.size() == 0) { mDownloader = null; break; }
               // Takes the oldest request first, and removes it while holding the lock, so a
               // cancel can no longer find it after this point.
               data = mDownloadTaskList.remove(0);

            }
            int request_code = data.getInt("request_code");
            String session_id = data.getString("session");
            String parent_id = data.getString("parent_id");
            String file_path = data.getString("file_path");
            String file_id = data.getString("file_id");
            
            DownloadHistoryAdapter dbAdapter = mTransferDbHelper.DownloadAdapter();
            // State 0 is written as the request leaves the queue and before the transfer call. The
            // next request is taken only after fudMgr.download returns.
            dbAdapter.updateState(request_code, 0);
            fudMgr.download(request_code, session_id, parent_id, file_path, file_id, 0);
         }
         Log.d(TAG, "all download tasks finish") ;
         return null;
      }      
   }

   private class UploadTask extends AsyncTask<Object, Void, Void> {
      @Override
      protected Void doInBackground(Object... params) {
         Log.d(TAG, "UploadTask.doInBackground()") ;
         // Same draining loop as DownloadTask, over the upload queue.
         FudManager fudMgr = getFudMgr();

         // Drain the queue until it is empty or the task is cancelled
         while (!this.isCancelled()) {
            Bundle data;
            synchronized(Lock_Up)
            {
               // An empty queue ends the upload task and lets go of it, as in DownloadTask. The next
               // executeUpload starts a new one.
               if(mUploadTaskList.size() == 0) { mUploader = null; break; }
               data = mUploadTaskList.remove(0);
            }
            int request_code = data.getInt("request_code");
            String session_id = data.getString("session");
            String parent_id = data.getString("parent_id");
            String file_path = data.getString("file_path");
            
            UploadHistoryAdapter dbAdapter = mTransferDbHelper.UploadAdapter();
            // As for downloads, the row goes to state 0 as the request is taken, and the loop
            // continues only after fudMgr.upload returns.
            dbAdapter.updateState(request_code, 0);
            fudMgr.upload(request_code, session_id, parent_id, file_path);
         }
         Log.d(TAG, "all upload tasks finish") ;
         return null;
      }      
   }

   private void executeDownload() {      
      // A task is reused only while RUNNING. A PENDING or FINISHED task cannot be executed again,
      // so a new one is created. The check runs under the lock the worker lets go of mDownloader in.
      synchronized(Lock_Down) {
         if(mDownloader == null || mDownloader.getStatus() != AsyncTask.Status.RUNNING) {
            mDownloader = new DownloadTask();
            mDownloader.execute();
         }
      }
   }
   
   /**
    * Same reuse rule as executeDownload, applied under Lock_Up: a new UploadTask is started unless
    * the current one is RUNNING.
    */
   private void executeUpload() {
      synchronized(Lock_Up) {
         if(mUploader == null || mUploader.getStatus() != AsyncTask.Status.RUNNING) {
            mUploader = new UploadTask();
            mUploader.execute();
         }
      }
   }
   
}
