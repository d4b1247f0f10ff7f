/*
 * Base class for the app's screens. It keeps references to a title bar and a bottom bar found by
 * initCtrls, and offers helpers that set their text, button images, listeners and visibility; when
 * the bar or control is missing, these helpers log or simply do nothing. It also builds two
 * managed dialogs, a non-cancelable progress dialog and a no-network alert. Their arguments travel
 * either through showDialog's Bundle or, on API 7 and below, through the mMessageData field.
 * Subclasses must call initCtrls after setting their layout and before using the bar helpers.
 */
package com.dallario.tpan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallario.tpan.R;
import com.dallario.tpan.util.PhoneUtil;

/**
 * App的Activity都繼承自這個Class來作開發.
 * 裡面有封裝一些長用的功能, 像是TitleBar, BottomBar的行為,Dialog的行為等
 */
public abstract class BaseActivity extends Activity {
    protected static final String TAG = "TpanApp.Activity";
    
    protected final static int MSG_ID_REFRESH_TITLE_BAR = 0x9301;
    
    // Dialog ID
    protected final static int DIALOG_ID_NORMAL_PROGRESS = 0x9401;
    protected final static int DIALOG_ID_NO_NETWORK = 0x9402;
    
    /**
     * Title Bar的View物件.
     */
    private View mTitleBar = null;
    /**
     * Bottom Bar的View物件.
     */
    private View mBottomBar = null;
    
