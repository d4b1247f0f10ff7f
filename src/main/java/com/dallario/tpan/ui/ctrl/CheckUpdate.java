/*
 * A dialog that checks for a newer app version and can download and launch its installer. DoUplive
 * reads the installed versionCode and runs AsyncUpliveTask, which fetches an update descriptor
 * through Uplive and then chooses between a forced update, an optional update, or no update.
 * Pressing update runs AsyncTaskDownLoadPackage, whose result is posted to MyHandler, which on
 * success opens the downloaded package for installing. Pressing cancel stops any download, stores
 * the check time in preferences, and tells the callback whether the app may carry on. Status text
 * changes are routed as messages through mHandler on the main thread.
 */
package com.dallario.tpan.ui.ctrl;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallario.tpan.CONST;
import com.dallario.tpan.R;
import com.dallario.tpan.TpanApplication;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

public class CheckUpdate extends Dialog implements View.OnClickListener {
	private int mCurrentVersionCode;
    private Context mContext = null;
    private TpanApplication m_App = null;
    /**
     * Whether the caller asked for the dialog to be shown; when false, the dialog appears only if
     * an update is found and the last check is old enough.
     */
    private boolean mIsShowDlg = true;
    private ProgressBar mProgressBar = null;
    private TextView mTextView = null;
    private Button mButtonUpdate = null;
    private Button mButtonCancelUpdate = null;
    private IUpliveCallback mCallback;
    private Handler mHandler;
    private Dialog mSelfInstance;
    private Uplive mUplive = null;
    /**
     * Set when the server's minimum version is above the installed one; it decides the callback
     * argument when the user cancels.
     */
    private boolean mIsForceUpdate;
    /**
     * Keeps show() from calling super.show() again while the dialog is already open.
     */
    private boolean mHasOpenView;
    private boolean mCanRegister;
    /**
     * Set by cancel so that a download finishing afterwards does not launch the installer.
     */
    private boolean mHasCanceled;
    
    /**
     * Both paths point into the app's public cache dir and are filled in by the constructor.
     */
    private String localXmlPathString = "";
    private String localDownPackagePathString = "";
    
    private static final int MSG_ID_BEGIN_PARSE_XML = 0x2001;
    private static final int MSG_ID_FOUND_NEW_VERSION = 0x2002;
    private static final int MSG_ID_DOWNLOAD_SETUP_PACKAGE = 0x2003;
    private static final int MSG_ID_DOWNLOAD_PACKAGE_SUCCESS = 0x2004;
    private static final int MSG_ID_DOWNLOAD_PACKAGE_FAILED = 0x2005;
    private static final int MSG_ID_CHECK_CRC_FAILED = 0x2006;
    private static final int MSG_ID_SHOW_DIALOG = 0x2007;

    public interface IUpliveCallback {
        public void onUpliveFinish(boolean canGoNext);
    }

    public CheckUpdate(Context context, IUpliveCallback callback) { 
        super(context); 
        mContext = context;
        mCallback = callback;
        
        /* Set view */
        this.setContentView(R.layout.checkupdate_dialog);
        // The back key cannot close the dialog; the optional-update branch later turns this back
        // on.
        this.setCancelable(false);
        
        m_App = (TpanApplication)mContext.getApplicationContext();
        
        /* Set TextView */
        mTextView = (TextView)this.findViewById(R.id.checkupdate_show);
        mProgressBar = (ProgressBar)this.findViewById(R.id.checkupdate_progressBar);    
        mProgressBar.setVisibility(View.INVISIBLE);
        
        mButtonUpdate = (Button)this.findViewById(R.id.btn_doupdate);
        mButtonUpdate.setOnClickListener(this);
        // Both buttons stay hidden until the check result decides which ones to show.
        mButtonUpdate.setVisibility(View.INVISIBLE);
        mButtonCancelUpdate = (Button)this.findViewById(R.id.btn_cancelupdate);
        mButtonCancelUpdate.setOnClickListener(this);
        mButtonCancelUpdate.setVisibility(View.INVISIBLE);
        /* Set Icon */
        setIcon(R.drawable.icon);
        
        /* Set Title */
        this.setTitle(R.string.product_uplive);
        
        /* Create Message Handler */
        mHandler = new MyHandler();
        
        String updateURL = m_App.getUpdateURL();
        
        File path = m_App.getPublicCacheDir();
        localXmlPathString = new File(path, "uplive.xml").getAbsolutePath();
        localDownPackagePathString = new File(path, "uplive.apk").getAbsolutePath();
        
        mUplive = new Uplive(updateURL);
        mUplive.setLocalInfo(localXmlPathString, localDownPackagePathString);
        mSelfInstance = this;
        mHasOpenView = false;
        mHasCanceled = false;
        mCanRegister = false;
    }
    
