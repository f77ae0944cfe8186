/*
 * Shows one web page, chosen by the launching intent, in a WebView that the activity builds,
 * attaches and tears down itself. onCreate reads the title and URL extras and finds the
 * placeholder frame. onResume then does one of two things: it restores a WebView from the Bundle
 * kept by onSaveInstanceState, or it calls attachWebView, which builds a fresh view with
 * createWebView and starts loadPage. The static webViewRemoved flag is set whenever the view is
 * pulled out of the placeholder, so the next attach rebuilds and reloads it. PageClient keeps
 * links inside the view and records each one in currentUrl, which loadPage and Refresh reuse.
 */
package com.melrenex.whatsnews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The unqualified calls maybeShowAds, showInterstitial and isNetworkAvailable are not defined
 * here, so they are inherited through AdActivity.
 */
public class LoadWebPage extends AdActivity {

	/**
	 * Static, so it outlives the instance; onCreate reassigns it to the frame of each newly
	 * inflated layout, and every add or remove of the WebView goes through it.
	 */
	protected static FrameLayout webViewPlaceholder=null;
	/**
	 * Starts as the URL_TO_FETCH extra and is overwritten by PageClient on every followed link;
	 * loadPage always loads this value, so Refresh repeats the last followed link rather than the
	 * start page.
	 */
	private static String currentUrl=null;
	/**
	 * Static, so the double-tap toast appears only on the first onCreate in the process, not once
	 * per opened page.
	 */
	private static boolean doubleTapHintShown=false;
	/**
	 * True once the WebView has been detached from the placeholder; attachWebView then builds and
	 * loads a new view instead of re-adding the old one, and createWebView resets it to false.
	 */
	private static boolean webViewRemoved=false;
	/**
	 * Fallback page that PageClient loads in place of any link containing "tel:+".
	 */
	private static String startUrl=null;
	
	// Options menu item ids
	private final int MENU_HOME=0;
	private final int MENU_EXIT=1;
	private final int MENU_ABOUT=2;
	private final int MENU_CONTACT_US=3;
	private final int MENU_REFRESH=4;
	private final int MENU_OTHER_APPS=5;
	private final int MENU_RATE_APP=6;
	private final int MENU_SHARE_APP=7;
	// WebView padding
	private final int PADDING_LEFT=5;
	private final int PADDING_TOP=5;
	private final int PADDING_RIGHT=5;
	private final int PADDING_BOTTOM=5;

	/**
	 * Set only by showExitDialog, and kept so that onPause can dismiss a visible exit dialog.
	 */
	private AlertDialog exitDialog=null;

	/**
	 * The one live WebView; createWebView destroys the previous instance before replacing it, and
	 * onDestroy nulls it from a UI-thread task.
	 */
	private WebView webView=null;
	Intent launchIntent=null;
	private String pageTitle=null;
	AlertDialog.Builder aboutDialogBuilder=null;
	AlertDialog.Builder contactDialogBuilder=null;
	AlertDialog.Builder exitDialogBuilder=null;
	/**
	 * Replaced by each showProgressDialog call, so dismissProgressDialog only ever closes the most
	 * recent one.
	 */
	protected ProgressDialog progressDialog=null;
	
	// Holds the app state, enables easy navigation through browser history
	private Bundle savedState=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, which is why it precedes everything else; it enables
		// the window progress bar that loadPage's chrome client drives.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);

		launchIntent=getIntent();
		