    /**
     * Dialog arguments for SDK versions without showDialog(int, Bundle); the one-argument create
     * and prepare callbacks forward this field, so it must be set before showDialog(id) is called.
     */
    protected Bundle mMessageData;
    /**
     * Held so hideWaitingDialog can dismiss the progress dialog; it stays null until the first
     * progress dialog is created.
     */
    protected ProgressDialog mNormalWaitingDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
		// Forwards to the Bundle version so both API paths share one switch.
		return onCreateDialog(id, mMessageData);
	}
    
    @Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		
		switch (id) {
			// 用來顯示Loading的圖示的 Dialog.
			case DIALOG_ID_NORMAL_PROGRESS:
				mNormalWaitingDialog = new ProgressDialog(this);
				// args must be non-null for this id. The message is read here only when the dialog
				// is first created; later shows update it in onPrepareDialog.
				String message = args.getString("message");
				if (message != null) {
					mNormalWaitingDialog.setMessage(message);
				}
				mNormalWaitingDialog.setCancelable(false);// 不給取消
				mNormalWaitingDialog.setCanceledOnTouchOutside(false);// 不給觸碰空白處消除...
				mNormalWaitingDialog.setIndeterminate(true);
				dialog = mNormalWaitingDialog;
				break;
			// The confirm button's listener does nothing, so pressing it only closes the alert.
			case DIALOG_ID_NO_NETWORK:
				// 無網路的錯誤 Dialog
				dialog = new AlertDialog.Builder(this).setTitle(
						R.string.dialog_get_sub_list_error_title).setMessage(
						R.string.dialog_error_no_network).setPositiveButton(
						R.string.btn_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
				break;
		}
		// Returns null for any id not handled here.
		return dialog;
	}
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		onPrepareDialog(id, dialog, mMessageData);
	}
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    	// Managed dialogs are created once and reused, so the progress message is refreshed here
    	// on every show; a null message keeps the previous text.
    	switch (id) {
			// 用來顯示Loading的圖示的 Dialog.
			case DIALOG_ID_NORMAL_PROGRESS:
				ProgressDialog waitdlg = (ProgressDialog) dialog;
				String message = args.getString("message");
				if (message != null) {
					waitdlg.setMessage(message);
				}
				break;
    	}
	}
    
    @Override
    public void setTitle(CharSequence title) {
        // Only the title bar's text view changes; the base Activity title is not set.
        if (mTitleBar != null) {
            TextView textView = (TextView) mTitleBar.findViewById(R.id.titlebar_text);
            if (textView != null) {
                textView.setText(title);
            }
        } else {
            Log.i(TAG, "Please set TitleBar first");
        }
    }
    
    @Override
    public void setTitle(int titleId) {
        if (mTitleBar != null) {
            TextView tv = (TextView) mTitleBar.findViewById(R.id.titlebar_text);
            if (tv != null) {
                tv.setText(titleId);
            }
        } else {
            Log.w(TAG, "Please set TitleBar first");
        }
    }
    
    /**
     * Bottom Bar與TitleBar的物件初始設定.
     * 把Bar裡的物件依照各設定找出來
     * 
     * 若自己的介面裡沒有bottom bar或title bar, 會往上層的Activity找.
     */
    protected void initCtrls() {
        // Searches the activity's own layout first, then each parent activity upward; the walk
        // stops at a parent whose class is exactly Activity, or when there are no more parents.
        View bar = findViewById(R.id.titlebar);
        if (bar == null) {
            Activity a = getParent();
            while ((bar == null) && (a != null)) {
                if (Activity.class.equals(a.getClass())) break;
                bar = a.findViewById(R.id.titlebar);
                a = a.getParent();
            }
        }
        // Null when nothing is found; later title bar helpers then log a warning or do nothing.
        mTitleBar = bar;
        Log.i(TAG, "TitleBar Found: " + (mTitleBar != null));
        
        bar = findViewById(R.id.bottom_button_container);
        if (bar == null) {
            Activity a = getParent();
            while ((bar == null) && (a != null)) {
                if (Activity.class.equals(a.getClass())) break;
                bar = a.findViewById(R.id.bottom_button_container);
                a = a.getParent();
            }
        }
        mBottomBar = bar;
        Log.i(TAG, "BottomBar Found: " + (mBottomBar != null));
    }
    
    protected void showMyDialog(int id, final Bundle args) {
        // showDialog(int, Bundle) exists only from API 8, so API 7 and below pass args through
        // mMessageData instead.
        if (PhoneUtil.getSDKVersion() <= Build.VERSION_CODES.ECLAIR_MR1) {
            mMessageData = args;
            showDialog(id);
        } else {
            showDialog(id, args);
        }
    }
    
    /**
     * 設定左邊的按鈕.
     * @param resId 圖片的資源檔ID.
     * @param l 鈕的事件.
     */
    protected void setLeftButtonOfTitle(int resId, OnClickListener l) {
        if (mTitleBar != null) {
            ImageButton imgBtn = (ImageButton) mTitleBar.findViewById(R.id.titlebar_button_left);
            if (imgBtn != null) {
                imgBtn.setVisibility(View.VISIBLE);
                imgBtn.setImageResource(resId);
                // A null listener keeps whatever listener the button already had.
                if (l != null) imgBtn.setOnClickListener(l);
            } else {
                Log.w(TAG, "Left Button of TitleBar Can't found");
            }
        } else {
            Log.w(TAG, "Please set TitleBar first");
        }
    }
    
    /**
     * 設定右邊的按鈕.
     * @param resId 圖片的資源檔ID.
     * @param l 鈕的事件.
     */
    protected void setRightButtonOfTitle(int resId, OnClickListener l) {
        if (mTitleBar != null) {
            RelativeLayout rlayout = (RelativeLayout)
                    mTitleBar.findViewById(R.id.titlebar_right_button_container);
            // The container is made visible again because hideRightButtonOfTitle hides the
            // container, not the button.
            if (rlayout != null && rlayout.getVisibility() != View.VISIBLE) {
                rlayout.setVisibility(View.VISIBLE);
            }
            
            ImageButton imgBtn = (ImageButton) mTitleBar.findViewById(R.id.titlebar_button_right);
            if (imgBtn != null) {
                imgBtn.setVisibility(View.VISIBLE);
                imgBtn.setImageResource(resId);
                if (l != null) imgBtn.setOnClickListener(l);
            } else {
                Log.w(TAG, "Right Button of TitleBar Can't found");
            }
        } else {
            Log.w(TAG, "Please set TitleBar first");
        }
    }
    
    /**
     * 顯示左按鈕
     */
    protected void showLeftButtonOfTitle() {
        if (mTitleBar != null) {
            ImageButton bu = (ImageButton) mTitleBar.findViewById(R.id.titlebar_button_left);
            if (bu != null && bu.getVisibility() != View.VISIBLE) {
                bu.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * 隱藏左按鈕
     */
    protected void hideLeftButtonOfTitle() {
        if (mTitleBar != null) {
            ImageButton bu = (ImageButton) mTitleBar.findViewById(R.id.titlebar_button_left);
            if (bu != null && bu.getVisibility() != View.GONE) {
                bu.setVisibility(View.GONE);
            }
        }
    }
    
    protected void hideRightButtonOfTitle() {
        if (mTitleBar != null) {
            RelativeLayout rlayout = (RelativeLayout)
                    mTitleBar.findViewById(R.id.titlebar_right_button_container);
            if (rlayout != null) {
                rlayout.setVisibility(View.GONE);
            }
        }
    }

	protected void setVisiableOfTopBar(int visibility, Animation animation) {
        // Skips the call when the visibility already matches, so an animation is attached only on
        // a real change.
        if (mTitleBar != null && mTitleBar.getVisibility() != visibility) {
            if (animation != null) mTitleBar.setAnimation(animation);
            mTitleBar.setVisibility(visibility);
        }
    }
    
    protected void setVisiableOfBottomBar(int visibility, Animation animation) {
        if (mBottomBar != null && mBottomBar.getVisibility() != visibility) {
            if (animation != null) mBottomBar.setAnimation(animation);
            mBottomBar.setVisibility(visibility);
        }
    }
    
    /**
     * Unlike the title bar setters, these bottom button setters leave the buttons' visibility
     * untouched.
     */
    protected void setLeftButtonOfBottom(int resId, OnClickListener l) {
        if (mBottomBar != null) {
            ImageButton imgBtn = (ImageButton) mBottomBar.findViewById(R.id.bottom_btn_left);
            if (imgBtn != null) {
                imgBtn.setImageResource(resId);
                if (l != null) imgBtn.setOnClickListener(l);
            } else {
                Log.w(TAG, "Left Button of BottomBar Can't found");
            }
        } else {
            Log.w(TAG, "Please set BottomBar first");
        }
    }
    
    protected void setRightButtonOfBottom(int resId, OnClickListener l) {
        if (mBottomBar != null) {
            ImageButton imgBtn = (ImageButton) mBottomBar.findViewById(R.id.bottom_btn_right);
            if (imgBtn != null) {
                imgBtn.setImageResource(resId);
                if (l != null) imgBtn.setOnClickListener(l);
            } else {
                Log.w(TAG, "Right Button of BottomBar Can't found");
            }
        } else {
            Log.w(TAG, "Please set BottomBar first");
        }
    }
    
    /**
     * 顯示的是--那一個正在讀取的圖示.
     * @param prompt
     */
    protected void showWaitingDialog(String prompt) {
    	// Example: showWaitingDialog("Loading") stores "Loading" under the key message, which
    	// onCreateDialog or onPrepareDialog reads when the dialog is shown.
    	Bundle data = new Bundle();
    	data.putString("message", prompt);
		showMyDialog(DIALOG_ID_NORMAL_PROGRESS, data);
	}
    
    /**
     * 關閉--正在讀取的圖示
     */
    protected void hideWaitingDialog() {
		// Does nothing before the first progress dialog has been created.
		if (mNormalWaitingDialog != null) {
			mNormalWaitingDialog.dismiss();
		}
	}
}
