/*
 * A dialog that collects a feedback message and contact details, checks them, and sends them as a
 * GET request in the background. The OK listener checks the trimmed text and, if it passes, starts
 * FeedBackCommitor with the URL template and the values. The task reports the outcome to
 * m_handler, which changes the views on the thread that created the dialog. isSubmitting and
 * mCommitor track the one request in flight: success clears the form and closes the dialog,
 * failure re-enables the inputs and keeps the text, and Cancel cancels the task and closes.
 */
package com.dallario.tpan.ui.ctrl;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dallario.tpan.CONST;
import com.dallario.tpan.R;
import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.exception.BadRequestException;
import com.dallario.tpan.util.HttpRequest;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.net.URLEncoder;

public class FeedBack extends Dialog
{

    private static final String TAG = "TpanApp.Feedback";

    private View m_view;

    private EditText m_editTextBugOpinion;

    private EditText m_editTextRelation;

    private Context m_context;

    private FeedBackCommitor mCommitor;

    private ProgressBar m_progressBar;

    private Button m_okButton;

    private Button m_cancelButton;

    private static final int MESSAGE_ID_SUCCESS = 0x1001;

    private static final int MESSAGE_ID_FAILED = 0x1002;

    /**
     * Template whose four %s slots are filled in order with contact, content, user name and app
     * version, each URL-encoded first.
     */
    private static final String FEED_BACK_URL = "http://feedback.example/audit/phoneFeedback.action?fb.platform=2&fb.email=%s&fb.content=%s&fb.name=%s&fb.reserve1=%s";

