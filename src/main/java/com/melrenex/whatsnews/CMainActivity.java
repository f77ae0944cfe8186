package com.melrenex.whatsnews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Main activity hosting the news tabs.
 */

public class CMainActivity extends android.support.v4.app.FragmentActivity implements TabHost.OnTabChangeListener 
{
	/**
	 * Build type name
	 */	
	public static final String devBuildInfo = BuildFlags.BuildType.DEV_BUILD.toString();	
	
	/**
	 * Activity Context
	 */
	Context context = null;

	/**
	 * Dialog builder used to create the exit dialog
	 */
	protected AlertDialog.Builder dialogBuilder = null;

	/**
	 * Dialog to show license
	 */
	protected AlertDialog licenseDialog = null;

	/**
	 * Resources handle
	 */
	Resources resources = null;
	

	/**
	 * Reference to the app helper
	 */
	private AppHelper helper = null;
	
	/**
	 * Dialog to exit from application
	 */
	private AlertDialog exitDialog = null;

	/**
	 * Application Preferences & Editor
	 */
	public SharedPreferences prefs = null;
	public SharedPreferences.Editor prefsEditor = null;
	
	/**
	 * Handle to the view that shows the license
	 */
	public View licenseView = null;

	/**
	 * Handler used to post the license acceptance
	 */
	private Handler handler = new Handler();
	
	private HashMap<String, TabInfo> tabInfos = new HashMap<String, TabInfo>();
	
	private TabInfo currentTab= null;
	
	private TabHost tabHost;
	
	/**
	 * This field is static, so the last tab tag is shared by every instance and outlives this
	 * activity. onBackPressed reads it.
	 */
	private static String currentTabTag= null;
	
	Bundle savedBundle = null;
	
	Intent launchIntent = null;
	
	private boolean restartRequested = false;
	
	/**
	 * Preferences & Editor used for the user selected country
	 */
	private SharedPreferences countryPrefs = null;
	private SharedPreferences.Editor countryPrefsEditor = null;
	