    @Override
    public void onClick(View v) {    
    	switch (v.getId()) {
		case R.id.btn_doupdate: 
		    mProgressBar.setVisibility(View.VISIBLE);
		    mButtonCancelUpdate.setText(R.string.btn_cancel);
		    mButtonCancelUpdate.setVisibility(View.VISIBLE);
		    mButtonUpdate.setVisibility(View.GONE);
            // The download runs in the background while the queued message switches the status
            // text on the UI thread.
            new AsyncTaskDownLoadPackage().execute();
            mHandler.sendEmptyMessage(MSG_ID_DOWNLOAD_SETUP_PACKAGE);
			break;
		case R.id.btn_cancelupdate: 
            // Setting this before the download is stopped stops a success message already under
            // way from opening the installer.
            mHasCanceled = true;
            if(mUplive != null)
            {
                mUplive.cancelDownload();
            }
            SharedPreferences.Editor editor = m_App.getTPanPreferences().edit();
            // Recording the time now means an optional update will not pop up by itself again for
            // about two days.
            editor.putLong(CONST.PREFERENCE_KEY_LAST_CHECK_TIME, System.currentTimeMillis());
            editor.commit();
            // A forced update that is refused reports false, so the caller should not continue.
            if (mIsForceUpdate) {
                mCallback.onUpliveFinish(false);
            } else {
                mCallback.onUpliveFinish(true);
            }
            this.dismiss();
			break;
		default:
			break;
		}
    }
    
    @Override
    public void show() {
        if (!mHasOpenView) {
            super.show();
            mHasOpenView = true;
        }
    }
    
    @Override
    public void dismiss() {
        super.dismiss();
        mHasOpenView = false;
    }
    
    public void setIcon(int res_id)
    {

    }
    
    private void sendMessage(int msg_id)
    {
        mHandler.sendEmptyMessage(msg_id);
    }
    
