package com.dallario.tpan.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dallario.tpan.R;
import com.dallario.tpan.serviceimpl.CallerImpl;
import com.dallario.tpan.serviceimpl.TransferImpl;
import com.dallario.tpan.ui.LoginActivity;
import com.dallario.tpan.util.StringUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Bound service that returns one of two binders depending on the bind action and can run in the
 * foreground. mReferenceCount rises in onBind and falls in onUnbind; onDestroy ends the process
 * only when it is zero.
 */
public class TpanService extends Service {

  /**
   * Parameter types for looking up startForeground(int, Notification) by reflection, so the class
   * still loads on platforms that lack it.
   */
  private static final Class[] mStartForegroundSignature = new Class[] {
             int.class, Notification.class};
  /**
   * Foreground to background, broadcast action string of intent filter.
   */
  public static final String ACTION_BACKGROUND = "com.1tpan.com.BACKGROUND";
  /**
   * Background to foreground, broadcast action string of intent filter.
   */
  public static final String ACTION_FOREGROUND = "com.1tpan.com.FOREGROUND";
  /**
   * Action string used to a normal caller bind to TpanService.
   */
  public static final String ACTION_NORMAL_CALLER = "com.1tpan.com.NORMAL_CALLER";
  /**
   * Action string used to a transfer caller bind to TpanService.
   */
  public static final String ACTION_TRANSFER_CALLER = "com.1tpan.com.TRANSFER_CALLER";
  private static final String TAG = "TpanServ";

  /**
   * Parameter types for the reflective lookup of stopForeground(boolean).
   */
  private static final Class[] mStopForegroundSignature = new Class[] {
             boolean.class};
  private NotificationManager mNM;

  /**
   * Binder for normal callers. Each caller is stored both here and in mHandler under the same
   * generated id, so both maps must be changed together.
   */
  public class CallProxyImpl extends ICallProxy.Stub {
    private Map<String, ICaller> mCallerFactory = new HashMap<String, ICaller>();

    @Override
    public ICaller registerCaller(ICallBack back) throws RemoteException {
      Log.d(TAG, "CallProxyImpl.registerCaller()");
      // A fresh UUID per registration, so a client that registers twice gets two separate callers.
      String id = StringUtil.genUUID();
      ICaller caller = new CallerImpl(id, mHandler, back, TpanService.this);
      this.mCallerFactory.put(id, caller);
      mHandler.putCaller(id, caller);
      return caller;
    }

    /**
     * An unknown id is only logged, and mHandler.removeCaller still runs for it.
     */
    @Override
    public void unregisterCaller(String id) throws RemoteException {
      Log.d(TAG, "CallProxyImpl.unregisterCaller(): " + id);
      if (this.mCallerFactory.containsKey(id)) {
        this.mCallerFactory.remove(id);
      } else {
        Log.w(TAG, "<" + id + "> not be found in CallerFactory");
      }
      mHandler.removeCaller(id);
    }

    /**
     * Called from the service's onDestroy. The map is null afterwards, so this proxy must not
     * register or unregister callers again.
     */
    public void onDestroy() {
      this.mCallerFactory.clear();
      this.mCallerFactory = null;
    }

  }

  /**
   * Values used as Message.what; each must stay distinct. TransferHandler dispatches the download,
   * upload, retry and cancel ids.
   */
  public static class MSG {
    public static final int MSG_ID_CANCEL_DOWNLOAD = 0x100D;
    public static final int MSG_ID_CANCEL_UPLOAD = 0x100E;
    public static final int MSG_ID_DELETE_FILE = 0x1007;
    public static final int MSG_ID_DOWNLOAD_FILE = 0x1005;
    public static final int MSG_ID_DOWNLOAD_THUMBS = 0x1009;
    public static final int MSG_ID_GETSPACE = 0x100B;
    public static final int MSG_ID_LIST_FILE = 0x1004;
    public static final int MSG_ID_LOGIN = 0x1001;
    public static final int MSG_ID_LOGOUT = 0x1002;
    public static final int MSG_ID_MKDIR = 0x1008;
    public static final int MSG_ID_REGISTER = 0x1003;
    public static final int MSG_ID_RELOGIN = 0x100C;
    public static final int MSG_ID_RE_DOWNLOAD_FILE = 0x1010;
    public static final int MSG_ID_RE_UPLOAD_FILE = 0x1011;
    public static final int MSG_ID_SCAN_NEW_IMAGE = 0x100F;
    public static final int MSG_ID_UPLOAD_FILE = 0x1006;
    public static final String SENDER = "sender_id";
  }
  private static final String ROOT_FOLDER = "KISTpan";
  private static final String STORAGE_FOLDER = "storage";
  private static final String CACHE_FOLDER = ".cache";

  private File mPrivateRootDir;
  private File mStorageDir;
  private File mCacheDir;
  private File mPublicCacheDir;
  private String mCurrentUserName;

