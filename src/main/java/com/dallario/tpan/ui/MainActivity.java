/*
 * Shows the signed-in user's top-level storage folders, fetched through a remote service, and
 * opens the tapped folder as an embedded child activity inside a view flipper. onCreate registers
 * a CallBackImpl with the application's proxy, so service replies arrive as Messages on MyHandler.
 * initData then fetches the user's folders and calls list while a progress dialog waits; MyHandler
 * passes the reply to initListData, which fills the list and dismisses the dialog. Per-user
 * preferences drive a one-time presentation and a new-image scan prompt that queues uploads by
 * broadcast. Unhandled activity results and key events are forwarded to the current embedded
 * activity.
 */
package com.dallario.tpan.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dallario.tpan.CONST;
import com.dallario.tpan.R;
import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.mediapicker.GalleryPicker;
import com.dallario.tpan.mediapicker.ImageInfo;
import com.dallario.tpan.mediapicker.NewImagesActivity;
import com.dallario.tpan.model.protos.Appsvr;
import com.dallario.tpan.model.protos.Common;
import com.dallario.tpan.service.ICallBack;
import com.dallario.tpan.service.ICallProxy;
import com.dallario.tpan.service.ICaller;
import com.dallario.tpan.serviceimpl.CallBackImpl;
import com.dallario.tpan.serviceimpl.CallBackImpl.CBMSG;
import com.dallario.tpan.util.NetworkUtil;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ActivityGroup supplies getLocalActivityManager, which hosts the folder activities whose decor
 * views are placed in mViewContent.
 */
public class MainActivity extends ActivityGroup {
    private static final String TAG = "TpanApp.MainActivity";
    private TpanApplication m_App = null;
    /**
     * Stays null if registerCaller throws; initData, loadData and onDestroy then hit a
     * NullPointerException, which their generic Exception branches catch and log, and loadData
     * also shows the list error dialog.
     */
    private ICaller mCaller = null;
    private Context  mContext = null;
    /**
     * Built in onCreate on the main thread and handed to CallBackImpl, so every service reply is
     * processed in MyHandler on that thread.
     */
    private Handler mHandler = null;
    private View    mTitleBar = null;
    private ViewFlipper mViewContent = null;
    /**
     * Runs parallel to the adapter's list: each entry holds "sequence" and the FileInfo3 under
     * "data". Both lists are sorted with the same comparator, so a clicked list position indexes
     * the matching folder here.
     */
    private List<Map<String, Object>> m_ListData = null;
    private ProgressDialog mNormalWaitingDialog = null;
    /**
     * False while the first-run presentation is pending, which keeps showNewImagesDialog from
     * popping the count dialog over it; the STUDY_STEP result sets it back to true.
     */
    private boolean mCanPopupDialog = true;
    /**
     * Id of the "picture" folder, recorded by recombineData and sent as the parent id of every
     * upload; it stays null until a list containing that folder has loaded.
     */
    private String mImageFileId = null;

    private final static int ACTIVITY_CODE_CHOOSE_IMAGE  = 0x1900;
    private final static int ACTIVITY_CODE_CHOOSE_NEW_IMAGE  = 0x1901;
    private final static int ACTIVITY_CODE_STUDY_STEP = 0x1902;

    private static final int DIALOG_ID_GET_FILE_LIST_ERROR = 0x1001;
    private static final int DIALOG_ID_NO_NETWORK = 0x1002;
    private static final int DIALOG_ID_NORMAL_PROGRESS = 0x1003;
    private static final int DIALOG_ID_UPLOAD_IMAGE = 0x1005;
    private static final int DIALOG_ID_UPLOAD_NEW_IMAGE = 0x1006;