		if (launchIntent!=null) {
			pageTitle=launchIntent.getStringExtra("PAPER_NAME");
			// Title is the app name, a dash, then the paper name; for example "News" and "Daily"
			// give "News-Daily", and a missing extra is concatenated as the text null.
			pageTitle=getResources().getString(R.string.app_name)+"-"+pageTitle;
			setTitle(pageTitle);

			currentUrl=launchIntent.getStringExtra("URL_TO_FETCH");
			// The first URL is kept separately because currentUrl changes with every followed
			// link.
			startUrl=currentUrl;
			setContentView(R.layout.webview_state_preserve);
			webViewPlaceholder=(FrameLayout)findViewById(R.id.webViewPlaceholder);
			try {
				PackageInfo pInfo=getPackageManager().getPackageInfo(getPackageName(), 0);
				// Ads are requested only when the package name lacks the substring "live"; the
				// exit menu item and onConfigurationChanged apply the same test.
				if (!pInfo.packageName.contains("live")) {
					maybeShowAds();
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			if (!doubleTapHintShown) {
				doubleTapHintShown=true;
				Toast.makeText(this,getResources().getString(R.string.double_tap_message), Toast.LENGTH_SHORT).show();
			}
		}else {
			// finish() does not end this method, so the network check below still runs after this
			// branch.
			startActivity(new Intent(this,CMainActivity.class));
			finish();
		}

		// With no network the user is sent back to the main activity; finishing inside onCreate
		// means onResume, where the WebView is created, is never reached.
		if (!isNetworkAvailable()) {
			Toast.makeText(this,getResources().getString(R.string.internet_not_available), Toast.LENGTH_SHORT).show();
			startActivity(new Intent(this,CMainActivity.class));
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int inKeyEventKeyCode, KeyEvent inKeyEvent) {
		// Back walks the WebView history while there is any, and only with no history left does it
		// reach the superclass and close the activity.
		boolean handled=true;
		if (webView!=null) {
			if (inKeyEventKeyCode==KeyEvent.KEYCODE_BACK) {
				if (webView.canGoBack()) {
					webView.goBack();
					return handled;
				}
			} else if (inKeyEventKeyCode==KeyEvent.KEYCODE_POWER) {
				if (webView!=null) {
					webViewPlaceholder.removeView(webView);
				}
				// Marking the view as removed makes attachWebView create and load a fresh view on
				// the next resume.
				webViewRemoved=true;
			}
		}
		// Every key except Back with history, including the power key after its detach, also goes
		// to the superclass.
		handled=super.onKeyDown(inKeyEventKeyCode, inKeyEvent);
		return handled;
	}
	
	 /**
	  * Per the library's createEvent(category, action, label, value) order, the app name is the
	  * category, the class's simple name is the action, inAction is the label, and no value is
	  * sent.
	  */
	 private void trackEvent(String inAction) {
	        // Build and send an Event.
	        EasyTracker.getInstance(this).send(MapBuilder.createEvent(getResources().getString(R.string.app_name),getClass().getSimpleName(),inAction,null).build());
	    }

	 public void onResume() {
		 super.onResume();
		 // savedState is only assigned in onSaveInstanceState and never cleared, so once a
		 // non-empty Bundle is kept, every later resume of this instance takes the restore branch.
		 if (savedState!=null&&!savedState.isEmpty()) {
			 if (webView==null) {
				 createWebView();
			 }
			 // restoreState brings back the back/forward list, and reload then refetches the
			 // restored current entry.
			 webView.restoreState(savedState);
			 webView.reload();
			 webViewPlaceholder.addView(webView);
		 }
		 else
		 {
			 // Without saved state, attachWebView decides between rebuilding and re-adding the
			 // existing view.
			 attachWebView();
		 }
		 // createInstance makes the process-wide CookieSyncManager on first use and returns it.
		 CookieSyncManager.createInstance(this).startSync();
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

	// Creates and configures a fresh WebView, destroying the one it replaces
	protected void createWebView() {
		if (webView!=null)
			webView.destroy();
		webView=new WebView(this);
		// A freshly built view is not attached yet, so the flag is reset here rather than in
		// attachWebView.
		webViewRemoved=false;
		webView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportZoom(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.getSettings().setLoadsImagesAutomatically(true);
		// Used only for pages that declare no encoding of their own.
		webView.getSettings().setDefaultTextEncodingName("Latin-1");
		// setSupportZoom(true) was called just above, so this block always runs: it turns on
		// overview mode and a wide viewport so pages fit the screen width, with minimum font sizes
		// of 4 and 2.
		if (webView.getSettings().supportZoom()){
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setMinimumFontSize(4);
			webView.getSettings().setMinimumLogicalFontSize(2);
		}
		// PageClient keeps link navigation inside this view instead of handing it to another app.
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setDomStorageEnabled(true);
		webView.setPadding(PADDING_LEFT, PADDING_TOP, PADDING_RIGHT, PADDING_BOTTOM);
		// Each new view starts with empty history, cache and form data, and the next call clears
		// cookies through the process-wide CookieManager, so a rebuild after a pause starts a
		// clean session.
		webView.clearHistory();
		webView.clearCache(true);
		webView.clearView();
		webView.clearFormData();
		CookieManager.getInstance().removeAllCookie();
	}

	protected void attachWebView() {
		// Makes the title-bar progress bar visible before any load starts.
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,Window.PROGRESS_VISIBILITY_ON);
		// The view is rebuilt and loaded only when none exists or it was detached; otherwise the
		// current view is added as is.
		if (webView==null||webViewRemoved) {
			createWebView();
			loadPage();
		}
		if (webView!=null) {
			webViewPlaceholder.addView(webView);
		}
	}

	/**
	 * Shows the spinner, then on the UI thread either loads currentUrl with a chrome client that
	 * drives the title and progress bar, or closes the spinner and shows a no-network toast.
	 */
	public void loadPage() {
		// show the progress dialog
		showProgressDialog();
		// runs only on the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				if (isNetworkAvailable()) {
					webView.loadUrl(currentUrl);
					final Activity activity=LoadWebPage.this;
					// The client is installed after loadUrl but within the same UI-thread task, so
					// the progress callbacks of this load still reach it.
					webView.setWebChromeClient(new WebChromeClient() {
						public void onProgressChanged(WebView inView,int inProgress) {
							// For example, progress 42 shows the loading text followed by "42%".
							activity.setTitle(getResources().getString(R.string.page_is_loading)+inProgress+"%");
							// The window progress bar runs from 0 to 10000
							activity.setProgress(inProgress*100);
							// At 100 the page title returns and the spinner closes; this is the
							// point where a finished load dismisses the dialog.
							if (inProgress==100) {
								if (pageTitle.length()>0) {
									activity.setTitle(pageTitle);
								}else {
									activity.setTitle(R.string.app_name);
								}
								dismissProgressDialog();
							}
						}
					});
				} else {
					dismissProgressDialog();
					Toast.makeText(LoadWebPage.this,getResources().getString(R.string.internet_not_available), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Stops any load in flight; loadPage then loads currentUrl again, which is the last followed
	 * link.
	 */
	private void reloadPage() {
		webView.stopLoading();
		loadPage();
	}

	/**
	 * Builds a new cancelable spinner on each call; its Stop button halts loading and closes the
	 * dialog, and any exception from those steps is swallowed.
	 */
	protected void showProgressDialog() {
		progressDialog=new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.app_name));
		progressDialog.setMessage(getResources().getString(R.string.please_wait));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog.setCancelable(true);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getResources().getString(R.string.stop),new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface inDialog,int inWhich) {
				try {
					webView.stopLoading();
					inDialog.cancel();
					progressDialog.dismiss();
				}catch (Exception exception) {}
			}});
		// Showing goes through runOnUiThread so this method can be called from any thread.
		runOnUiThread(new Runnable(){
			public void run() {
				progressDialog.show();
			}
		});
	}