  private String mCurrentSessionId;

  private Method mStartForeground;

  private Method mStopForeground;

  private Object[] mStartForegroundArgs = new Object[2];
  private Object[] mStopForegroundArgs = new Object[1];

  private IBinder mTransfer;
  private TransferHandler mTransferHandler;

  private CallerHandler mHandler;
  private IBinder mCallProxy;

  private int mReferenceCount;

  /**
   * Handlers and binders are created on the first bind of each kind and reused after that. An
   * unknown action returns null but still raises the count. Android calls onBind once per distinct
   * intent, so this counts bound intents, not clients.
   */
  @Override
  public IBinder onBind(Intent intent) {

    IBinder binder = null;
    String action = intent.getAction();
    Log.d(TAG, "TpanService.onBind():" + action);
    if (ACTION_NORMAL_CALLER.equals(action)) {
      if (mHandler == null) {
        mHandler = new CallerHandler();
      }
      if (mCallProxy == null) {
        mCallProxy = new CallProxyImpl();
      }
      binder = mCallProxy;
    } else if (ACTION_TRANSFER_CALLER.equals(action)) {
      if (mTransferHandler == null) {
        mTransferHandler = new TransferHandler();
      }
      if (mTransfer == null) {
        mTransfer = new TransferImpl(mTransferHandler, this);
      }
      binder = mTransfer;
    }
    ++mReferenceCount;
    return binder;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Log.d(TAG, "TpanService.onConfigurationChanged():" + newConfig.toString());
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Files go under ROOT_FOLDER on external storage when it is writable, otherwise into the
   * app-private directory from getDir.
   */
  @Override
  public void onCreate() {
    Log.i(TAG, "TpanService.onCreate()");
    super.onCreate();
    this.mPrivateRootDir = Environment.getExternalStorageDirectory();
    if (!this.mPrivateRootDir.canWrite()) {
      this.mPrivateRootDir = getDir(ROOT_FOLDER, MODE_PRIVATE);
    } else {
      this.mPrivateRootDir = new File(this.mPrivateRootDir, ROOT_FOLDER);
    }
    this.mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // If the lookup fails, both methods stay null and the compat wrappers fall back to
    // NotificationManager.
    try {
      mStartForeground = getClass().getMethod("startForeground",
          mStartForegroundSignature);
      mStopForeground = getClass().getMethod("stopForeground",
          mStopForegroundSignature);
    } catch (NoSuchMethodException e) {
      // Running on an older platform.
      mStartForeground = mStopForeground = null;
    }

    this.mReferenceCount = 0;
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "TpanService.onDestroy()");
    // Drop all registered callers.
    if (mCallProxy != null) {
      ((CallProxyImpl) mCallProxy).onDestroy();
    }
    stopForegroundCompat(R.string.app_foreground_isrunning);
    super.onDestroy();
    // Only when every onBind has been matched by onUnbind are the user and session cleared and the
    // process ended, so a later start begins with no login state.
    if (this.mReferenceCount == 0) {
      this.mCurrentUserName = null;
      this.mCurrentSessionId = null;
      System.exit(-1);
    }
  }

  @Override
  public void onRebind(Intent intent) {
    Log.d(TAG, "TpanService.onRebind()");
    super.onRebind(intent);
  }

