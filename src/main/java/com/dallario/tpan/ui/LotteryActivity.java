/*
 * Shows a web page inside a WebView after logging the saved user in through a remote caller
 * service. On creation, initCtrls sets up the WebView and the title back button, and initDatas
 * then shows the progress bar, reads the stored credentials, registers a callback that wraps
 * MyHandler and starts the login. When MyHandler gets the login-finished message with error code
 * 0, it builds a URL from the returned passport and sid plus a height chosen by screen width, and
 * loads it. Any failure along the way loads a bundled error page instead, and back presses are
 * logged to analytics with a flag that tells the title button apart from the hardware key.
 */
package com.dallario.tpan.ui;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dallario.tpan.CONST;
import com.dallario.tpan.R;
import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.service.ICallBack;
import com.dallario.tpan.service.ICallProxy;
import com.dallario.tpan.service.ICaller;
import com.dallario.tpan.serviceimpl.CallBackImpl;
import com.dallario.tpan.serviceimpl.CallBackImpl.CBMSG;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

public class LotteryActivity extends BaseActivity {

    private static final String TAG = "TpanAppLottery";

    private TpanApplication mApp = null;
    private ICaller mCaller = null;
    private Handler mHandler = null;
    private WebView mWebContainer;
    private ProgressBar mProgressBar = null;
    
    /**
     * Screen width in pixels, refreshed on every onResume; MyHandler reads it to choose the height
     * parameter, and it stays 0 until the first onResume.
     */
    private int mScreenWidth;
    
    /**
     * True only while goBack is inside its onBackPressed call, so onBackPressed skips logging a
     * hardware-back event for a title-button press.
     */
    private boolean mAnalyzeBackBtnPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_lottery);

        initCtrls();

        initDatas();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        setTitle(R.string.setting_activities);
        hideRightButtonOfTitle();
        
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mWebContainer != null) {
            mWebContainer.removeAllViews();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, getClass().getName()+".onBackPressed");
        // the title back button reports its own event, so only the hardware back key is counted here
        if(mAnalyzeBackBtnPressed == false)MobclickAgent.onEvent(LotteryActivity.this, "Normal", getClass().getName() + ".BackMenu");
        super.onBackPressed();
    }

    @Override
    protected void initCtrls() {
        super.initCtrls();

        mWebContainer = (WebView)findViewById(R.id.web_container);
        mWebContainer.getSettings().setJavaScriptEnabled(true);
        mWebContainer.setHorizontalScrollBarEnabled(false);
        mWebContainer.setVerticalScrollBarEnabled(false);
        mWebContainer.setWebViewClient(new WebViewClient() {

            // Per-client flag that stays true after the first onPageStarted, so later navigations
            // in the same WebView don't show the progress bar again.
            protected boolean bIsOpened = false;
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The bar may still be visible from initDatas or onPageStarted, so it is hidden
                // before the error page replaces the content.
                if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
                    mProgressBar.setVisibility(View.GONE);
                }
                showError();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // show the progress bar only for the first page load
                if(bIsOpened == false)
                {
                    mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
                    if (mProgressBar.getVisibility() != View.VISIBLE) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    bIsOpened = true;
                }
            }
        });
        // Sends the title button through goBack so it is logged as a BackBtn event rather than a
        // BackMenu event.
        setLeftButtonOfTitle(R.drawable.titlebar_btn_left_back_bg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               goBack();
            }
        });
    }

    private void initDatas() {

        // The bar is shown before login starts because the page URL is only known once the
        // asynchronous login result arrives.
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        if (mProgressBar.getVisibility() != View.VISIBLE) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        // mApp, mHandler and mCaller are created only while still null, so a repeated initDatas
        // call reuses the same handler and registered caller instead of registering another
        // callback.
        if (mApp == null) {
            mApp = (TpanApplication)getApplication();
        }
        if (mHandler == null) {
            mHandler = new MyHandler();
        }

        SharedPreferences pref = mApp.getTPanPreferences();
        // Missing credentials default to empty strings, which are still passed to login; the error
        // code in the result then decides between the page and the error page.
        String email = pref.getString(
                CONST.PREFERENCE_KEY_USERNAME, "");
        String password = pref.getString(
                CONST.PREFERENCE_KEY_PASSWORD, "");

        boolean isError = false;

        ICallProxy proxy = mApp.getProxy();
        try {
            if (mCaller == null) {
                ICallBack callback = new CallBackImpl(mHandler);
                mCaller = proxy.registerCaller(callback);
            }

            // the login result arrives in MyHandler
            mCaller.login(email, password);
        } catch (RemoteException re) {
            Log.e(TAG, "RemoteException in LotteryActivity", re);
            isError = true;
        } catch (Exception e) {
            Log.e(TAG, "Exception in LotteryActivity", e);
            isError = true;
        }

        // A RemoteException or any other exception from registration or login ends here and shows
        // the error page directly.
        if (isError) {
            showError();
        }
    }
    
    protected void goBack()
    {
        Log.d(TAG, getClass().getName()+".goBack");
        MobclickAgent.onEvent(LotteryActivity.this, "Normal", getClass().getName() + ".BackBtn");
        // Set just before onBackPressed and cleared right after, so the flag covers only this one
        // call.
        mAnalyzeBackBtnPressed = true;
        onBackPressed();
        mAnalyzeBackBtnPressed = false;
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CBMSG.MSG_ID_LOGIN_FINISH:
                    // error_code 0 is the only value treated as success; any other value shows the
                    // error page.
                    Bundle data = msg.peekData();
                    int error_code = data.getInt("error_code");
                    if (error_code == 0) {
                        String sid = data.getString("sid");
                        String passport = data.getString("passport");
                        // Example: a 720-pixel-wide screen gives "h=1000", which URLEncoder turns
                        // into "h%3D1000" so it fits inside the queryString parameter; a width of
                        // 640 or less, including the initial 0, gives h=600.
                        String query_string = URLEncoder.encode(String.format("h=%d",
                                mScreenWidth > 640 ? 1000 : 600));
                        // The passport and sid from the login result fill the pp and sid
                        // parameters.
                        String url = String.format("https://www.service.example/tpan/site/diskweb/servlet/login?cmd=validateSid&pp=%s&sid=%s&task=drawlotteryPhone&queryString=%s", passport, sid,query_string);

                        mWebContainer.loadUrl(url);
                    } else {
                        showError();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads the bundled error.html asset into the WebView, looking the view up first if the field
     * is still null.
     */
    private void showError() {
        if (mWebContainer == null) {
            mWebContainer = (WebView)findViewById(R.id.web_container);
        }
        if (mWebContainer != null) {
            String errorContent = "";
            try {
                InputStream ins = getAssets().open("error.html");
                BufferedReader inBufferRead = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
                String line;
                // readLine drops line endings, so the lines are joined without them; if opening or
                // reading fails, whatever was read so far, possibly nothing, is still loaded.
                while ((line = inBufferRead.readLine()) != null) {
                    errorContent += line;
                }
            } catch (Exception e) {
                Log.e(TAG, "decode error file error", e);
            }
            mWebContainer.loadData(errorContent, "text/html", "ISO_8859_1");
        }
    }
}