	protected void dismissProgressDialog() {
		// The isShowing check makes repeated calls harmless, as happens when both onPause and
		// onDestroy run.
		if (progressDialog!=null&&progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Closes the dialogs, pauses the WebView, detaches it and marks it removed, so the next
	 * onResume builds and loads a fresh view unless a saved Bundle exists.
	 */
	public void onPause() {
		super.onPause();
		if (exitDialog!=null) {
			exitDialog.dismiss();
		}
		try {
			// Looks up WebView.onPause by name and invokes it; the four checked reflection
			// exceptions are only logged.
			Method pause=Class.forName("android.webkit.WebView").getMethod("onPause", (Class[])null);
			pause.invoke(webView, (Object[])null);
		}catch (ClassNotFoundException e) {
			e.printStackTrace();
		}catch (NoSuchMethodException e) {
			e.printStackTrace();
		}catch (InvocationTargetException e) {
			e.printStackTrace();
		}catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		dismissProgressDialog();
		if (webView!=null) {
			webView.onPause();
			webViewPlaceholder.removeView(webView);
		}
		webViewRemoved=true;
	}

	public void onDestroy() {
		
		// The view is detached and its history and cache are cleared at once, but destroy and the
		// nulling of the field happen in a UI-thread task.
		dismissProgressDialog();
		webViewRemoved=true;
		if (webView!=null) {
			webViewPlaceholder.removeView(webView);
			webView.stopLoading();
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setBuiltInZoomControls(false);
			webView.clearHistory();
			webView.clearCache(true);
			runOnUiThread(new Runnable(){
				public void run() {
					if (webView!=null){
						webView.removeAllViews();
						webView.clearFormData();
						webView.destroy();
						webView=null;
					}
				}
			});
			CookieSyncManager.createInstance(this);
			CookieManager.getInstance().removeAllCookie();
		}

		System.gc();
		finish();
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu inMenu) {
		// Clearing first keeps repeated calls from duplicating items.
		inMenu.clear();
		inMenu.add(Menu.NONE,MENU_HOME,Menu.NONE,getString(R.string.menu_home)).setIcon(R.drawable.ic_home);
		inMenu.add(Menu.NONE,MENU_REFRESH,Menu.NONE,getString(R.string.menu_refresh)).setIcon(R.drawable.ic_refresh);
		// The other-apps and rate items are added only when the android_app_store string matches
		// this literal, ignoring case.
		if (getResources().getString(R.string.android_app_store).equalsIgnoreCase("Google")) {
			inMenu.add(Menu.NONE,MENU_OTHER_APPS,Menu.NONE,getString(R.string.menu_other_apps)).setIcon(R.drawable.ic_more_apps);
			inMenu.add(Menu.NONE,MENU_RATE_APP,Menu.NONE,getString(R.string.menu_rate_app)).setIcon(R.drawable.ic_rate_app);
		}
		inMenu.add(Menu.NONE,MENU_CONTACT_US,Menu.NONE,getString(R.string.menu_contact_us)).setIcon(R.drawable.ic_contact_us);
		inMenu.add(Menu.NONE,MENU_SHARE_APP,Menu.NONE,getString(R.string.menu_share_app)).setIcon(R.drawable.ic_share);
		inMenu.add(Menu.NONE,MENU_ABOUT,Menu.NONE,getString(R.string.menu_about)).setIcon(R.drawable.ic_about);
		inMenu.add(Menu.NONE,MENU_EXIT,Menu.NONE,getString(R.string.menu_exit)).setIcon(R.drawable.ic_exit);
		return super.onCreateOptionsMenu(inMenu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem inItem) {
		// Every listed id returns true; only unknown ids return the superclass result.
		boolean handled=true;
		switch (inItem.getItemId()) {
		case  android.R.id.home :
			NavUtils.navigateUpFromSameTask(this);
			finish();
			break;
		case MENU_HOME:
			startActivity(new Intent(this,CMainActivity.class));
			finish();
			break;
		case MENU_EXIT:
			// An ad-enabled package with a network shows the interstitial instead of the
			// confirmation dialog; if the package lookup fails, nothing is shown.
			try {
				PackageInfo inPInfo=getPackageManager().getPackageInfo(getPackageName(), 0);
				if (!inPInfo.packageName.contains("live")) {
					if (isNetworkAvailable()) 
					{
						showInterstitial(true);
					}else {
						showExitDialog();
					}
				}else {
					showExitDialog();
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case MENU_ABOUT:
			AlertDialog.Builder aboutBox=new AlertDialog.Builder(this);
			try {
				// The about message is formatted from the news language string and the installed
				// versionName.
				aboutBox.setTitle(R.string.owner_message)
				.setMessage(String.format(getString(R.string.about_details),getResources().getString(R.string.news_language),getPackageManager().getPackageInfo(getPackageName(), 0).versionName))
				.setIcon(R.drawable.ic_owner)
				.setNegativeButton(R.string.back,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface inDialog,
							int inWhich) {
						inDialog.cancel();
					}
				});
			}catch (NotFoundException e) {
				e.printStackTrace();
			}catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			aboutBox.create();
			aboutBox.show();
			break;
		case MENU_CONTACT_US:
			showContactDialog();
			break;
		case MENU_REFRESH:
			trackEvent(getString(R.string.menu_refresh));
			reloadPage();
			break;
		case MENU_OTHER_APPS:
			trackEvent(getString(R.string.menu_other_apps));
			showMoreApps();
			break;
		case MENU_RATE_APP:
			trackEvent(getString(R.string.menu_rate_app));
			showRateDialog();
			break;
		case MENU_SHARE_APP:
			trackEvent(getString(R.string.menu_share_app));
			shareApp();
			break;
		default:
			handled=super.onOptionsItemSelected(inItem);
		}
		return handled;
	}

	/**
	 * Shares plain text made of the store-link resource followed by the package name through a
	 * chooser, then detaches the WebView so that it is rebuilt on return.
	 */
	private void shareApp()
	{
		final Intent sendIntent=new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		try {
			sendIntent.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.google_play_link)+getPackageManager().getPackageInfo(getPackageName(), 0).packageName);
		}catch (NotFoundException e) {
			e.printStackTrace();
		}catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		startActivity(Intent.createChooser(sendIntent,getResources().getString(R.string.menu_share_app)));
		if (webView!=null) {
			webViewPlaceholder.removeView(webView);
		}
		webViewRemoved=true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration inNewConfig) {
		super.onConfigurationChanged(inNewConfig);
		try {
			PackageInfo inPInfo=getPackageManager().getPackageInfo(getPackageName(), 0);
			// Applies the same "live" package-name test as onCreate before asking for ads again.
			if (!inPInfo.packageName.contains("live")) {
				maybeShowAds();
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saving the app state and the instance of the WebView
	 * to keep the browser history and restore the app state
	 * after a config change
	 */
	@Override
	protected void onSaveInstanceState(Bundle inOutState) {
		// State is saved only when a WebView exists; the same Bundle is then kept in savedState
		// and filled with the view's history, which onResume restores.
		if (inOutState!=null&&webView!=null) {
			super.onSaveInstanceState(inOutState);
			savedState=inOutState;
			webView.saveState(inOutState);
		}
	}
	
	/**
	 * Keeps navigation inside this WebView and reports load errors with a toast.
	 */
	public class PageClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView inView,String inUrl,Bitmap inFavicon) {
			super.onPageStarted(inView, inUrl, inFavicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view,String url) {
			// Every link is loaded by this view, since returning true cancels the default
			// handling, and is remembered as currentUrl; a URL containing "tel:+", such as
			// "tel:+123", loads startUrl instead.
			currentUrl=url;
			if (currentUrl.contains("tel:+")) {
				currentUrl=startUrl;
			}
			view.loadUrl(currentUrl);
			return true;
		}

		@Override
		public void onPageFinished(WebView view,String url) {
			super.onPageFinished(webView, url);
		}

		@Override
		public void onReceivedError(WebView inView,int inErrorCode,String inDescription,String inFailingUrl) {
			// The failing view's cache is cleared before the toast is shown.
			inView.clearCache(true);
			Toast.makeText(LoadWebPage.this,getResources().getString(R.string.sorry_page_cant_be_loaded), Toast.LENGTH_SHORT).show();
		}
	}

	protected void showRateDialog() {
		this.onContentChanged();
		// Passes a null editor, so choosing Rate or No thanks from this menu does not store the
		// do-not-show flag.
		NewsUtils.showRateDialog(this, null);
	}

	private void showMoreApps() {
		// Without a network, only a toast is shown and the WebView stays attached.
		if (isNetworkAvailable()) {
			startActivity(new Intent(this,CListMoreApps.class));
			if (webView!=null) {
				webViewPlaceholder.removeView(webView);
			}
			webViewRemoved=true;
		} else {
			Toast.makeText(this,(getResources().getString(R.string.internet_not_available)), Toast.LENGTH_SHORT).show();
		}
	}

	public void showContactDialog() {
		contactDialogBuilder=new AlertDialog.Builder(this);
		String contactMessage=getResources().getString(R.string.contact_us_message);
		contactDialogBuilder.setTitle(R.string.menu_contact_us).setMessage(contactMessage).setIcon(R.drawable.ic_owner).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface inDialog,int inWhich) {
				inDialog.cancel();
			}
		});
		contactDialogBuilder.create();
		contactDialogBuilder.show();
	}

	public void showExitDialog() {
		exitDialogBuilder=new AlertDialog.Builder(this);
		// Not cancelable, so the user must pick Yes or No; Yes finishes this activity and opens
		// the home screen in a new task.
		exitDialogBuilder.setTitle(R.string.exit_application).setIcon(R.drawable.ic_launcher).setMessage(R.string.exit_confirm_message).setCancelable(false).setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface inDialog,int id) {
				Intent inIntent=new Intent(Intent.ACTION_MAIN);
				inIntent.addCategory(Intent.CATEGORY_HOME);
				inIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				LoadWebPage.this.finish();
				LoadWebPage.this.startActivity(inIntent);
			}
		}).setNegativeButton(R.string.no, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface inDialog,int id) {
				inDialog.cancel();
			}
		});
		exitDialogBuilder.create();
		// show() returns the dialog it displays, and keeping it lets onPause dismiss it.
		exitDialog=exitDialogBuilder.show();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDetachedFromWindow()
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
}