  @Override
  public void onStart(Intent intent, int startId) {
    // onStartCommand does not call super, so this runs only on platforms that call onStart
    // directly.
    Log.d(TAG, "TpanService.onStart()");
    handleCommand(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d(TAG, "TpanService.onStartCommand()");
    handleCommand(intent);
    // We want this service to continue running until it is explicitly
    // stopped, so return sticky.
    return START_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.d(TAG, "TpanService.onUnbind()");
    // super returns false, so a later bind with the same intent goes through onBind again and the
    // count stays balanced.
    --this.mReferenceCount;
    return super.onUnbind(intent);
  }

  /**
   * This is a wrapper around the new startForeground method, using the older
   * APIs if it is not available.
   */
  void startForegroundCompat(int id, Notification notification) {
    if (mStartForeground != null) {
      // The argument arrays are reused on every call instead of being allocated each time.
      mStartForegroundArgs[0] = Integer.valueOf(id);
      mStartForegroundArgs[1] = notification;
      try {
        mStartForeground.invoke(this, mStartForegroundArgs);
      } catch (InvocationTargetException e) {
        // Should not happen.
        Log.w(TAG, "Unable to invoke startForeground", e);
      } catch (IllegalAccessException e) {
        // Should not happen.
        Log.w(TAG, "Unable to invoke startForeground", e);
      }
    } else {
      // Fall back on the old API.
      mNM.notify(id, notification);
    }
  }

  /**
   * This is a wrapper around the new stopForeground method, using the older
   * APIs if it is not available.
   */
  void stopForegroundCompat(int id) {
    if (mStopForeground != null) {
      // TRUE also removes the notification that startForegroundCompat posted.
      mStopForegroundArgs[0] = Boolean.TRUE;
      try {
        mStopForeground.invoke(this, mStopForegroundArgs);
      } catch (InvocationTargetException e) {
        // Should not happen.
        Log.w(TAG, "Unable to invoke stopForeground", e);
      } catch (IllegalAccessException e) {
        // Should not happen.
        Log.w(TAG, "Unable to invoke stopForeground", e);
      }
    } else {
      // Fall back on the old API.
      mNM.cancel(id);
    }
  }

  /**
   * ACTION_FOREGROUND posts an ongoing notification and promotes the service; ACTION_BACKGROUND
   * demotes it. Any other action, or the null intent of a sticky restart, is ignored.
   */
  private void handleCommand(Intent intent) {
    if (intent == null)
      return;
    if (ACTION_FOREGROUND.equals(intent.getAction())) {
      // Use the same text for the ticker and the expanded notification.
      CharSequence text = getText(R.string.app_foreground_isrunning);

      // Set the icon, scrolling text and timestamp.
      Notification notification = new Notification(R.drawable.icon, text,
          System.currentTimeMillis());
      // Ongoing notifications cannot be cleared by the user, which matters on the fallback path,
      // where only the notification is posted.
      notification.flags |= Notification.FLAG_ONGOING_EVENT;

      // The PendingIntent to launch our activity if the user selects this
      // notification.
      Intent startintent = new Intent(this, LoginActivity.class);
      startintent.setAction(Intent.ACTION_MAIN);
      startintent.addCategory(Intent.CATEGORY_LAUNCHER);
      // NEW_TASK is required when starting an activity from a service. RESET_TASK_IF_NEEDED makes
      // the notification behave like the launcher icon.
      startintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
          startintent, 0);

      // Set the info for the views that show in the notification panel.
      notification.setLatestEventInfo(this, getText(R.string.app_name_cn),
          text, contentIntent);
      // Send the notification.
      // The string id serves as the unique notification id, also used later
      // to cancel.
      startForegroundCompat(R.string.app_foreground_isrunning, notification);
    } else if (ACTION_BACKGROUND.equals(intent.getAction())) {
      stopForegroundCompat(R.string.app_foreground_isrunning);
    }
  }

  /**
   * Get the storage directory of current user.
   *
   * @return User's storage directory.
   */
  public File getUserStorageFolder() {
    // Requires setUsername first; a null name throws NullPointerException. The name is
    // upper-cased, so "alice" and "Alice" share <root>/ALICE/storage. The mkdirs result is only
    // logged, so the returned folder may not exist.
    File curUserRoot = new File(this.mPrivateRootDir,
        this.mCurrentUserName.toUpperCase());
    mStorageDir = new File(curUserRoot, STORAGE_FOLDER);
    if (!mStorageDir.exists()) {
      boolean bCreated = this.mStorageDir.mkdirs();
      Log.i(TAG, "Create Storage Folder Result: " + bCreated);
    }
    return mStorageDir;
  }

  /**
   * Get current user's cache folder.
   *
   * @return User's cache folder.
   */
  public File getUserCacheFolder() {
    // Rebuilt on every call so it follows the current user: <root>/<USERNAME>/.cache.
    File curUserRoot = new File(this.mPrivateRootDir,
        this.mCurrentUserName.toUpperCase());
    this.mCacheDir = new File(curUserRoot, CACHE_FOLDER);
    if (!mCacheDir.exists()) {
      boolean bCreated = this.mCacheDir.mkdirs();
      Log.i(TAG, "Create Cache Folder Result: " + bCreated);
    }
    return mCacheDir;
  }

  /**
   * Get the public cache folder, shared by all users.
   *
   * @return Public cache folder
   */
  public File getPublicCacheFolder() {
    // Built once and then cached, because it does not depend on the user: <root>/.cache.
    if (this.mPublicCacheDir == null) {
      this.mPublicCacheDir = new File(this.mPrivateRootDir, CACHE_FOLDER);
      if (!mPublicCacheDir.exists()) {
        boolean bCreated = this.mPublicCacheDir.mkdirs();
        Log.i(TAG, "Create Public Cache Folder Result: " + bCreated);
      }
    }
    return mPublicCacheDir;
  }

  /**
   * Set current user's username.
   *
   * @param username
   *          user's username
   */
  public void setUsername(String username) {
    this.mCurrentUserName = username;
  }

  /**
   * Set current user's session id.
   *
   * @param session_id
   *          The session id of current user
   */
  public void setSessionId(String session_id) {
    this.mCurrentSessionId = session_id;
  }

  /**
   * Get current user's session id.
   *
   * @return The session id of current user
   */
  public String getSessionId() {
    return this.mCurrentSessionId;
  }

  public void scanNewImages() {
  }
}