    /**
     * The handler is bound to the thread that builds the dialog, so messages sent from the
     * background task change views on that thread.
     */
    final Handler m_handler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what)
            {
            // Returns early so the dialog stays open with the typed text after a failure.
            case MESSAGE_ID_FAILED:
                // The text stays, so the user can send it again.
                m_editTextRelation.setEnabled(true);
                m_editTextBugOpinion.setEnabled(true);
                m_okButton.setEnabled(true);
                m_progressBar.setVisibility(View.INVISIBLE);
                isSubmitting = false;
                mCommitor = null;
                Toast.makeText(getContext(), R.string.err_1, Toast.LENGTH_SHORT).show();
                return;
            // Success clears the form and then falls through to dismiss().
            case MESSAGE_ID_SUCCESS:
                reset();
                mCommitor = null;
                final Toast toast = Toast.makeText(getContext(), R.string.feedback_success, Toast.LENGTH_SHORT);
                toast.show();
                break;
            }

            dismiss();
        }
    };

    public FeedBack(final Context context)
    {
        super(context);

        m_context = context;

        m_view = LayoutInflater.from(m_context).inflate(R.layout.feedback_dialog, null);

        setIcon(R.drawable.icon_2);

        m_editTextBugOpinion = (EditText)m_view.findViewById(R.id.feedback_edit_bug_opinion);

        m_editTextRelation = (EditText)m_view.findViewById(R.id.feedback_edit_relation);

        m_okButton = (Button)m_view.findViewById(R.id.feedback_ok);

        m_cancelButton = (Button)m_view.findViewById(R.id.feedback_cancel);

        // progress bar
        m_progressBar = (ProgressBar)m_view.findViewById(R.id.feedback_progressBar);
        m_progressBar.setVisibility(View.INVISIBLE);

        setContentView(m_view);

        setComponentsListener();

        isSubmitting = false;

        // Sets the analytics agent's default report policy for this context.
        MobclickAgent.setDefaultReportPolicy(m_context, 0);

    };

    /**
     * Clears both fields, re-enables input and drops the submitting flag; it is called after a
     * successful send.
     */
    public void reset()
    {
        m_editTextRelation.getEditableText().clear();
        m_editTextRelation.setEnabled(true);

        m_editTextBugOpinion.getEditableText().clear();
        m_editTextBugOpinion.setEnabled(true);
        m_editTextBugOpinion.requestFocus();

        m_okButton.setEnabled(true);

        m_progressBar.setVisibility(View.INVISIBLE);

        isSubmitting = false;
    }

    public void setIcon(final int res_id)
    {

    }

    /**
     * True from the moment a task is started until the handler handles its result or reset() runs.
     */
    private boolean isSubmitting;

    protected void setComponentsListener()
    {
        m_okButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(final View v)
            {

                // add analysis event
                MobclickAgent.onEvent(m_context, "submitUserFeedback");

                // Inputs are disabled before checking, and every rejecting branch below turns them
                // back on.
                m_editTextRelation.setEnabled(false);
                m_editTextBugOpinion.setEnabled(false);
                m_okButton.setEnabled(false);

                if (!isSubmitting)
                {
                    // Text is trimmed, so input made only of whitespace counts as empty.
                    final String contentText = m_editTextBugOpinion.getText().toString().trim();
                    final String relationText = m_editTextRelation.getText().toString().trim();
                    // Check whether the content string is valid.
                    if (contentText.length() == 0)
                    {
                        m_editTextRelation.setEnabled(true);
                        m_editTextBugOpinion.setEnabled(true);
                        m_editTextBugOpinion.requestFocus();
                        m_okButton.setEnabled(true);
                        m_editTextBugOpinion.setHint(R.string.feedback_bug_opinion_tip);
                        final int m_red_color = m_context.getResources().getColor(R.color.red);
                        m_editTextBugOpinion.setHighlightColor(m_red_color);

                    }
                    else if (contentText.length() < 10)
                    {
                        m_editTextRelation.setEnabled(true);
                        m_editTextBugOpinion.setEnabled(true);
                        m_editTextBugOpinion.requestFocus();
                        m_okButton.setEnabled(true);
                        final Toast toast = Toast.makeText(getContext(), R.string.feedback_content_too_short,
                                Toast.LENGTH_SHORT);
                        toast.show();

                    }
                    else
                    {
                        m_progressBar.setVisibility(View.VISIBLE);

                        final TpanApplication app = (TpanApplication)m_context.getApplicationContext();
                        // The stored user name, or an empty string if none has been saved.
                        final String user_name = app.getTPanPreferences().getString(CONST.PREFERENCE_KEY_USERNAME, "");

                        // detect the version of the tpan.
                        String version_str = "";
                        // If the version lookup fails, an empty version string is sent.
                        try
                        {
                            final PackageInfo pi = m_context.getPackageManager().getPackageInfo(
                                    m_context.getPackageName(), 0);
                            version_str = pi.versionName;
                        }
                        catch (final Exception e)
                        {
                        }

                        mCommitor = new FeedBackCommitor();
                        // The argument order must match the params indices read in doInBackground.
                        mCommitor.execute(FEED_BACK_URL, contentText, relationText, user_name, version_str);
                        isSubmitting = true;
                    }
                }

            }
        });

        m_cancelButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(final View v)
            {
                // cancel(true) may interrupt the worker thread; clearing the reference lets a new
                // task start the next time.
                if (mCommitor != null)
                {
                    if (!mCommitor.isCancelled())
                    {
                        mCommitor.cancel(true);
                    }
                    mCommitor = null;
                }

                dismiss();
            }
        });
    }

    private class FeedBackCommitor extends AsyncTask<String, Void, Void>
    {

        @Override
        protected Void doInBackground(final String... params)
        {
            final String tmp_url = params[0];
            final String content = params[1];
            final String relation = params[2];
            final String user_name = params[3];
            final String version_str = params[4];

            // The one-argument URLEncoder.encode uses the platform default charset.
            final String encoded_content_str = URLEncoder.encode(content);
            final String encoded_relation_str = URLEncoder.encode(relation);

            // A null versionName is sent as an empty string instead of being encoded.
            final String url = String.format(tmp_url, encoded_relation_str, encoded_content_str,
                    URLEncoder.encode(user_name), version_str == null ? "" : URLEncoder.encode(version_str));

            HttpRequest request;
            try
            {
                request = new HttpRequest(url);
                request.changeRequestMethod2GET();
                // Any BadRequestException or IOException from the request leads to the failure
                // message instead of success.
                request.submit();

            }
            catch (final BadRequestException e)
            {
                // remind failed
                m_handler.sendEmptyMessage(MESSAGE_ID_FAILED);
                // The server error code is included in the log line to help tell failures apart.
                Log.e(TAG, "Feedback submit BadRequestException(" + e.getErrorCode() + ")", e);
                return null;
            }
            catch (final IOException e)
            {
                // remind failed
                m_handler.sendEmptyMessage(MESSAGE_ID_FAILED);
                Log.e(TAG, "Feedback submit IOException", e);
                return null;
            }

            // report that the feedback has been submitted
            m_handler.sendEmptyMessage(MESSAGE_ID_SUCCESS);

            return null;
        }

    }

}
