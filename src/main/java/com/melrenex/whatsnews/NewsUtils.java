/*
 * Decides when to ask the user to rate the app and builds that prompt in code. recordLaunch keeps
 * a launch counter, the first-launch time and a do-not-show flag in a private preferences file,
 * and calls showRateDialog once both limits are met. The static showRateDialog can also be called
 * directly with a null editor, as the web page screen does. The three prompt buttons share the
 * static raterDialog field: Rate opens the store page and finishes the calling activity, Remind me
 * later only closes the dialog, and Rate and No thanks set the do-not-show flag when an editor was
 * given.
 */
package com.melrenex.whatsnews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * recordLaunch is an instance method, but it works only on its Context argument and the limit
 * fields.
 */
public class NewsUtils extends AdActivity {

	/**
	 * Static and replaced on each show, cleared when dismissed. Button handlers dismiss whichever
	 * dialog is current.
	 */
	public static Dialog raterDialog=null;
	/**
	 * Set by showRateDialog from the package manager and appended to the market id string when
	 * Rate is tapped; it stays empty if the lookup fails.
	 */
	static String packageName="";

	/**
	 * dayCountLimit counts days since the first launch; launchCountLimit counts launches.
	 */
	private final int dayCountLimit=3;
	private final int launchCountLimit=7;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Each call counts one launch; for example, the 7th launch shows the prompt only if at least 3
	 * days have passed since the first, otherwise it is just counted and later launches check
	 * again.
	 */
	public void recordLaunch(Context mContext) {
		SharedPreferences settings=mContext.getSharedPreferences(mContext.getResources().getString(R.string.app_rater_shared_pref_string), Context.MODE_PRIVATE);
		// -- Skip if the user chose not to be asked again
		if (!settings.getBoolean(mContext.getResources().getString(R.string.app_rater_do_not_show_again), false))
		{
			// -- Get our edits ready
			SharedPreferences.Editor editor=settings.edit();
			// -- Increment launch counter
			long launchCount=settings.getLong(mContext.getResources().getString(R.string.app_rater_app_launch_counter), 0)+1;
			editor.putLong(mContext.getResources().getString(R.string.app_rater_app_launch_counter), launchCount);
			// -- Get the date of first launch
			Long dateFirstLaunch=settings.getLong(mContext.getResources().getString(R.string.app_rater_date_of_first_launch), 0);
			// Zero means no first-launch time is stored yet, so this launch becomes the starting
			// point.
			if (dateFirstLaunch==0)
			{
				dateFirstLaunch=System.currentTimeMillis();
				editor.putLong(mContext.getResources().getString(R.string.app_rater_date_of_first_launch), dateFirstLaunch);
			}
			// -- Show rater only after enough launches and enough days since the first launch
			if (launchCount>=launchCountLimit)
			{
				// 3*24*60*60*1000 is 259,200,000 ms, computed in int and well within range before
				// it is added to the long.
				if (System.currentTimeMillis()>=dateFirstLaunch+
						(dayCountLimit*24*60*60*1000))
				{
					// The editor is passed along so the buttons can add the do-not-show flag
					// later; the launch counter is committed just below either way.
					showRateDialog(mContext,editor);
				}
			}
			editor.commit();
		}
	}

