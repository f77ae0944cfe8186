/*
 * Fetches a list of world RSS feed entries as a JSON array and shows it in a list whose rows open
 * a feed, can be saved to favourites, and sit beside an options menu. onCreateView sets up the
 * views and sends the request through a PostRequestTask, which hands its text back to onResult as
 * this fragment's StringListener; onResult parses it into newsItems and calls showNewsList to
 * attach a NewsAdapter. The adapter, the row click handler and the context menu all index the same
 * newsItems array, and the adapter and favourites saving share one ImageLoader. Each lifecycle
 * exit from onPause onward cancels any pending fetch.
 */
package com.melrenex.whatsnews;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RssFeedFragment extends BaseFragment implements 
StringListener, AdapterView.OnItemClickListener {

	private LinearLayout rootLayout=null;
	private ListView newsListView=null;
	/**
	 * Parsed feed entries; the adapter's row count, row clicks and favourites saving all read this
	 * array by list position.
	 */
	private JSONArray newsItems=null;
	private NewsDatabase favouritesStore=null;
	/**
	 * Row index captured when the context menu opens and read when its entry is picked.
	 */
	private int selectedPosition=0;
	private ImageLoader imageCache=null;
	private ProgressDialog progressDialog=null;
	private PostRequestTask fetchTask=null;
	private View footerView=null;
	/**
	 * Menu ids shared by onCreateOptionsMenu, which adds the items, and onOptionsItemSelected,
	 * which switches on them.
	 */
	private final int ITEM_ABOUT=0;
	private final int ITEM_EXIT=1;
	private final int ITEM_RATE_APP=2;
	private final int ITEM_CLEAR_CACHE=3;
	private final int ITEM_NEW_REQUEST=4;
	private final int ITEM_OTHER_APPS=5;
	
	private void initViews() {
		// Clears the static country override held by the national news tab whenever this tab
		// builds its views.
		TabNationalNewsFragment.countryOverride=null;
		favouritesStore=new NewsDatabase(getActivity().getApplicationContext());
		// Empty spacer added below the last list item
		footerView=new View(getActivity());
		// The spacer is 100 pixels tall and stays in this field until showNewsList first attaches
		// it.
		footerView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 100));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		loadBannerAd();
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		loadBannerAd();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		// With no container no view is inflated and no fetch starts.
		if (container!=null) {
			rootLayout=(LinearLayout)inflater.inflate(R.layout.tab_rss_feed_layout, container, false);
			((TextView)getActivity().findViewById(R.id.pageTitle)).setTextSize(18.0f);
			((TextView)getActivity().findViewById(R.id.pageTitle)).setText(getResources().getString(R.string.tab_rss_feed));
			initViews();
			requestNewsFeed();
			return rootLayout;
		}
		return null;
	}
	
	private void requestNewsFeed() {
		// A fetch runs only when nothing has been loaded yet, so views rebuilt after a load reuse
		// the entries held in the field.
		if (newsItems==null || (newsItems!=null && newsItems.length()==0)) {
			// Resetting to an empty array keeps the adapter's count at zero until a response
			// replaces it.
			newsItems=new JSONArray();
			try {
				// The request body is this JSON object in string form, carrying the request type,
				// the wanted item and the server URL.
				JSONObject request=new JSONObject();
				request.put("REQUEST_TYPE", "RSS_FEED");
				request.put("REQUIRED_ITEM", "WORLD");
				request.put("SERVER_URL", "http://news-service.example/wn/wn_new.php");
				// Offline, no dialog appears and only a toast is shown, so newsItems stays empty
				// and the next view creation tries again.
				if (isNetworkConnected()) { 
					showProgressDialog();
					startFetch(request.toString());
				}
				else Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.internet_not_available), Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void startFetch(String requestData) {
		// Passing this fragment as the listener routes the response to onResult.
		fetchTask=new PostRequestTask(getActivity().getBaseContext(), this);
		fetchTask.execute(new String[]{requestData});
	}
	
	@Override
	public void onResult(String response) {
		// Only text containing "{" is parsed, and anything else, a failed request (null) or a
		// parse error shows the no-records toast.
		if (response != null && response.contains("{")) {
			try {
				if (response.length()>0) {
					// The whole response is parsed as an array, replacing whatever was loaded
					// before; an empty array shows neither the list nor a toast.
					newsItems=new JSONArray(response);
					if (newsItems!=null && newsItems.length()>0) {
						showNewsList();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_no_records), Toast.LENGTH_SHORT).show();
			}
		}
		else Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_no_records), Toast.LENGTH_SHORT).show();
		// Runs on every path, so the spinner closes whether or not the list was built.
		dismissProgressDialog();
	}

	private void showNewsList() {
		// The list is built only when the fragment found by the RSS tab title passes isReady().
		// Otherwise the cancel toast shows.
		RssFeedFragment rssFeedFragment=((RssFeedFragment)getFragmentManager().findFragmentByTag(getResources().getString(R.string.tab_rss_feed)));
		// The lookup returns the instance registered under the RSS tab title, which may differ
		// from this one.
		if (rssFeedFragment.isReady()) {
			if (newsItems!=null) {
				if (newsItems.length()>0) {
					newsListView=(ListView)getActivity().findViewById(R.id.rss_feed_news_list);
					// The field is nulled after the first add, so later calls such as the one from
					// onResume() reuse the list without stacking more spacers.
					if (footerView!=null) {
						newsListView.addFooterView(footerView);
						footerView=null;
					}
					// Clicks still reach onItemClick through the listener set below.
					newsListView.setClickable(false);
					newsListView.invalidateViews();
					newsListView.setOnItemClickListener(this);
					newsListView.setScrollingCacheEnabled(false);
					newsListView.setCacheColorHint(Color.TRANSPARENT);
					newsListView.requestLayout();
					// A new adapter is built on each call, and its constructor reattaches the
					// shared image cache to it.
					newsListView.setAdapter(new NewsAdapter(this));
					// Enables the long-press menu built in onCreateContextMenu.
					registerForContextMenu(newsListView);
				}
			}
			else Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_no_records), Toast.LENGTH_SHORT).show();
		}
		else Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_user_request_to_cancel), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
		// Clearing first drops items that other fragments added, so only this tab's entries show.
		menu.clear();
        MenuItem item=menu.add(Menu.NONE,ITEM_ABOUT,Menu.NONE,getString(R.string.menu_about));
        item.setIcon(R.drawable.ic_about);
        item=menu.add(Menu.NONE,ITEM_NEW_REQUEST,Menu.NONE,getString(R.string.menu_new_paper_request));
        item.setIcon(R.drawable.ic_new_request);
        // Rate and other-apps entries exist only when the store string matches "Google", ignoring
        // case, and are otherwise absent from the menu.
        if (getResources().getString(R.string.android_app_store).equalsIgnoreCase("Google")) {		
            item=menu.add(Menu.NONE,ITEM_RATE_APP,Menu.NONE,getString(R.string.menu_rate_app));
            item.setIcon(R.drawable.ic_rate_app);
            item=menu.add(Menu.NONE,ITEM_OTHER_APPS,Menu.NONE,getString(R.string.menu_other_apps));
            item.setIcon(R.drawable.ic_more_apps);
        }
        // The clear-cache entry reuses the about icon.
        item=menu.add(Menu.NONE,ITEM_CLEAR_CACHE,Menu.NONE,getString(R.string.menu_clear_cache));
        item.setIcon(R.drawable.ic_about);
        item=menu.add(Menu.NONE,ITEM_EXIT,Menu.NONE,getString(R.string.menu_exit));
        item.setIcon(R.drawable.ic_exit);
	}
	
	@Override            
    public void onStart() {      
        super.onStart();     
        com.google.analytics.tracking.android.EasyTracker.getInstance(getActivity()).activityStart(getActivity());               
    }       
	
	@Override            
    public void onStop() {       
		// Stops a fetch still in flight so its result does not arrive after the fragment leaves
		// the screen.
		if (fetchTask!=null) fetchTask.cancel(true);
        com.google.analytics.tracking.android.EasyTracker.getInstance(getActivity()).activityStop(getActivity());             
        super.onStop();                  
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the list from the entries already held; before the first response it shows
		// nothing.
		showNewsList();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The position maps straight onto newsItems, so a tap on the footer spacer, whose
			// index equals the array length, ends in the caught JSONException.
			JSONObject item=newsItems.getJSONObject(position);
			if (isNetworkConnected()) {
				Intent itemIntent=new Intent(getActivity().getBaseContext(),CListRSSFeedActivity.class);
				// The detail activity gets the entry's link, name and category; if any of them is
				// missing, getString throws and no activity starts.
				itemIntent.putExtra("URL_TO_FETCH",item.getString("link"));
				itemIntent.putExtra("RSS_NAME", item.getString("name"));
				itemIntent.putExtra("RSS_CATEGORY", item.getString("category"));
				startActivity(itemIntent);
			}
			else Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.internet_not_available), Toast.LENGTH_SHORT).show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// Picks a random arrow drawable that differs from the previously returned one
	@Override
	public int getRandomArrowIconId() {
		int result=lastIconIndex;
		do {
			// nextInt(9) yields 0 to 8, so one of nine arrow drawables is picked; with a last
			// index of 4, draws of 4 then 2 return the id of ic_right_arrow_2.
			result=new Random().nextInt(9);
		} while (result==lastIconIndex);
		lastIconIndex=result;
		return getResources().getIdentifier("ic_right_arrow_"+Integer.toString(result), 
				   "drawable", getActivity().getPackageName());
	}
	
	@Override
	protected void showProgressDialog() {
		progressDialog=new ProgressDialog(getActivity());
		progressDialog.setTitle(getResources().getString(R.string.tab_rss_feed));
		progressDialog.setMessage(getResources().getString(R.string.please_wait));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIcon(R.drawable.ic_launcher);
		// A back press cancels the dialog, but only the Stop button below also cancels the fetch.
		progressDialog.setCancelable(true);
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.stop),
				new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                try {
		                	if (fetchTask!=null) fetchTask.cancel(true);
		                	dialog.cancel();
		                	// Any exception from cancelling or closing is swallowed so the button
		                	// press never crashes.
		                	progressDialog.dismiss();
		                } catch (Exception e) { 
		                }
		            }
		        });
		// Posting to the UI thread lets the dialog open even if this is called from another
		// thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.show();
			}
		});
	}
	
	@Override
	protected void dismissProgressDialog() {
		if (progressDialog!=null) {
			// Safe to call when no dialog was ever created or it is already closed.
			if (progressDialog.isShowing()) progressDialog.dismiss();
		}
	}
	
	@Override
	public void onPause() {
		if (fetchTask!=null) fetchTask.cancel(true);
		// Closing the dialog here keeps it from outliving the activity window.
		dismissProgressDialog();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		if (fetchTask!=null) fetchTask.cancel(true);
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		if (fetchTask!=null) fetchTask.cancel(true);
		super.onDestroyView();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
		// onContextItemSelected reads newsItems at this index when the entry is chosen.
		selectedPosition=info.position;
		// The item id is the view id rather than a constant, so onContextItemSelected matches on
		// the title instead.
		menu.add(Menu.NONE,v.getId(),Menu.NONE, R.string.menu_add_to_my_favourite);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any other context item falls through and is still reported as handled.
		if (item.getTitle().toString().equalsIgnoreCase(getResources().getString(R.string.menu_add_to_my_favourite))) {
			boolean isSaved=false;
			try {
				Bundle row=new Bundle();
				// The row id is left null and missing category or caption are stored as null,
				// while name and link must exist or the save aborts.
				row.putString("config_row_id", null);
				row.putString("name", newsItems.getJSONObject(selectedPosition).getString("name"));
				if (newsItems.getJSONObject(selectedPosition).has("category")) 
					row.putString("category", newsItems.getJSONObject(selectedPosition).getString("category"));
				else row.putString("category", null);
				row.putString("link", newsItems.getJSONObject(selectedPosition).getString("link"));
				if (newsItems.getJSONObject(selectedPosition).has("caption")) 
					row.putString("caption", newsItems.getJSONObject(selectedPosition).getString("caption"));
				else row.putString("caption", null);
				row.putString("newsSource", getResources().getString(R.string.rss_news));
				// A result of -1 means the row was not stored, and the image step is then skipped.
				long index=favouritesStore.saveWorldNews(row);
				String uid=newsItems.getJSONObject(selectedPosition).getString("uid");
				if (index!=-1) {
					// The cached bitmap for the entry's uid is stored as bytes against the new
					// row; success is reported only when both the row and the image were saved.
					isSaved=favouritesStore.updateWorldNewsImage(Long.toString(index),uid,ImageLoader.toBytes(imageCache.getCachedBitmap(uid)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (isSaved) Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_save_favourites_successful), Toast.LENGTH_SHORT).show();
			else Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_save_unsuccessful), Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case ITEM_ABOUT:
	            showAboutDialog();
	            return true;
	        case android.R.id.home:
	        	// Home and Exit both lead to the interstitial ad call with the same argument.
	        	showInterstitialAd(true);
	        	return true;
	        case ITEM_EXIT:
	        	showInterstitialAd(true);
	        	return true;
	        case ITEM_RATE_APP:
	        	showRateApp();
	        	return true;
	        case ITEM_OTHER_APPS:
	        	openMoreApps();
	        	return true;
	        case ITEM_CLEAR_CACHE:
	        	clearAppCache();
	        	return true;
	        case ITEM_NEW_REQUEST:
	        	sendFeedbackEmail();
	        	return true;
	        default:
	        	return super.onOptionsItemSelected(item);
		}
	}
	
	private void openMoreApps() {
    	if (isNetworkConnected()) {
    		Intent itemIntent=new Intent(getActivity().getBaseContext(),CListMoreApps.class);
    		startActivity(itemIntent);
    	}
    	else Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.internet_not_available), Toast.LENGTH_SHORT).show();
    }
	
	private class NewsAdapter extends BaseAdapter {

		private LayoutInflater inflater=null;
		/**
		 * Kept so the constructor can reach the fragment's activity for the inflater.
		 */
		RssFeedFragment owner=null;
		int unusedIndex=0;
		
		public NewsAdapter(RssFeedFragment ownerIn) {
			owner=ownerIn;
			inflater=LayoutInflater.from(owner.getActivity()
					.getBaseContext());
			// Only the first adapter creates the loader. Adapters built by later showNewsList calls
			// reuse the same cache, and the newest, the one the list shows, is attached to it.
			if (imageCache==null) {
				imageCache=new ImageLoader();
			}
			imageCache.setAdapter(this);
		}

		@Override
		public int getCount() {
			// The count tracks newsItems directly, so replacing the array and refreshing the list
			// changes the rows without a new adapter.
			int result=0;
			if (newsItems!=null) result=newsItems.length();
			return result;
		}

		@Override
		public Object getItem(int position) {
			// Rows are looked up by position in newsItems, so neither item nor id is used.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			String imageUrl=null;
			String imageUid=null;
			JSONObject item=null;
			try {
				// A failed lookup leaves item null, and the later field reads then fail.
				if (newsItems!=null) item=newsItems.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A recycled row already carries its holder in its tag, so fonts and child lookups
			// happen only for newly inflated rows.
			if (convertView==null) {
				convertView=inflater.inflate(R.layout.rss_feed_news_item,null);
				holder=new ViewHolder();
				holder.icon=(ImageView)convertView.findViewById(R.id.icon);
				holder.name=(TextView)convertView.findViewById(R.id.rss_feed_name);
				holder.category=(TextView)convertView.findViewById(R.id.rss_feed_category);
				holder.caption=(TextView)convertView.findViewById(R.id.rss_feed_caption);
				holder.rightArrow=(ImageView)convertView.findViewById(R.id.rightArrow);
				
				holder.name.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Unna-Regular.otf"));
				holder.category.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Junicode-BoldItalic.ttf"));
				holder.caption.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OldStandard-Italic.ttf"));
				// Applies bold on top of the loaded asset font rather than replacing it.
				holder.name.setTypeface(holder.name.getTypeface(), Typeface.BOLD);
				convertView.setTag(holder);
			} 
			else holder=(ViewHolder)convertView.getTag();
			
			try {
				if (item.has("image")) {
					if (item.getString("image").length()>0) {
						imageUid=item.getString("uid");
						// The entry's image value is a path relative to the service base.
						imageUrl="http://news-service.example/wn/"+item.getString("image");
						
						// Use the cached bitmap, otherwise load it when online
						Bitmap imgBmp=imageCache.getCachedBitmap(imageUid);
						if (imgBmp==null) {
							// Offline with no cached copy, the bitmap stays null and the icon is
							// cleared rather than left showing a recycled row's image.
							if (isNetworkConnected())
								imgBmp=imageCache.load("", imageUid, imageUrl);
						}
						holder.icon.setImageBitmap(imgBmp);
					}
					else holder.icon.setImageResource(R.drawable.ic_rss_feed_icon_01);
				}
				else holder.icon.setImageResource(R.drawable.ic_rss_feed_icon_01);
				
				holder.name.setSelected(true);
				holder.name.setText(item.getString("name").trim());
				
				holder.category.setText(item.getString("category").trim());
				holder.category.setSelected(true);
				
				if (item.has("caption")) {
					holder.caption.setSelected(true);
					holder.caption.setText(item.getString("caption").trim());
				}
				else {
					holder.caption.setSelected(true);
					// Clearing the text keeps a recycled row from showing an earlier entry's
					// caption.
					holder.caption.setText(null);
				}
				
				// A fresh random arrow is picked on every bind, so a row's arrow changes as it
				// scrolls back into view.
				holder.rightArrow.setImageResource(getRandomArrowIconId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
	
	/**
	 * Holds a row's child views in the row's tag so getView skips findViewById on recycled rows.
	 */
	class ViewHolder {
		ImageView icon;
		TextView name;
		TextView category;
		TextView caption;
		ImageView rightArrow;
	}
}