    /**
     * Handled in the same MyHandler switch as the CBMSG ids, so its value must differ from theirs.
     */
    private static final int MSG_ID_SHOW_STUDY_STEP = 0x3001;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int; it is added to a long
     * timestamp in showNewImagesDialog.
     */
    private static final int SCAN_INTERVAL = 1000 * 60 * 60 * 24;
    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.main );

        mContext = MainActivity.this;
        m_App = (TpanApplication) getApplication();

        ICallProxy proxy = m_App.getProxy();

        // The callback has to be registered before initData runs, because initData and loadData
        // call mCaller immediately.
        mHandler = new MyHandler ();
        ICallBack callback = new CallBackImpl ( mHandler );
        try {
            mCaller = proxy.registerCaller( callback );
        } catch (Exception e) {
            Log.e ( TAG, "Caller.registerCaller Exception", e );
        }

        // The flag defaults to true, so a user whose preference file has no entry gets the
        // presentation; MyHandler clears the flag when it starts the presentation.
        SharedPreferences prefs = getCurrentUserPreferences();
        boolean isFirstRun = prefs.getBoolean("is_first_run", true);
        if (isFirstRun) {
            // Popups are blocked here before onResume can run showNewImagesDialog, and the
            // presentation is queued as a message rather than started directly, so it launches
            // after creation finishes.
            mCanPopupDialog = false;
            mHandler.sendEmptyMessage(MSG_ID_SHOW_STUDY_STEP);
        }

        initCtrls();
        initData ();
    }

    @Override
    protected void onResume() {
        // The title text and the hidden side buttons are reapplied on every resume, before the
        // framework's own resume work.
        initTitleBar();
        super.onResume();

        // new image scan
        SharedPreferences prefs = getCurrentUserPreferences();
        boolean isChecked = prefs.getBoolean(CONST.PREFERENCE_AUTO_CHECK_NEWIMAGE, false);
        if (isChecked) {
            showNewImagesDialog();
        }
    }

    /**
     * Scan state read from per-user preferences: -1 means the key was never written, 0 leads to no
     * action, 1 is written after the user answers either upload dialog, and 2 triggers the count
     * dialog.
     */
    private void showNewImagesDialog() {
        // new image scan; -1 means no scan has been done yet
        int state = getScanState();
        if (state == -1) {
            // When the state is -1 there is no prompt here. The flag is consumed only in
            // onActivityResult's STUDY_STEP branch, which shows DIALOG_ID_UPLOAD_IMAGE once the
            // presentation (or a cancelled pick that falls through) returns.
            mNeedShowUploadImageDialog = true;
            try {
                mCaller.scan_newImages();
            } catch (RemoteException re) {
                Log.e(TAG, "mCaller.scan_newImages RemoteException", re);
            } catch (Exception e) {
                Log.e(TAG, "mCaller.scan_newImages Exception", e);
            }
        } else if (state != 0) {
            SharedPreferences prefs = getCurrentUserPreferences();
            // A missing timestamp defaults to now, so no rescan happens on that call. Example:
            // last_time T, now T + 90,000,000; T + 86,400,000 is less than that, so a rescan
            // starts.
            long last_time = prefs.getLong(CONST.PREFERENCE_LAST_UPDATE_TIME, new Date().getTime());
            if (last_time + SCAN_INTERVAL < new Date().getTime()) {
                try {
                    Log.d(TAG, "Scan New Images Now");
                    mCaller.scan_newImages();
                } catch (RemoteException re) {
                    Log.e(TAG, "mCaller.scan_newImages RemoteException", re);
                } catch (Exception e) {
                    Log.e(TAG, "mCaller.scan_newImages Exception", e);
                }
            }
            // State 2 prompts whether or not a rescan was just started. Managed dialogs are built
            // once per id, so the count shown in the title is the one read when the dialog was
            // first created.
            if (state == 2) {
                if (mCanPopupDialog) {
                    showDialog(DIALOG_ID_UPLOAD_NEW_IMAGE);
                }
            }
        }

    }
    private int getScanState() {
        SharedPreferences prefs = getCurrentUserPreferences();
        // Missing key yields -1, the never-scanned case handled in showNewImagesDialog.
        int state = prefs.getInt(CONST.PREFERENCE_SCAN_STATE, -1);
        return state;
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Set only when the first scan is started; cleared after DIALOG_ID_UPLOAD_IMAGE is shown.
     */
    private boolean mNeedShowUploadImageDialog = false;
    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        switch ( requestCode ) {
        // a result other than RESULT_OK falls through to the next case
        case ACTIVITY_CODE_CHOOSE_IMAGE:
            if ( resultCode == RESULT_OK ) {
                uploadFile(data);
                break;
            }
        case ACTIVITY_CODE_CHOOSE_NEW_IMAGE:
            if ( resultCode == RESULT_OK ) {
                // NewImagesActivity returns the chosen file paths under "paths"; they are queued
                // as-is under the picture folder id.
                ArrayList<String> paths = data.getStringArrayListExtra("paths");
                uploadFiles(paths);
                break;
            }
        // Reached directly from the presentation or by falling through from a cancelled pick.
        // Either way popups are allowed again and any pending first-scan prompt is shown.
        case ACTIVITY_CODE_STUDY_STEP:
            mCanPopupDialog = true;
            if (mNeedShowUploadImageDialog) {
                showDialog(DIALOG_ID_UPLOAD_IMAGE);
                mNeedShowUploadImageDialog = false;
            }
            break;
        default:
            // Any other request code is handed to the embedded activity, but only while the
            // flipper holds one.
            if ( mViewContent.getChildCount() > 0 ) {
                // Activity.onActivityResult is protected, so it is found by reflection. getMethod
                // sees only public methods, and getDeclaredMethod only those declared on the
                // child's own class; when neither finds it, the result is dropped with a warning.
                Class[] signature = { int.class, int.class, Intent.class };

                Activity activity = getLocalActivityManager().getCurrentActivity();
                Method onActivityResult = null;
                try {
                    onActivityResult = activity.getClass().getMethod ( "onActivityResult", signature );
                } catch ( NoSuchMethodException e ) {
                   try {
                        onActivityResult = activity.getClass().getDeclaredMethod(
                                "onActivityResult", signature );
                    } catch ( NoSuchMethodException ee ) {
                        onActivityResult = null;
                        Log.w ( TAG, "NoSuchMethodException onActivityResult", e );
                    }
                }

                if ( onActivityResult != null ) {
                    Object[] args = { requestCode, resultCode, data };

                    try {
                        // setAccessible(true) lets a protected or private override be invoked;
                        // exceptions thrown inside the child are wrapped in
                        // InvocationTargetException and only logged.
                        onActivityResult.setAccessible(true);
                        onActivityResult.invoke(activity, args);
                        onActivityResult.setAccessible(false);
                    } catch ( IllegalAccessException e ) {
                        Log.w ( TAG, "Unable to invoke onActivityResult", e );
                    } catch ( InvocationTargetException e ) {
                        Log.w ( TAG, "Unable to invoke onActivityResult", e );
                    }
                }
            }
            break;
        }
    }

   /**
    * GalleryPicker returns ImageInfo parcelables under "images_info". A null intent or an empty
    * selection returns without queuing anything or showing a toast.
    */
   private void uploadFile(Intent data) {
        if (data == null)
            return;
        ArrayList<ImageInfo> mUploadingFileArray = data.getParcelableArrayListExtra("images_info");
        if (mUploadingFileArray == null || mUploadingFileArray.size() <= 0 )
            return;
        ArrayList<String> tempPaths = new ArrayList<String>();
        for(int i=0; i < mUploadingFileArray.size(); i++) {
            tempPaths.add(mUploadingFileArray.get(i).getPath());
        }
        uploadFiles(tempPaths);
    }
    /**
     * Queues uploads by ordered broadcast: the paths and the picture folder id travel inside a
     * Bundle stored as a single extra. The toast reports how many paths were sent, not how many
     * succeed.
     */
    protected void uploadFiles(ArrayList<String> src_paths) {
        Bundle data = new Bundle();
        data.putString("tpan.intent.extra.parent_id", mImageFileId);
        data.putStringArrayList("tpan.intent.extra.paths", src_paths);

        Intent intent = new Intent();
        intent.setAction("tpan.intent.action.UPLOAD_FILES");
        intent.putExtra("tpan.intent.extra.bundle", data);
        sendOrderedBroadcast(intent, null);
        Toast.makeText(this, src_paths.size() + " 个文件添加到上传队列", Toast.LENGTH_SHORT).show();

   }
    @Override
    protected void onDestroy() {
        // onDestroy can run even when onCreate did not get far, so the application is fetched
        // again before use.
        if (m_App == null) {
            m_App = (TpanApplication) getApplication();
        }
        ICallProxy proxy = m_App.getProxy();

        try {
            // If mCaller is null, getId throws and the exception is logged; mCaller and mHandler
            // then stay as they were.
            proxy.unregisterCaller( mCaller.getId() );
            mCaller = null;
            mHandler = null;
        } catch (Exception e) {
            Log.w ( TAG, "unregisterCaller Exception", e );
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent ( KeyEvent event ) {
        boolean bRet = false;
        // While a folder activity is embedded, every key event goes to it, and all except the two
        // volume keys are reported as consumed, so volume still reaches the system. super is never
        // called, so this activity's own views and onKeyDown never see keys. With no child, false
        // is returned.
        if ( mViewContent.getChildCount() != 0 ) {
            // The child's own return value is ignored; consumption is decided only by the key
            // code.
            getLocalActivityManager().getCurrentActivity().dispatchKeyEvent( event );

            if (( event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN ) &&
                    ( event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP )) {
                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * Finds the shared title bar once and caches it, then sets the home title and hides both side
     * buttons.
     */
    public void initTitleBar () {
        if ( mTitleBar == null ) {
            View top_bar = findViewById( R.id.titlebar );
            if ( top_bar == null ) {
                Activity parent = getParent();
                // When the bar is not in this layout, the search climbs the parent chain. It stops
                // at the first bar found, at the top, or at a parent whose class is exactly
                // Activity.
                while ( top_bar == null && parent != null && ! (Activity.class.equals( parent.getClass() )) ) {
                    top_bar =parent.findViewById( R.id.titlebar );
                    parent = parent.getParent();
                }
            }
            mTitleBar = top_bar;
        }

        if ( mTitleBar != null ) {
            TextView text = (TextView) mTitleBar.findViewById( R.id.titlebar_text );
            if ( text != null ) {
                text.setText( R.string.home_title_cn );
            }
            ImageButton imgBtn = (ImageButton) mTitleBar.findViewById( R.id.titlebar_button_left );
            if ( imgBtn != null ) {
                imgBtn.setVisibility( View.GONE );
            }
            imgBtn = (ImageButton) mTitleBar.findViewById( R.id.titlebar_button_right );
            if ( imgBtn != null ) {
                imgBtn.setVisibility( View.GONE );
            }
        } else {
            Log.i ( TAG, "Please set TitleBar first" );
        }
    }

    protected void initCtrls () {
        mViewContent = (ViewFlipper) findViewById( R.id.view_content );
        ListView listView = (ListView) findViewById( R.id.list_ctrl );
        TextView tv = (TextView) findViewById( R.id.list_tip_when_empty );
        // The empty view shows only while the adapter has no rows; initListData changes its text
        // to match the load result.
        listView.setEmptyView( tv );

        listView.setOnItemClickListener( new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick ( android.widget.AdapterView<?> parent,
                    View view, int position, long id ) {
                Context context = parent.getContext();
                // Until the application reports ready, taps only show a toast and open nothing.
                if ( m_App.isReady () ) {
                    // position indexes m_ListData, which recombineData sorted in the same order as
                    // the adapter rows, so it is the folder that was tapped.
                    Map<String, Object> item = m_ListData.get( position );
                    Common.FileInfo3 tmpFInfo = (Common.FileInfo3) item.get( "data" );
                    Intent intent = null;
                    String folder_name = tmpFInfo.getName();
                    MobclickAgent.onEvent(context, "HomeView", folder_name);
                    if ( "document".equals (folder_name) ) {
                        intent = new Intent ( MainActivity.this, MyDocumentActivity.class );
                    } else if ( "music".equals (folder_name) ) {
                        intent = new Intent ( context, MyMusicActivity.class );
                    } else if ( "picture".equals (folder_name) ) {
                        intent = new Intent ( context, MyPhotoActivity.class );
                    } else if ( "video".equals (folder_name) ) {
                        intent = new Intent ( context, MyVideoActivity.class );
                    } else if ( "file".equals (folder_name) ) {
                        intent = new Intent ( context, MyFileActivity.class );
                    } else {
                        Toast.makeText( context, R.string.data_not_support, Toast.LENGTH_SHORT ).show();
                    }

                    if (intent != null ) {
                        // The folder's FileInfo3 is handed to the child as serialized protobuf
                        // bytes under "parent".
                        intent.putExtra( "parent", tmpFInfo.toByteArray() );
                        // folder_name serves as the embedded activity's id in the local activity
                        // manager. Its window's decor view replaces whatever the flipper held and
                        // is made focusable so key events forwarded by dispatchKeyEvent reach it.
                        View v = getLocalActivityManager().startActivity ( folder_name, intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ) )
                            .getDecorView();
                        v.setFocusable( true );
                        v.setFocusableInTouchMode( true );
                        mViewContent.removeAllViews();
                        mViewContent.addView( v, new ViewGroup.LayoutParams (
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.FILL_PARENT ) );
                        mViewContent.showNext();
                    }
                } else {
                    Toast.makeText( context, R.string.data_not_ready, Toast.LENGTH_SHORT ).show();
                }
            }
        });
    }

    /**
     * The service's cache and storage paths are pushed into the application before the list is
     * requested. If they fail, the error is logged and loading goes ahead.
     */
    private void initData () {
        try {
            String cache_dir = mCaller.getUserCacheFolder();
            String storage_dir = mCaller.getUserStorageFolder();
            m_App.setCacheFolder( new File ( cache_dir ) );
            m_App.setStorageFolder( new File ( storage_dir ) );
        } catch (RemoteException re) {
            Log.e ( TAG, "restoreCacheDir or restoreStorageDir from service Error", re );
        } catch (Exception e) {
            Log.e ( TAG, "restoreCacheDir or restoreStorageDir from service Error", e );
        }

        // Only this call creates the list; recombineData appends to it.
        m_ListData = new ArrayList<Map<String, Object>>();
        loadData ();
    }

    private void loadData() {
        try {
            mCaller.list ( null );
            // The dialog cannot be cancelled. It closes only when MSG_ID_LIST_FINISH reaches MyHandler
            // and initListData dismisses it. If list throws, the error dialog is shown instead.
            showDialog ( DIALOG_ID_NORMAL_PROGRESS );
        } catch (RemoteException re) {
            Log.e ( TAG, "service.list RemoteException", re );
            showDialog ( DIALOG_ID_GET_FILE_LIST_ERROR );
        } catch (Exception e) {
            Log.e ( TAG, "service.list Error(mCaller is null: " + (mCaller == null) + ")", e );
            showDialog ( DIALOG_ID_GET_FILE_LIST_ERROR );
        }
    }

    /**
     * Managed dialogs are created once per id and reused by later showDialog calls, so values read
     * here, such as the image count, are fixed at first creation.
     */
    @Override
    protected Dialog onCreateDialog ( int id, Bundle args ) {
        Dialog dialog = null;
        switch ( id ) {
        case DIALOG_ID_GET_FILE_LIST_ERROR:
            dialog = new AlertDialog.Builder ( this )
                        .setTitle( R.string.dialog_get_sub_list_error_title )
                        .setMessage( R.string.dialog_get_sub_list_error_msg )
                        .setPositiveButton( R.string.btn_confirm,
                                new DialogInterface.OnClickListener () {
                                    @Override
                                    public void onClick ( DialogInterface dialog2, int whichButton ) {
                                        // no-op
                                    }
                        })
                        .create();
            break;
        case DIALOG_ID_NO_NETWORK:
            dialog = new AlertDialog.Builder ( this )
                        .setTitle( R.string.dialog_get_sub_list_error_title )
                        .setMessage( R.string.dialog_error_no_network )
                        .setPositiveButton( R.string.btn_confirm,
                                new DialogInterface.OnClickListener () {
                                    @Override
                                    public void onClick ( DialogInterface dialog2, int whichButton ) {
                                        // no-op
                                    }
                        })
                        .create();
            break;
        case DIALOG_ID_NORMAL_PROGRESS:
            // Kept in a field so hideWaitingDialog can dismiss it when the list reply arrives.
            mNormalWaitingDialog = new ProgressDialog ( this );
            mNormalWaitingDialog.setMessage( getString(R.string.loading_list_prompt) );
            mNormalWaitingDialog.setCancelable( false );
            mNormalWaitingDialog.setCanceledOnTouchOutside( false );
            mNormalWaitingDialog.setIndeterminate( true );

            dialog = mNormalWaitingDialog;
            break;
        case DIALOG_ID_UPLOAD_IMAGE:
            dialog = new AlertDialog.Builder(this)
            .setTitle("发现新照片，是否上传？")
            .setPositiveButton("查看并上传", new DialogInterface.OnClickListener() {
                @Override
                public void onClick (
                        DialogInterface dialog,
                        int whichButton) {

                    // Both buttons write state 1 and the current time, so the next
                    // showNewImagesDialog takes the interval branch and waits a full day before
                    // rescanning.
                    SharedPreferences prefs = getCurrentUserPreferences();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(CONST.PREFERENCE_SCAN_STATE, 1);
                    editor.putLong(CONST.PREFERENCE_LAST_UPDATE_TIME, new Date().getTime());
                    editor.commit();

                    Intent i = new Intent(mContext,GalleryPicker.class);
                    i.putExtra("inclusion", GalleryPicker.INCLUDE_IMAGES);
                    // The pick returns to onActivityResult as ACTIVITY_CODE_CHOOSE_IMAGE and is
                    // uploaded through uploadFile.
                    startActivityForResult(i, ACTIVITY_CODE_CHOOSE_IMAGE);  
                }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick ( DialogInterface dialog,
                        int whichButton) {
                    SharedPreferences prefs = getCurrentUserPreferences();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(CONST.PREFERENCE_SCAN_STATE, 1);
                    editor.putLong(CONST.PREFERENCE_LAST_UPDATE_TIME, new Date().getTime());
                    editor.commit();
                }
            })
            .create();
            break;
        case DIALOG_ID_UPLOAD_NEW_IMAGE:

            {
            SharedPreferences prefs = getCurrentUserPreferences();
            // Count of unuploaded images read from preferences, 0 if absent.
            int count = prefs.getInt(CONST.PREFERENCE_NEW_IMAGES_COUNT, 0);
            dialog = new AlertDialog.Builder(this)
            .setTitle("您有"+" " + count + " "+"张新照片未上传，是否上传？")
            .setPositiveButton("查看并上传", new DialogInterface.OnClickListener() {
                @Override
                public void onClick (
                DialogInterface dialog,
                int whichButton) {
                // Accepting sets state 1 without updating the last-scan time, whereas cancelling
                // (below) also stamps the time.
                SharedPreferences prefs = getCurrentUserPreferences();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(CONST.PREFERENCE_SCAN_STATE, 1);
                editor.commit();
                Intent i = new Intent(mContext,NewImagesActivity.class);
                startActivityForResult(i, ACTIVITY_CODE_CHOOSE_NEW_IMAGE);
                }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick ( DialogInterface dialog,
                int whichButton) {
                        SharedPreferences prefs = getCurrentUserPreferences();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(CONST.PREFERENCE_SCAN_STATE, 1);
                        editor.putLong(CONST.PREFERENCE_LAST_UPDATE_TIME, new Date().getTime());
                        editor.commit();
                        }
            })
            .create();
            }
            break;
        default:
            dialog = super.onCreateDialog( id, args );
            break;
        }

        return dialog;
    }

    /**
     * lr is null when parsing failed, and retCode stays -1 in that case. Otherwise a code of 0
     * means success, and any other code takes the error path.
     */
    public void initListData ( Appsvr.ListResponse lr ) {
        ListView listView = (ListView) findViewById( R.id.list_ctrl );
        TextView tv = (TextView) findViewById( R.id.list_tip_when_empty );
        int retCode = -1;
        if (lr != null && (retCode=lr.getError().getCode() ) == 0) {
            List<Map<String, Object>> datas = recombineData ( lr );
            if ( datas.size() == 0 ) {
                tv.setText( R.string.empty_list_prompt );
            } else {
                // This text is visible only when the adapter is empty, so in the non-empty branch
                // it is just reset.
                tv.setText( R.string.loading_list_prompt );
            }

            SimpleAdapter adapter = new SimpleAdapter( this, datas, R.layout.home_list_item,
                    new String[] { "file_icon", "file_name" }, new int[] { R.id.file_icon, R.id.file_name } );
            listView.setAdapter( adapter );
        } else {
            Log.i ( TAG, "Get File List Error: " + retCode );
            tv.setText( R.string.load_list_error_prompt );

            // On failure, a missing network gets a modal dialog; otherwise only a toast is shown.
            boolean bNetworkAvailable = NetworkUtil.getNetWorkStatus( this, false, -1 );
            if ( bNetworkAvailable ) {
                Toast.makeText( this, R.string.dialog_get_sub_list_error_title, Toast.LENGTH_SHORT ).show();
            } else {
                showDialog( DIALOG_ID_NO_NETWORK );
            }
        }

        // Runs on both paths, so the non-cancelable progress dialog always closes once a list
        // reply has been handled.
        hideWaitingDialog ();
    }

    /**
     * Orders rows by their "sequence" Integer, which every map built in recombineData carries. A
     * negative sequence sorts after the others; non-negative values sort ascending.
     */
    public class CustomComparator implements Comparator<Map<String,Object>> {
        @Override
        public int compare(Map<String,Object> arg0,Map<String,Object> arg1) {

            int sq_0 = (Integer) arg0.get("sequence");
            int sq_1 = (Integer) arg1.get("sequence");

            return (sq_0 < 0 ? 1 : sq_1 < 0 ? -1 : (sq_0 == sq_1 ? 0 : (sq_0 > sq_1 ? 1: -1)));
        }
    }

    /**
     * Turns the folders in the reply into adapter rows with a display name, an icon and a sort
     * key, and appends a matching entry to m_ListData.
     */
    private List<Map<String, Object>> recombineData ( Appsvr.ListResponse lr ) {
        List<Map<String, Object>> datas = new ArrayList<Map<String, Object>> ();
        Resources resource = getResources();

        for (int i = 0; i < lr.getFileListCount(); i++) {
            Map<String, Object> map = new HashMap<String, Object> ();
            Common.FileInfo3 finfo = lr.getFileList( i );
            String folder_name = finfo.getName();
            // Known folders get fixed keys 0 to 4 (picture, video, music, document, file), so they
            // appear in that order.
            if ( "picture".equals (folder_name) ) {
                map.put( "file_name", resource.getString( R.string.folder_name_picture ) );
                map.put( "file_icon", R.drawable.folder_icon_photo );
                map.put( "sequence", 0);

                mImageFileId = finfo.getId();
            } else if ( "video".equals (folder_name) ) {
                map.put( "file_name", resource.getString( R.string.folder_name_video ) );
                map.put( "file_icon", R.drawable.folder_icon_video );
                map.put( "sequence", 1);
            } else if ( "music".equals (folder_name) ) {
                map.put( "file_name", resource.getString( R.string.folder_name_music ) );
                map.put( "file_icon", R.drawable.folder_icon_music );
                map.put( "sequence", 2);
            } else if ( "document".equals (folder_name) ) {
                map.put( "file_name", resource.getString( R.string.folder_name_document ) );
                map.put( "file_icon", R.drawable.folder_icon_document );
                map.put( "sequence", 3);
            } else if ( "file".equals (folder_name) ) {
                map.put( "file_name", resource.getString( R.string.folder_name_file ) );
                map.put( "file_icon", R.drawable.folder_icon_myfile );
                map.put( "sequence", 4);
            } else if ( "recycle".equals (folder_name) ) {
                // Skipped before anything is added to either list, which keeps the two lists the
                // same length and order.
                continue;
            } else {
                map.put( "file_name", folder_name );
                map.put( "file_icon", R.drawable.folder_icon_other );
                // Other folders get index + 10, so they follow the known ones in reply order.
                // Example: reply [music, "x", picture] gives keys 2, 11, 0, which sort to picture,
                // music, x.
                map.put( "sequence", i + 10);
            }

            datas.add ( map );

            Map<String, Object> item = new HashMap<String, Object> ();
            item.put( "sequence", map.get( "sequence" ) );
            item.put( "data", finfo );
            m_ListData.add( item );
        }

        CustomComparator comparator = new CustomComparator();
        // Both lists are sorted with the same comparator and the same keys; Collections.sort is
        // stable, so equal keys keep their relative order.
        Collections.sort( datas , comparator);
        Collections.sort( m_ListData, comparator );

        return datas;
    }

    /**
     * Reads the login name from the application's preferences and opens a private preference file
     * named after it, so scan state and first-run flags are kept per user. Every user without a
     * stored name shares the "unknown" file.
     */
    private SharedPreferences getCurrentUserPreferences() {
        SharedPreferences user_pref = m_App.getTPanPreferences();
        String loginName = user_pref.getString(CONST.PREFERENCE_KEY_USERNAME, "unknown");
        user_pref = getSharedPreferences(loginName, Context.MODE_PRIVATE);
        return user_pref;
    }

    private void hideWaitingDialog () {
        // Does nothing if the progress dialog was never created.
        if ( mNormalWaitingDialog != null ) {
            mNormalWaitingDialog.dismiss();
        }
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage( Message msg ) {
            Bundle bundle = null;
            switch ( msg.what ) {
            case CBMSG.MSG_ID_LIST_FINISH: // file list response
                // A missing bundle or bad bytes throw here; both catch branches call
                // initListData(null), which shows the error state and still dismisses the progress
                // dialog.
                bundle = msg.peekData();
                try {
                    byte[] data = bundle.getByteArray( "data" );
                    Appsvr.ListResponse lr = Appsvr.ListResponse.parseFrom( data );
                    initListData ( lr );
                } catch ( InvalidProtocolBufferException ipbe ) {
                    Log.e ( TAG, "InvalidProtocolBufferException", ipbe );
                    initListData ( null );
                } catch ( Exception e ) {
                    Log.e ( TAG, e.getMessage (), e );
                    initListData ( null );
                }
                break;
            case CBMSG.MSG_ID_TASK_COMPLETED: // jackaroo guide result
                bundle = msg.peekData();
                int result = bundle.getInt( "error_code" );
                // Only error code 0 records the guide task as done in the user's preferences.
                if ( result == 0 ) {
                    SharedPreferences user_pref = getCurrentUserPreferences();
                    SharedPreferences.Editor editor = user_pref.edit();
                    editor.putBoolean( CONST.PREFERENCE_KEY_TASK_JACKAROO_GUIDE, true );
                    editor.commit();
                }
                break;
            case MSG_ID_SHOW_STUDY_STEP: {
                // The first-run flag is cleared before the presentation starts, so it is shown
                // only once even if the user leaves it early; its result re-enables popups in
                // onActivityResult.
                SharedPreferences user_pref = getCurrentUserPreferences();
                SharedPreferences.Editor editor = user_pref.edit();
                editor.putBoolean("is_first_run", false);
                editor.commit();
                Intent i = new Intent(MainActivity.this, PresentationActivity.class);
                startActivityForResult(i, ACTIVITY_CODE_STUDY_STEP);
                break; }
            default:
                break;
            }
        }
    }
}
