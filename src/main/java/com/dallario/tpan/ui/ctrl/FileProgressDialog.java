/*
 * ProgressDialog subclass whose only constructor passes the context unchanged to ProgressDialog.
 */
package com.dallario.tpan.ui.ctrl;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog of a single file transfer.
 */
public class FileProgressDialog extends ProgressDialog {
	public FileProgressDialog(Context context) {
		super(context);
	}
}
