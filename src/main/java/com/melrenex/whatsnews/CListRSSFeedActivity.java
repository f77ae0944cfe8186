/*
 * Shows the items of one RSS category in a list and opens the tapped item in an in-app web page.
 * onCreate reads the feed name, URL and category from the launching intent and, if a network is
 * connected, shows a spinner dialog and starts an RssFeedTask. The task reports back through
 * onFeedLoaded with a JSONArray, which becomes feedItems. The list adapter and onItemClick both
 * index into feedItems by list position; the adapter also shares a lazily built ImageLoader that
 * caches thumbnails by each item's uid. The options menu adds about, rating, more apps, cache
 * clearing, a new-request email and an exit confirmation.
 */
package com.melrenex.whatsnews;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnItemClickListener so row taps reach onItemClick, and FeedListener so the
 * RssFeedTask started in fetchFeed can hand its result back to onFeedLoaded.
 */
public class CListRSSFeedActivity extends 
							AdActivity
							implements
							AdapterView.OnItemClickListener, 
							FeedListener
{
	protected ListView 					feedList 		= null;
	/**
	 * Starts as an empty array in onCreate and is swapped for the task's result in onFeedLoaded;
	 * getCount, getView and onItemClick all read it by position.
	 */
	protected JSONArray 				feedItems 		= null;
	/**
	 * Stays null until the first NewsListAdapter is built; getView relies on it being set whenever
	 * an item has a non-empty imageUrl.
	 */
	private ImageLoader 				imageCache 		= null;
	protected AlertDialog.Builder 		exitDialogBuilder = null;
	/**
	 * Only confirmExit assigns this; onPause dismisses it so the exit dialog does not outlive the
	 * activity's window.
	 */
	protected AlertDialog 				activeDialog	= null;
	/**
	 * Comes from the RSS_NAME extra; showProgress falls back to the app name when it is null, and
	 * that fallback is also what onItemClick passes on as PAPER_NAME.
	 */
	private String 						paperName 		= null;
	private String						urlToFetch		= null;
	private String						rssCategory		= null;
	private ProgressDialog 				progressDialog 	= null;
	/**
	 * A 100-pixel blank row that leaves space below the last item; onFeedLoaded adds it once and
	 * then nulls this field, so a later load cannot add a second footer.
	 */
	private View            			footerView   	= null;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// A window feature must be requested before content is added, so this has to come before
    	// setContentView and before super.onCreate sets anything up.
    	getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.rss_feed_display_news_layout);
        
        //initialize the json object array
        this.feedItems = new JSONArray();
        
        //get previous intent object
        Bundle extras =  getIntent().getExtras();
        
        // With no extras, the title is left as the layout has it, no feed is fetched and the list
        // stays empty.
        if(extras != null)
        {
        	this.paperName = extras.getString("RSS_NAME");
        	this.urlToFetch = extras.getString("URL_TO_FETCH");
        	this.rssCategory = extras.getString("RSS_CATEGORY");
        	
        	//display RSS feed tab header
        	((TextView)findViewById(R.id.rssFeedTitle)).setSelected(true);
        	((TextView)findViewById(R.id.rssFeedTitle)).setText((new StringBuilder()
        				.append(getResources().getString(R.string.tab_rss_feed))
        				.append(" : ")
        				.append(this.paperName)
        				.append("/")
            			.append(this.rssCategory)
            			.toString()));
        	
        	//check internet connection
        	if(this.isNetworkAvailable())
            {
        		//show progress
        		this.showProgress();
        		
                //start parse task
                this.fetchFeed(urlToFetch);
            }
        }
        
        //enable the action bar's home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Ads are set up only after the content view exists; onConfigurationChanged calls this
        // again so ads are re-evaluated for the new configuration.
        maybeShowAds();
        //init footer view
        this.footerView = new View(this);
        this.footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 100));
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        maybeShowAds();
    }
    
    //apply menu xml
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Clearing first keeps the items from doubling if the menu is rebuilt on the same Menu
		// object.
		menu.clear();
        menu.add(Menu.NONE, 
        			menuAbout, 
        			Menu.NONE, 
        			getString(R.string.menu_about)).setIcon(R.drawable.ic_about);
        
        //show rate and more apps menu items, only when built for google play store.
        if(getResources().getString(R.string.android_app_store).equalsIgnoreCase("Google"))
        {
        	menu.add(Menu.NONE, 
        			menuRate, 
        			Menu.NONE, 
        			getString(R.string.menu_rate_app)).setIcon(R.drawable.ic_rate_app); 
        	
        	menu.add(Menu.NONE, 
           			menuMoreApps, 
           			Menu.NONE, 
           			getString(R.string.menu_other_apps)).setIcon(R.drawable.ic_more_apps); 
        }
        
        
        menu.add(Menu.NONE, 
        			menuClearCache, 
        			Menu.NONE, 
        			getString(R.string.menu_clear_cache)).setIcon(R.drawable.ic_clear_cache); 
        
        menu.add(Menu.NONE, 
        			menuNewRequest, 
        			Menu.NONE, 
        			getString(R.string.menu_new_paper_request)).setIcon(R.drawable.ic_new_request); 
        
        menu.add(Menu.NONE, 
        			menuExit, 
        			Menu.NONE, 
        			getString(R.string.menu_exit)).setIcon(R.drawable.ic_exit); 
        
        return true;
    }
	
	@Override
    protected void onStart()
    {
        super.onStart();

        // activityStart here and activityStop in onStop are paired so analytics sees the screen's
        // visible span.
        com.google.analytics.tracking.android.EasyTracker.getInstance(this).activityStart(this);
    }
	
	@Override
    protected void onStop()
    {
        super.onStop();

        com.google.analytics.tracking.android.EasyTracker.getInstance(this).activityStop(this);
    }
	
	@Override
    public void onResume()
    {
        super.onResume();
    }

	/**
	 * The activity is passed both as context and as the FeedListener, so the task's result comes
	 * back through onFeedLoaded; the URL is the task's only parameter.
	 */
	public void fetchFeed(String url)
    {
        //start parse task
        RssFeedTask task = new RssFeedTask(this, this);
        task.execute(new String[]{url});
    }
	
	@Override
	public void onPause() 
	{
	    if(activeDialog != null)
	    {
	    	activeDialog.dismiss();
	    }
	    
	    super.onPause();
	}
	
	@Override
    public void onDestroy()
    {
        super.onDestroy();
    }
	
	/**
	 * These are compile-time constants, which lets them serve as case labels in
	 * onOptionsItemSelected; each value must differ from the others and from android.R.id.home.
	 */
	private final int menuAbout 	= 0;
	private final int menuExit 		= 1;
	private final int menuRate 		= 2;
	private final int menuClearCache= 3;
	private final int menuNewRequest= 4;
	private final int menuMoreApps 	= 5;
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items break out to the final return true; only the home case and the default
        // return directly.
        switch (item.getItemId())
        {
        case menuExit:
        	this.confirmExit();
        	break;
        case menuAbout:
        	AlertDialog.Builder aboutDialog = new AlertDialog.Builder(this);
        	
        	//show app details
			try 
				{
					// setTitle runs before the version lookup, so if getPackageInfo throws, the
					// dialog keeps its title but gets no message, icon or back button, and it is
					// still shown below.
					aboutDialog.setTitle(R.string.owner_message)
									.setMessage(
											String.format(this.getString(R.string.about_details), 
											getResources().getString(R.string.app_name),
										 	this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName))
									.setIcon(R.drawable.ic_owner)
									.setNegativeButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() 
										{
								               public void onClick(DialogInterface dialog, int id) 
								               {
								                    dialog.cancel();
								               }   
										});
				} 
			catch (Resources.NotFoundException e) 
				{
					e.printStackTrace();
				}
			catch (PackageManager.NameNotFoundException e) 
				{
					e.printStackTrace();
				}
        	aboutDialog.create();
        	aboutDialog.show();
        	break;
        case menuNewRequest:
        	this.composeFeedbackEmail();
			break;
        case menuRate:
        	try 
        	{
        		//start Google Play store app
    			Intent rateApp = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_market_id) + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).packageName));
    			startActivity(rateApp);
    		} catch (Resources.NotFoundException e1) 
    		{
    			e1.printStackTrace();
    		} catch (PackageManager.NameNotFoundException e1) 
    		{
    			e1.printStackTrace();
    		}
        	break;	
        case menuMoreApps:
        	//show more apps list
        	this.openMoreApps();
        	break;	
        case menuClearCache:
        	//clear application cache
        	this.clearAppCache();
        	break;
        case android.R.id.home:
		    // app icon in action bar clicked; go home
		    android.support.v4.app.NavUtils.navigateUpFromSameTask(this);
		    finish();
		    return true;
        default:
        	return super.onOptionsItemSelected(item);
        }
        return true;
    }
	
	//Dismiss progress dialog
	private void dismissProgress()
	{
		// progressDialog is set only in showProgress, which onCreate calls right before fetchFeed,
		// so it exists by the time onFeedLoaded reaches this call.
		this.progressDialog.dismiss();
	}
	
	//Show progress dialog
    private void showProgress()
    {
    	//show progress dialog
    	this.progressDialog = new ProgressDialog(this);
    	
    	if(this.paperName == null)
    	{
    		this.paperName = getResources().getString(R.string.app_name); 
    	}
    	
    	this.progressDialog.setTitle(this.paperName);
    	this.progressDialog.setMessage(getResources().getString(R.string.downloading));
    	this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	this.progressDialog.setIcon(R.drawable.ic_launcher);
    	// The Stop button only closes the dialog; the running task keeps going, and onFeedLoaded
    	// still fills the list and calls dismiss again on the closed dialog.
    	this.progressDialog.setCancelable(true);
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources()
                .getString(R.string.stop), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    dialog.cancel();
                    progressDialog.dismiss();
                }
                catch (Exception e)
                {
                }
            }
        });
    	
    	// When called from onCreate this is already the UI thread, so runOnUiThread runs the show
    	// immediately.
    	runOnUiThread(new Runnable() 
        {
			public void run() {
				progressDialog.show();				
			}
		});
    }
    
    /**
     * Wipes the app's data directory, the parent of the cache directory, except lib, databases and
     * shared_prefs; for example, children cache, files, databases, lib and shared_prefs leave only
     * the last three.
     */
    protected void clearAppCache()
    {
    	// cache dir
		File dir = getCacheDir();

		// app data dir (parent of the cache dir)
		File appDir = new File(dir.getParent());

		if (appDir.exists())
		{
			String[] children = appDir.list();
			for (int i = 0; i < children.length; i++)
			{
				if (!children[i].equals("lib")
						&& !children[i].equals("databases")
						&& !children[i].equals("shared_prefs"))
					deleteRecursively(new File(appDir, children[i]));
			}
		}
    }
    
    /**
     * Deletes children depth-first because File.delete cannot remove a non-empty directory. It
     * stops at the first child that fails and returns false, leaving the remaining children and
     * the directory itself; a plain file skips the loop and is deleted directly.
     */
    public static boolean deleteRecursively(File file) 
	{
	    boolean result = false;
	 
	    if (file != null && file.isDirectory()) 
	    {
	        String[] children = file.list();
	        for (int i = 0; i < children.length; i++) 
	        {
	        	result = deleteRecursively(new File(file, children[i]));
	            if (!result) 
	            {
	                return result;
	            }
	        }
	    }
	    result = file.delete();
	    return result;
	}
    
    private void openMoreApps()
    {
    	//check intenet connection
        if(this.isNetworkAvailable())
        {
	    	// More apps is opened only with a network connection; otherwise a short toast explains
	    	// why nothing happens.
	    	Intent moreApps = new Intent(this.getBaseContext(), CListMoreApps.class);
	        startActivity(moreApps);
        }
        else
        {
        	Toast.makeText(this.getBaseContext(), getResources().getString(R.string.internet_not_available), Toast.LENGTH_SHORT).show();
        }
    }
     
    //Context menu    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
    }	
    
    @Override
	public boolean onContextItemSelected(MenuItem aItem)
	{
	    return true;
	}
    
    @Override
 	public void onFeedLoaded(JSONArray result) 
 	{
     	// The "{" test treats the array as holding at least one object, so an empty "[]" goes to
     	// the toast branch, while a single-object array fills the list.
     	if(result.toString().contains("{"))
     	{
     		this.feedItems = result;
 	    	
 	    	if(this.feedItems.length() > 0)
     		{
     	    	//find rss display layout
     	    	this.feedList = (ListView) findViewById(R.id.rss_feed_display_news_list);
     	    	
     	    	//add footer view on it only when it's not null.
	        	if(this.footerView != null)
	        	{
	        		// The footer is added before setAdapter below, which older ListView versions
	        		// require for footers to be accepted.
	        		this.feedList.addFooterView(this.footerView);
	        		this.footerView = null;
	        	}
	        	
     	    	this.feedList.invalidateViews();
     	    	
     	    	//set list item touch listener
     	    	this.feedList.setOnItemClickListener(this);
     	    	// Turning off the scrolling cache and using a transparent cache colour hint lets
     	    	// rows draw over the layout's background without a solid fill while scrolling.
     	    	this.feedList.setScrollingCacheEnabled(false);
     	    	this.feedList.setCacheColorHint(Color.TRANSPARENT);
     	    	this.feedList.requestLayout();
     	    	
     		    //add news items to the list
     	    	this.feedList.setAdapter(new NewsListAdapter(this));
     	    	// Long-pressing a row now calls onCreateContextMenu, which adds nothing of its
     	    	// own, and onContextItemSelected reports any item as handled.
     	    	this.registerForContextMenu(feedList);  
     		}

     	}
     	else
     	{
     		//show info to user
     		Toast.makeText(this.getBaseContext(), getResources().getString(R.string.general_no_records), Toast.LENGTH_SHORT).show();
     	}
     	
     	//dismiss progress
     	this.dismissProgress();
     }

	/**
	 * Position maps straight to feedItems; the footer's position equals feedItems.length(), so
	 * with 10 items a tap on the footer asks for index 10, which throws JSONException and is only
	 * printed.
	 */
	public void onItemClick(AdapterView<?> parent, View selectedView, int position, long id) 
	{
		JSONObject selectedItem;
		try 
		{
			selectedItem = feedItems.getJSONObject(position);
			
			//check connection
			if(this.isNetworkAvailable())
            {
				//show rss feeds
				Intent showRssFeed = new Intent(this.getBaseContext(), LoadWebPage.class);
				// A missing "link" key also throws JSONException, so no page opens and only a
				// stack trace is printed.
				showRssFeed.putExtra("URL_TO_FETCH", selectedItem.getString("link"));
				showRssFeed.putExtra("PAPER_NAME", this.paperName);
				showRssFeed.putExtra("RSS_CATEGORY", this.rssCategory);
				showRssFeed.putExtra("NAVIGATION_PAGE", "CListRSSFeedActivity");
				startActivity(showRssFeed);
            }
            else
            {
            	//show info to user
        		Toast.makeText(this.getBaseContext(), getResources().getString(R.string.internet_not_available), Toast.LENGTH_SHORT).show();
            }
			
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * getItem and getItemId return fixed null and 0, so rows are identified only by their position
	 * in feedItems.
	 */
	private class NewsListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater = null;
		CListRSSFeedActivity activity = null;
		int position = 0;
		
		public NewsListAdapter(CListRSSFeedActivity activity) 
		{
			this.activity = activity;
			inflater = LayoutInflater.from(activity.getBaseContext());
			
			// Only the first adapter creates the loader and hands itself to it through setAdapter;
			// adapters made by later loads reuse that loader without being handed to it.
			if(CListRSSFeedActivity.this.imageCache == null)
			{
				CListRSSFeedActivity.this.imageCache = new ImageLoader();
				CListRSSFeedActivity.this.imageCache.setAdapter(this);
			}
		}
		
		public int getCount() 
		{
			return (CListRSSFeedActivity.this.feedItems != null) ? CListRSSFeedActivity.this.feedItems.length() : 0;
		}

		public Object getItem(int position) 
		{
			return null;
		}

		public long getItemId(int position) 
		{
			return 0;
		}

		public View getView(int index, View cachedObject, ViewGroup parent) 
		{
			JSONObject feedItem = null;
			//get feed item
			try 
			{
				if(CListRSSFeedActivity.this.feedItems != null)
				{
					feedItem = CListRSSFeedActivity.this.feedItems.getJSONObject(index);
				}
			} 
			catch (JSONException e1) 
			{
				e1.printStackTrace();
			}
			
			// Rows are inflated only when there is no recycled view; the holder saved as the tag
			// spares later findViewById lookups, and the typefaces are loaded from assets once per
			// inflated row.
			if(cachedObject == null)
			{ 
				cachedObject = this.inflater.inflate(R.layout.rss_feed_display_news_item, null);
				
				//save child view's with holder
				ViewHolder holder = new ViewHolder();
				holder.headlineView 		= (TextView) cachedObject.findViewById(R.id.rss_feed_headline);
				holder.descriptionView 		= (TextView) cachedObject.findViewById(R.id.rss_feed_description);
				holder.publishInfoView 		= (TextView) cachedObject.findViewById(R.id.rss_feed_publish_info);
				holder.iconView 			= (ImageView) cachedObject.findViewById(R.id.rss_feed_default_icon);
				
				//set text style
				holder.headlineView.setTypeface(Typeface.createFromAsset(CListRSSFeedActivity.this.getAssets(), "fonts/Unna-Regular.otf"));
				holder.descriptionView.setTypeface(Typeface.createFromAsset(CListRSSFeedActivity.this.getAssets(), "fonts/Junicode-BoldItalic.ttf"));
				holder.publishInfoView.setTypeface(Typeface.createFromAsset(CListRSSFeedActivity.this.getAssets(), "fonts/Junicode-BoldItalic.ttf"));
				
				cachedObject.setTag(holder);
			}
			
			//Fill the view
			ViewHolder holder = (ViewHolder)cachedObject.getTag();
			
			try
			{
				// A missing "headlines" or "description" key makes getString throw, skipping the
				// rest of this block, so a recycled row keeps its previous text, icon and date.
				String newsHeadline = (new StringBuilder()
					.append(CListRSSFeedActivity.this.getResources().getString(R.string.space_character))
					.append(CListRSSFeedActivity.this.getResources().getString(R.string.clubs_symbol))
					.append(CListRSSFeedActivity.this.getResources().getString(R.string.space_character))
					.append(feedItem.getString("headlines"))
					.toString());
				
				String newsDescription = (new StringBuilder()
						.append(CListRSSFeedActivity.this.getResources().getString(R.string.right_point_mark))
						.append(CListRSSFeedActivity.this.getResources().getString(R.string.tab_space))
						.append(feedItem.getString("description"))
						.toString());
				
				String uid = null;
				String imageName = null;
		        Bitmap bitmap = null;
		        
		        //set headline
		        holder.headlineView.setText(newsHeadline);
		        
		        //set description
		        holder.descriptionView.setText(newsDescription);
		        
		        // Items with no imageUrl key or an empty one get the default icon; otherwise the
		        // uid is the cache key and the bitmap is looked up before any download.
		        if(feedItem.has("imageUrl"))
		        {
		        	if(feedItem.getString("imageUrl").length() > 0)
		        	{
						//item uid is the cache key
					    uid = feedItem.getString("uid");
					    imageName = feedItem.getString("imageUrl");
						
						//find image in cache
						bitmap = CListRSSFeedActivity.this.imageCache.getCachedBitmap(uid);
				
				        //correct broken url:
						imageName = imageName.replaceAll(" ", "%20");
						
						if(!imageName.contains("http://") && !imageName.contains("https://"))
						{
							imageName = "http:" + imageName;
						}
				        
				        if(bitmap == null)
				        {
				        	//load the image from server
				        	if(CListRSSFeedActivity.this.isNetworkAvailable())
					    	{
					        	// Whatever load returns, including null, is set on the icon below;
					        	// with no network the bitmap stays null and setImageBitmap(null)
					        	// leaves the row with no icon.
					        	bitmap = CListRSSFeedActivity.this.imageCache.load("", uid, imageName);
					    	}
				        }
				        
				        holder.iconView.setImageBitmap(bitmap);
		        	}
		        	else
		        	{
		        		//set default icon
		        		holder.iconView.setImageResource(R.drawable.ic_rss_feed_icon_01);
		        	}
		        }
		        else
		        {
		        	//set default icon
		        	holder.iconView.setImageResource(R.drawable.ic_rss_feed_icon_01);
		        }
		        
		        //set publication info
		        if(feedItem.has("publishDate"))
		        {
					holder.publishInfoView.setText(feedItem.getString("publishDate"));
		        }
		        else
		        {
		        	// Clearing the text keeps a recycled row from showing the previous item's
		        	// date.
		        	holder.publishInfoView.setText(null);
		        }
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			return cachedObject;
		}
			
	}
	
	//view holder
	class ViewHolder
	{
		TextView 	headlineView = null;
		TextView 	descriptionView = null;
		TextView	publishInfoView = null;
		ImageView  	iconView = null;
	}
		
	/**
	 * The dialog cannot be dismissed with back; Yes starts the home screen in a new task and
	 * finishes only this activity, and No just closes the dialog.
	 */
	protected void confirmExit()
	{
		exitDialogBuilder = new AlertDialog.Builder(this);
		
		exitDialogBuilder.setTitle(R.string.exit_application)
				.setMessage(R.string.exit_confirm_message)
				.setIcon(R.drawable.ic_launcher)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
	                    new DialogInterface.OnClickListener() 
						{
	                        public void onClick(DialogInterface dialog, int id) 
	                        {
	                            //home screen
	                            Intent intent = new Intent(Intent.ACTION_MAIN);
	                            intent.addCategory(Intent.CATEGORY_HOME);
	                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                            startActivity(intent);
	                            finish();
	                        }
	                    })
				        .setNegativeButton(R.string.no,  new DialogInterface.OnClickListener() 
						        {
				                    public void onClick(DialogInterface dialog, int id)
				                    {
				                        //cancel exit confirmation
				                    	dialog.cancel();
				                    }
						        });
								
				        
				        exitDialogBuilder.create();
				        // show() returns the displayed dialog, which is kept in activeDialog so
				        // onPause can dismiss it.
				        activeDialog = exitDialogBuilder.show();	
	}	
	
	/**
	 * Returns true only when there is an active network that reports itself connected; any
	 * exception, such as a missing connectivity service, is printed and yields false. onCreate,
	 * openMoreApps, onItemClick and getView all use it to decide whether to go online.
	 */
	@Override
	public boolean isNetworkAvailable() 
    { 
		try
		{
	        ConnectivityManager cm = (ConnectivityManager) CListRSSFeedActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE); 
	        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	        
	        // if no network is available networkInfo will be null, otherwise check if we are connected
	        if (networkInfo != null && networkInfo.isConnected()) 
	        { 
	            //supported network interface found
	        	return true;
	        }
			else
			{
	        	//no connected network available
	            return false; 		
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
    }
}