	private View.OnClickListener emptyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		}
	};
	

	/**
	 * Initializes once workers like region, country lists , languages and font
	 * lists
	 */
	private void initHelpers() {
		new AppInitializer().initHelper(this);
		helper = new AppHelper(this);
		if (helper != null){
			helper.setup(this);
		}
	}

	/**
	 * Creates Main Activity Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            : If the activity is being re-initialized after previously
	 *            being shut down then this Bundle contains the data it most
	 *            recently supplied in onSaveInstanceState(Bundle). Otherwise it
	 *            is null.
	 * @return void
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		
		// These indices must match the tab constants in setupTabs.
		final int FAV_TAB = 0;
		final int WORLD_NEWS = 1;
		int tabToSelect = -1;
		// Window features must be requested before any content is set, so this call comes before
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		launchIntent = this.getIntent();
		if(launchIntent != null) {
			String tabTobeSelected = launchIntent.getStringExtra("TAB_TO_SELECT");
			if(tabTobeSelected != null){
				tabToSelect = Integer.parseInt(tabTobeSelected);
			}
		}
		prefs = getPreferences(Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		boolean licenseAccepted = prefs.getBoolean("LicenseAccepted", false);
		// Until the license is accepted no tabs are built, so tabHost stays null on that path.
		if (licenseAccepted == false) 
		{
			showLicenseDialog(savedInstanceState);
		} 
		else 
		{
			prefsEditor.putBoolean("LicenseAccepted", true);
			prefsEditor.commit();
			initHelpers();
			/*
			 * Show the favorite tab unless the world news tab was requested.
			 */		
			if ((helper.isFavouriteTabPreferred() == true) && (tabToSelect != WORLD_NEWS))
			{
				// The launch extra only decides between favourites and world news. With favourites
				// preferred, "2" or "3" still opens favourites. Without that preference, world
				// news always opens.
				showTabs(savedInstanceState, FAV_TAB);
			} 
			else 
			{
				showTabs(savedInstanceState, WORLD_NEWS);
			}
		}
		// The saved state is kept so onBackPressed can pass it to setupTabs when it rebuilds the
		// tabs.
		savedBundle = savedInstanceState;
		/*
		 * Hide Permanent Menu Key
		 */
		disablePermanentMenuKey();
	}


	/**
	 * @param savedBundle saved state, may be null
	 * @param tabToSelect index of the tab to show
	 */
	private void showTabs(Bundle savedBundle, int tabToSelect) 
	{
		resources = getResources();
		setContentView(R.layout.tabs_layout);
		setupTabs(savedBundle, tabToSelect);
		if (savedBundle != null){
			// A restored tab tag overrides the requested tab. The "tab" key is written in
			// onSaveInstanceState.
			tabHost.setCurrentTabByTag(savedBundle.getString("tab"));
		}	
	}

	/**
	 * Displays license dialog. Called only
	 * when a user never accepted a license
	 * 
	 * @return void
	 */

	private void showLicenseDialog(final Bundle savedInstance) {
		licenseView = View.inflate(this, R.layout.activity_webview, null);
		WebView webView = (WebView) licenseView.findViewById(R.id.webview);
		webView.setVerticalScrollBarEnabled(true);
		webView.invokeZoomPicker();
		String webText = "<html><head></head><body style=\"text-align:justify;color:black;background-color:white;\">"
				+ String.format(getString(R.string.tc_main_text), getResources().getString(R.string.app_name),
						Calendar.getInstance().get(Calendar.YEAR))
								+" </body></html>";
		webView.loadData(webText, "text/html", "utf-8");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.app_name)
				+ " - " + getResources().getString(R.string.tc_disclaimer));
		builder.setIcon(R.drawable.ic_launcher);
		builder.setView(licenseView);
		builder.setPositiveButton(R.string.tc_I_agree,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Posting defers acceptance to a later main-loop pass, after this click
						// callback has returned.
						handler.post(new Runnable() {
							public void run() {

								onLicenseAccepted(savedInstance);
							}
						});
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Declining finishes the activity without building any tabs. Cancelling
						// does the same below.
						finish();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		licenseDialog = builder.show();
	}

	/**
	 * Called when a user accepts the license agreement
	 * 
	 * @return void
	 */

	public void onLicenseAccepted(Bundle savedInstance) {
		prefsEditor.putBoolean("LicenseAccepted", true);
		prefsEditor.commit();
		licenseView.setVisibility(View.INVISIBLE);
		licenseView = null;
		licenseDialog = null;
		// The database is prepared here as on later launches: it also sets the context that
		// new NewsDatabase() in ImageLoader needs.
		new AppInitializer().initHelper(this);
		// Index 1 is world news. After first acceptance, world news always opens, and neither the
		// launch extra nor the favourite preference is consulted.
		showTabs(savedInstance, 1);
	}

	/**
	 * Clears ViewConfiguration's sHasPermanentMenuKey flag via reflection
	 * so the overflow menu is shown.
	 */
	private void disablePermanentMenuKey() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        // tabs exist only after the license was accepted
        if (tabHost != null) {
            outState.putString("tab", tabHost.getCurrentTabTag()); //save the tab selected
        }
        super.onSaveInstanceState(outState);
    }
	
	/**
	 * Creates the four tabs and selects the requested one
	 */
	private void setupTabs(Bundle savedInstanceState,int tabToSelect) {	
	
		final int FAV_TAB = 0;
		final int WORLD_NEWS = 1;	
		final int NATIONAL_NEWS = 2;
		final int RSS_FEED = 3;	
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() is required before adding tabs when the TabHost is found by id rather than
		// hosted by a TabActivity.
		tabHost.setup();
		
		TabHost.TabSpec tspec1 = tabHost.newTabSpec(resources.getString(R.string.tab_my_favourite));
		tspec1.setIndicator(resources.getString(R.string.tab_my_favourite), null);
		TabInfo tabInfo1 = new TabInfo(resources.getString(R.string.tab_my_favourite), MyFavouritesFragment.class, savedInstanceState);
		addTab(this, tabHost, tspec1, tabInfo1);	
		// tabInfos is keyed by the tab tag, which is the localized tab title. onTabChanged looks
		// entries up by that tag, so tag and title must stay the same string.
		tabInfos.put(tabInfo1.tag, tabInfo1);
				
		TabHost.TabSpec tspec2 = tabHost.newTabSpec(resources.getString(R.string.tab_world_news));
		tspec2.setIndicator(resources.getString(R.string.tab_world_news), null);
		TabInfo tabInfo2 = new TabInfo(resources.getString(R.string.tab_world_news), WorldNewsFragment.class, savedInstanceState);
		addTab(this, tabHost, tspec2, tabInfo2);	
		tabInfos.put(tabInfo2.tag, tabInfo2);

		TabHost.TabSpec tspec3 = tabHost.newTabSpec(resources.getString(R.string.tab_national_news));
		tspec3.setIndicator(resources.getString(R.string.tab_national_news), null);		
		TabInfo tabInfo3 = new TabInfo(resources.getString(R.string.tab_national_news), TabNationalNewsFragment.class, savedInstanceState);
		addTab(this, tabHost, tspec3, tabInfo3);
		tabInfos.put(tabInfo3.tag, tabInfo3);

		TabHost.TabSpec tspec4 = tabHost.newTabSpec(resources.getString(R.string.tab_rss_feed));
		tspec4.setIndicator(resources.getString(R.string.tab_rss_feed), null);
		TabInfo tabInfo4 = new TabInfo(resources.getString(R.string.tab_rss_feed), RssFeedFragment.class, savedInstanceState);
		addTab(this, tabHost, tspec4, tabInfo4);
		tabInfos.put(tabInfo4.tag, tabInfo4);	

		// The indices 0 to 3 are the order the tabs were added above. onTabChanged is called by
		// hand because the listener is only registered afterwards, so setCurrentTab alone would
		// not attach any fragment. Any other index falls back to world news.
		switch(tabToSelect){
		case FAV_TAB:	
			onTabChanged(resources.getString(R.string.tab_my_favourite));
			tabHost.setCurrentTab(tabToSelect);		
			break;
		case WORLD_NEWS:	
			onTabChanged(resources.getString(R.string.tab_world_news));
			tabHost.setCurrentTab(tabToSelect);			
			break;		
		case NATIONAL_NEWS:
			onTabChanged(resources.getString(R.string.tab_national_news));
			tabHost.setCurrentTab(tabToSelect);		
			break;
		case RSS_FEED:
			onTabChanged(resources.getString(R.string.tab_rss_feed));
			tabHost.setCurrentTab(tabToSelect);
			break;
		default:
			onTabChanged(resources.getString(R.string.tab_world_news));
			tabHost.setCurrentTab(WORLD_NEWS);
		}

		// The listener is registered after the initial selection, so the setCurrentTab calls above
		// do not trigger onTabChanged a second time.
		tabHost.setOnTabChangedListener(this);
				
		/* Set text size, background, color and font of each tab title */
		final int tabCount = tabHost.getTabWidget().getChildCount(); 
	    for (int i = 0; i < tabCount; i++){
	        TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);       	  
	        if (i == FAV_TAB) {	        	
	        	tv.setTextSize(9);
	        	tv.setBackgroundResource(R.drawable.ic_tab_image_my_favorites);	        	
	        	tv.setTextColor(0xFF3CFF00);        
	        }
	        else if(i == WORLD_NEWS){
	        	tv.setTextSize(10);
	        	tv.setBackgroundResource(R.drawable.ic_tab_image_world_news);
	        	tv.setTextColor(0xFF3CFF00);
	        }
	        else if(i == NATIONAL_NEWS){
	        	tv.setTextSize(10);
	        	Locale locale = 
	        	        getApplicationContext().getResources().getConfiguration().locale;
	        	String country = locale.getDisplayCountry();
	        	if (country != null)
	        	{
	        		// getDisplayCountry returns the name in the device language. A name with any
	        		// non-ASCII character encodes to bytes the US-ASCII decoder rejects, so it is
	        		// dropped here and the stored user choice is used instead.
	        		CharsetDecoder asciiDecoder = Charset.forName("US-ASCII").newDecoder(); 
	        		try
	        		{
	        			asciiDecoder.decode(ByteBuffer.wrap(country.getBytes()));
	        		}
	        		catch(CharacterCodingException e) 
	        		{
	        			// non-ASCII country name
	        			country = null;
	        		}	        		
	        	}
	        	
	        	if (country == null || country.length() == 0)
	        	{
					// A locale without a country gives an empty name, which falls back the same way.
					// This is the same activity preference file as prefs, so "UserSelectedCountry"
					// and "LicenseAccepted" share one file.
					countryPrefs = getPreferences(Context.MODE_PRIVATE);
		        	country = countryPrefs.getString("UserSelectedCountry",
		        			null);
	        	}
	        	
	        	if (country != null)
	        	{
	        		// The flag drawable is looked up by the country name with spaces removed and
	        		// lowercased, for example "United States" becomes R.drawable.unitedstates.
	        		// getIdentifier returns 0 when no such drawable exists, and the tab then keeps
	        		// its layout defaults.
	        		country = country.replaceAll(" ", "");
	        		// Country flag drawable named after the country
	        		int drawable = getResources().getIdentifier(country.toLowerCase(), "drawable", 
	        				this.getPackageName());
	        		if (drawable != 0)
	        		{
	        			tv.setBackgroundResource(drawable);
	        			tv.setTextColor(0xFF3CFF00);
	        		}
	        	}
	        	else
	        	{
	        		tv.setTextColor(Color.BLACK);
	        		tv.setBackgroundResource(R.drawable.ic_tab_image_national_news);
	        	}
	        }
	        else if(i == RSS_FEED){
	        	tv.setTextSize(10);
	        	tv.setBackgroundResource(R.drawable.ic_tab_image_rss_feed);
	        	tv.setTextColor(0xFF3CFF00);
	        }	     
	        
	        tv.setTypeface(null, Typeface.BOLD);        
	        tv.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);   
	        // The font must exist under assets/fonts, and createFromAsset throws if it does not.
	        Typeface tp = Typeface.createFromAsset(this.getAssets(), "fonts/Unna-Regular.otf");
	        tv.setTypeface(tp); 	       
	        
	        tabHost.getTabWidget().getChildAt(i).setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Remember the tab that was current when the touch ended
					if(event.getAction() == MotionEvent.ACTION_UP){						
						// The tag is sampled when the finger lifts, and returning false lets the
						// tab widget still handle the touch and switch tabs.
						currentTabTag = tabHost.getCurrentTabTag();
					}
					return false;
				}	        	
	        });
	    }
		
	}

	/**
	 * @param activity
	 * @param tabHost
	 * @param tabSpec
	 * @param tabInfo
	 */
	private static void addTab(CMainActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
	    // Attach a Tab view factory to the spec
	    tabSpec.setContent(activity.new TabViewFactory(activity));
	    String tag = tabSpec.getTag();
	    // Check to see if we already have a fragment for this tab.
	    // If so, take it off screen because our initial state is
	    // that a tab isn't shown.
	    tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
	    if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) 
	    {	    	
	        android.support.v4.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
	        ft.detach(tabInfo.fragment);
	        ft.commit();
	        activity.getSupportFragmentManager().executePendingTransactions();
	    }
	    tabHost.addTab(tabSpec);
	}

	@Override
	public void onTabChanged(String tag) {
		currentTabTag = tag;
		TabInfo newTab = tabInfos.get(tag);
		// Reselecting the current tab does nothing. A tab's fragment is created on its first
		// selection and reused after that.
		if (currentTab != newTab) {
			android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (currentTab != null && currentTab.fragment != null) {
				ft.detach(currentTab.fragment);
			}
			if (newTab != null) {
				if (newTab.fragment == null) {
					newTab.fragment = Fragment.instantiate(this, newTab.tabClass.getName(), newTab.args);
					ft.add(android.R.id.tabcontent, newTab.fragment, newTab.tag);
				} else {
					ft.attach(newTab.fragment);
				}
			}
			currentTab = newTab;
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
	}
	
	class TabViewFactory implements TabHost.TabContentFactory 
	{
		private final Context context;

		public TabViewFactory(Context context) {
			this.context = context;
		}
		
		/**
		 * Tab content is an empty zero-size placeholder. The visible content is the fragment
		 * attached in onTabChanged.
		 */
		public View createTabContent(String tag) {
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	
	}

	/**
	 * Maintains tabs information
	 */
	private class TabInfo 
	{
		private String tag;
		private Class tabClass;
		private Bundle args;
	    private Fragment fragment;	
	    /**
	     * args is the activity's saved state and may be null.
	     */
	    TabInfo(String tag, Class tabClass, Bundle args) {
	        this.tag = tag;
	        this.tabClass = tabClass;
	        this.args = args;
	    }
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The terms dialog that onPause dismissed shows again until it is answered
		if (licenseDialog != null && !licenseDialog.isShowing())
			licenseDialog.show();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() 
	{
		// The dialog references are kept so an open dialog can be dismissed here before the
		// activity's window goes away.
		if (licenseDialog != null) 
		{
			licenseDialog.dismiss();
		}		
		if(exitDialog != null){			
			exitDialog.dismiss();
		}
		super.onPause();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Rebuilds the tabs when the flag is set, restarts the activity when
	 * requested, otherwise asks the user to exit.
	 */	
	@Override
	public void onBackPressed() 
	{	
		// The drill-down flag is cleared on first use, so only one back press rebuilds the tabs.
		// Leaving from the national or RSS tab arms restartRequested, so the next back press
		// starts a new instance and the one after that shows the exit dialog.
		if(BuildFlags.drilledDown == true)
		{
			/*
			 * Rebuild the tabs with the last selected tab shown
			 */			 			
			BuildFlags.drilledDown = false;
			if(currentTabTag.equalsIgnoreCase(resources.getString(R.string.tab_my_favourite))){
				setContentView(R.layout.tabs_layout);
				setupTabs(savedBundle, 0);
			}
			else if(currentTabTag.equalsIgnoreCase(resources.getString(R.string.tab_world_news))){
				setContentView(R.layout.tabs_layout);
				setupTabs(savedBundle, 1);						
			}
			else if(currentTabTag.equalsIgnoreCase(resources.getString(R.string.tab_national_news)))
			{				
				
				restartRequested = true;
				
				setContentView(R.layout.tabs_layout);
				setupTabs(savedBundle, 2);						
			}
			else if(currentTabTag.equalsIgnoreCase(resources.getString(R.string.tab_rss_feed))){
				restartRequested = true;
				setContentView(R.layout.tabs_layout);
				setupTabs(savedBundle, 3);						
			}

		}
      else if(restartRequested == true)
      {
    	  restartRequested = false;
      	// The new instance is started on top, and this instance is not finished.
      	Intent intent = new Intent(this,CMainActivity.class);
      	startActivity(intent); 
      }
      else
      {
      	// Alert dialog to ask user for exiting from this app
      	showExitDialog();                                                                                                                                                                                                   
		}		
	}
	
	/** 
	 * Builds and shows the exit confirmation dialog with "Yes" and "No" options.
	 * 
	 * @return void
	 * */
	public void showExitDialog()  
	{
		dialogBuilder  = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.exit_application)
		.setIcon(R.drawable.ic_launcher)
		.setMessage(R.string.exit_confirm_message)
		.setCancelable(false)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				// Finish and go to the home screen
				final Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				finish();
				startActivity(intent);

			}
		})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				dialog.cancel();
			}
		}
		);
		/* create alert dialog */
		dialogBuilder.create();
		/* show alert */  
		exitDialog = dialogBuilder.show();
	}  	
	
}