    private void hideProgressBar()
    {
        if(mProgressBar.getVisibility() != View.INVISIBLE)
        {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }
    
    private void showProgressBar()
    {
        if(mProgressBar.getVisibility() != View.VISIBLE)
        {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private class MyHandler extends Handler {  
    	@Override
    	public void handleMessage(Message msg) {  
    		super.handleMessage(msg);
    		switch (msg.what) {
                case MSG_ID_BEGIN_PARSE_XML:
                    mTextView.setText(R.string.begin_download_uplivexml);
                    break;
                case MSG_ID_DOWNLOAD_SETUP_PACKAGE:
                    mTextView.setText(R.string.begin_download_package);
                    break;
                case MSG_ID_DOWNLOAD_PACKAGE_SUCCESS:
                    // The installer opens only if the user has not pressed cancel in the meantime.
                    if(!mHasCanceled)
                    {
                        mTextView.setText(R.string.end_download_package);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The downloaded file is opened with the package-archive MIME type, so the
                        // system package installer handles it.
                        intent.setDataAndType(Uri.fromFile(new File(localDownPackagePathString)), "application/vnd.android.package-archive");
                        mContext.startActivity(intent); 
                    }
                    break;
                case MSG_ID_DOWNLOAD_PACKAGE_FAILED:
                    // After a failure, Cancel is the only button left, and it closes the dialog
                    // and reports to the callback.
                    hideProgressBar();
                    mTextView.setText(R.string.error_download_package);
                    mButtonCancelUpdate.setVisibility(View.VISIBLE);
                    mButtonCancelUpdate.setText(R.string.btn_cancel);
                    break;
                case MSG_ID_SHOW_DIALOG:
                    hideProgressBar();
                    mSelfInstance.show();
                    break;
    			default:
    				break;
    		}
    	} 
    } 
    private class AsyncTaskDownLoadPackage extends AsyncTask<Void, Boolean, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The download blocks on this worker thread; its result is passed through
            // publishProgress so it is handled on the UI thread.
            boolean bSuccess = mUplive.downloadSetupPackage();
            publishProgress(bSuccess);
            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            if(values[0])
            {
                sendMessage(MSG_ID_DOWNLOAD_PACKAGE_SUCCESS);
            }
            else
            {
                sendMessage(MSG_ID_DOWNLOAD_PACKAGE_FAILED);
            }
        }
    };
    private class AsyncUpliveTask extends AsyncTask<Integer, Integer, Void> {
        private int mCurrentVersionCode;
        private UpliveXml mUpliveXml;

        @Override
        protected Void doInBackground(Integer... params) {
            mCurrentVersionCode = params[0];
            // Progress value 1 means fetching the descriptor has started, which shows the spinner
            // and the status text.
            publishProgress(1);
            // A null result, such as when fetching fails, is handled later as "no update needed".
            mUpliveXml = mUplive.getUpliveXml();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int action = values[0];
            switch (action) {
                case 1:
                    showProgressBar();
                    sendMessage(MSG_ID_BEGIN_PARSE_XML);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            mHandler.removeMessages(MSG_ID_BEGIN_PARSE_XML); // still queued when the check was quick: it would hide the result
            if (mUpliveXml == null) {
            	mCanRegister = false;
            } else {
            	mCanRegister = mUpliveXml.getCanRegister();
            }
            // Example: installed 5 and descriptor versionCode 7 means a new version; minVersion 6
            // makes it forced, minVersion 4 makes it optional.
            if(mUpliveXml != null && mUpliveXml.getVersionCode() > mCurrentVersionCode)
            {
                /* Found new version */
                sendMessage(MSG_ID_FOUND_NEW_VERSION);
                if(mUpliveXml.getMinVersion() > mCurrentVersionCode)
                {
                    mIsForceUpdate = true;
                    /* Must update */
                    mTextView.setText(R.string.tell_user_must_upload_app);
                    mButtonCancelUpdate.setVisibility(View.GONE);
                    mButtonUpdate.setVisibility(View.VISIBLE);
                    mButtonUpdate.setText(R.string.uplive_now);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    // A forced update can only be left through the update button.
                    mSelfInstance.setCancelable(false);
                    sendMessage(MSG_ID_SHOW_DIALOG);
                }
                else
                {
                    mIsForceUpdate = false;
                    /* Advise to update */
                    String showInfoString = mUpliveXml.getUpdateLog();
                    // The update log is rendered as HTML.
                    mTextView.setText(Html.fromHtml(showInfoString));
                    mButtonCancelUpdate.setVisibility(View.VISIBLE);
                    mButtonCancelUpdate.setText(R.string.btn_cancel);
                    mButtonUpdate.setVisibility(View.VISIBLE);
                    mButtonUpdate.setText(R.string.uplive_now);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mSelfInstance.setCancelable(true);
                    long last_time_mills = m_App.getTPanPreferences().getLong(CONST.PREFERENCE_KEY_LAST_CHECK_TIME, 0);
                    Date now = new Date();
                    // Builds the current time truncated to the minute and then moves it back two
                    // days.
                    GregorianCalendar gc = new GregorianCalendar(now.getYear() + 1900, now.getMonth(), now.getDate(), now.getHours(), now.getMinutes());
                    gc.add(GregorianCalendar.DAY_OF_MONTH, -2);
                    // Example: a last check three days ago or an explicit request shows the
                    // dialog; a check one day ago with no request skips it silently and reports
                    // true.
                    if (last_time_mills < gc.getTimeInMillis() || mIsShowDlg) {
                        sendMessage(MSG_ID_SHOW_DIALOG);
                    } else {
                        mCallback.onUpliveFinish(true);
                        mSelfInstance.dismiss();
                    }
                }
            }
            else
            {
                /* Not need to upload */
                mTextView.setText(R.string.not_need_uplive);
                // The callback is told to continue before the toast and dismiss.
                mCallback.onUpliveFinish(true);
                if(mIsShowDlg)
                {
                    Toast toast = Toast.makeText(mContext, R.string.not_need_uplive, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                mSelfInstance.dismiss();
            }
            super.onPostExecute(result);
        }
    }
    
    public void DoUplive(boolean bShowDlg)
    {
    	/* Set Status */
		mIsShowDlg = bShowDlg;
		
		try {
			// A failed lookup falls back to version 1, so any descriptor version above 1 counts as
			// newer.
			mCurrentVersionCode = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			mCurrentVersionCode = 1;
		}
        // The check starts before show(), so with bShowDlg false the dialog appears only if the
        // result sends MSG_ID_SHOW_DIALOG.
        new AsyncUpliveTask().execute(mCurrentVersionCode);
        
        if(mIsShowDlg)
        {
            show();
        }
    }
    
    /**
     * Stays false until a check has finished with a descriptor that allows registering.
     */
    public boolean getCanRegister()
    {
    	return mCanRegister;
    }
}