	/**
	 * Shows the app rating choice box to the user.
	 * 
	 * @param mContext refers to the calling activity
	 * @param editor related to its SharedPreferences, may be null
	 */
	public static void showRateDialog(final Context mContext,final SharedPreferences.Editor editor) {
		// mContext must be an Activity, since both the Rate handler and the final show cast it;
		// the whole layout is built in code, a 240-wide scroll view holding a message and three
		// buttons.
		ScrollView sview=new ScrollView(mContext);
		sview.setLayoutParams(new LayoutParams(240,LayoutParams.WRAP_CONTENT));
		sview.setBackgroundColor(-16544678);
		LinearLayout rlayout=new LinearLayout(mContext);
		rlayout.setOrientation(LinearLayout.VERTICAL);
		rlayout.setBackgroundColor(-16544678);
		String appName=mContext.getResources().getString(R.string.app_name);
		try {
			packageName=mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).packageName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// Each call replaces the static field, so whichever dialog is newest is the one every
		// button dismisses.
		raterDialog=new Dialog(mContext);
		raterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// The identity check keeps the dismissal of an older dialog from clearing the
				// field while a newer one is showing.
				if (raterDialog==dialog)
					raterDialog=null;
			}
		});
		raterDialog.setTitle(String.format(mContext.getString(R.string.app_rater_rate_app),appName));
		TextView mView=new TextView(mContext);
		mView.setBackgroundColor(-16544678);
		mView.setTextColor(Color.WHITE);
		mView.setText(String.format(mContext.getString(R.string.app_rater_message),appName));
		mView.setWidth(240);
		mView.setTextSize(18);
		mView.setTypeface(Typeface.createFromAsset(mContext.getAssets(),"fonts/Junicode-BoldItalic.ttf"));
		RadioGroup.LayoutParams rparam1=new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.MATCH_PARENT);
		rparam1.setMargins(2,2,2,2);
		mView.setLayoutParams(rparam1);
		mView.setPadding(4,10,4,10);
		rlayout.addView(mView);
		Button btn_rate=new Button(mContext);
		btn_rate.setText(String.format(mContext.getString(R.string.app_rater_rate_app),appName));
		btn_rate.setTextSize(24);
		btn_rate.setTextColor(Color.WHITE);
		btn_rate.setBackgroundColor(-3930303);
		btn_rate.setPadding(0,8,0,8);
		btn_rate.setBackgroundResource(R.drawable.gradient_for_button_background);
		btn_rate.setTypeface(Typeface.createFromAsset(mContext.getAssets(),"fonts/Junicode-BoldItalic.ttf"));
		RadioGroup.LayoutParams rparams=new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.MATCH_PARENT);
		rparams.setMargins(0,8,0,8);
		btn_rate.setLayoutParams(rparams);
		btn_rate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rating is remembered like "No thanks", so the prompt does not come back
				if (editor!=null)
				{
					editor.putBoolean(mContext.getResources().getString(R.string.app_rater_do_not_show_again),true);
					editor.commit();
				}
				// -- Start Google Play Store  --
				mContext.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse((mContext.getResources().getString(R.string.app_market_id))+packageName)));
				((Activity)mContext).finish();
				// The store intent is started and the calling activity is finished before the
				// dialog is dismissed.
				raterDialog.dismiss();
			}
		});
		rlayout.addView(btn_rate);
		Button btn_remind_me_later=new Button(mContext);
		btn_remind_me_later.setText(mContext.getResources().getString(R.string.app_rater_remind_me_rater));
		btn_remind_me_later.setTextSize(24);
		btn_remind_me_later.setTextColor(Color.WHITE);
		btn_remind_me_later.setPadding(0,8,0,8);
		btn_remind_me_later.setBackgroundResource(R.drawable.gradient_for_button_background);
		btn_remind_me_later.setTypeface(Typeface.createFromAsset(mContext.getAssets(),"fonts/Junicode-BoldItalic.ttf"));
		RadioGroup.LayoutParams rparams1=new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.MATCH_PARENT);
		rparams1.setMargins(0,8,0,8);
		btn_remind_me_later.setLayoutParams(rparams1);
		btn_remind_me_later.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is stored, so the counter and date still meet the limits and
				// recordLaunch shows the prompt again on the next launch.
				raterDialog.dismiss();
			}
		});
		rlayout.addView(btn_remind_me_later);
		Button btn_no_thanks=new Button(mContext);
		btn_no_thanks.setText(mContext.getResources().getString(R.string.app_rater_no_thanks));
		btn_no_thanks.setTextSize(24);
		btn_no_thanks.setTextColor(Color.WHITE);
		btn_no_thanks.setPadding(0,8,0,20);
		btn_no_thanks.setBackgroundResource(R.drawable.gradient_for_button_background);
		btn_no_thanks.setTypeface(Typeface.createFromAsset(mContext.getAssets(),"fonts/Junicode-BoldItalic.ttf"));
		RadioGroup.LayoutParams rparams2=new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.MATCH_PARENT);
		rparams2.setMargins(0,8,0,20);
		btn_no_thanks.setLayoutParams(rparams2);
		btn_no_thanks.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (editor!=null)
				{
					editor.putBoolean(mContext.getResources().getString(R.string.app_rater_do_not_show_again),true);
					editor.commit();
				}
				// No thanks stores the same flag as Rate, so recordLaunch skips every later
				// launch, but only when an editor was given.
				raterDialog.dismiss();
			}
		});
		rlayout.addView(btn_no_thanks);
		sview.addView(rlayout,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		raterDialog.setContentView(sview);
		((Activity)mContext).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Showing is posted to the UI thread so callers on other threads can use this
				// method.
				raterDialog.show();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration inNewConfig) {
		super.onConfigurationChanged(inNewConfig);
		// Unlike the web page screen, no package-name test is applied here before asking for ads.
		maybeShowAds();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Stop tracking when the Activity is no longer in focus.
		EasyTracker.getInstance(this).activityStop(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
