/*
 * Builds a titleless, cancelable about dialog from the about layout. It fills in the app's version
 * name and build code from PackageManager and turns web and e-mail addresses in the detail text
 * into links. Any touch dismisses it, whether on the content view through onTouch or elsewhere
 * through onTouchEvent.
 */
package com.dallario.tpan.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dallario.tpan.R;

public class AboutDialog extends Dialog implements View.OnTouchListener{
	public AboutDialog(Context context)
	{
		super(context);
		// Must come before setContentView, since window features can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(context).inflate(R.layout.about, null);
		setContentView(view);
		setCancelable(true);
		InitCtrls(context, view);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		dismiss();
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		dismiss();
		return true;
	}
	
	private void InitCtrls(Context context, View view)
	{
		view.setOnTouchListener(this);
		fillContent(context, view);
	}
	
	private void fillContent(Context context, View view)
	{
		// Stays empty if the package lookup fails, so the version field then shows nothing.
		String versionName = "";
		try
		{
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if(pi!=null)
			{
				// Yields the version name followed by "(build" and the version code, with no space
				// before the code.
				versionName = String.format("%s (build%s)", pi.versionName, pi.versionCode);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		TextView tv = (TextView) view.findViewById(R.id.tv_about_version_name);
		tv.setText(versionName);
		tv = (TextView) view.findViewById(R.id.tv_about_show_detail);
		Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
	}
}
