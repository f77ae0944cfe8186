/*
 * Shows the saved favourite news sources as a list read from NewsDatabase through getWorldNews,
 * and lets the user open, delete or clear them. onCreateView builds the database and a spacer
 * footer, then loads the JSONArray into favourites. onResume wires that array to a fresh
 * FavouritesAdapter, which reads favourites by position for every row. Clicks open a web page or
 * RSS activity by the record's newsSource. Deletes go through a confirm dialog, then reload
 * favourites and notify the adapter so the list redraws from the new array.
 */
package com.melrenex.whatsnews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavouritesFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Item ids for the options menu; onOptionsItemSelected switches on these values, so each must
	 * stay distinct from the others and from android.R.id.home.
	 */
	private final int MENU_ABOUT = 0;
	private final int MENU_EXIT = 1;
	private final int MENU_DELETE_ALL = 2;
	private final int MENU_RATE_APP = 3;
	private final int MENU_CLEAR_CACHE = 4;
	private final int MENU_NEW_PAPER_REQUEST = 5;
	private final int MENU_OTHER_APPS = 6;
	private LinearLayout rootLayout;
	private ListView favouritesList = null;
	private JSONArray favourites = null;
	/**
	 * Replaced on every onResume; the delete paths notify whichever adapter is current.
	 */
	FavouritesAdapter adapter = null;
	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected to find the record the long
	 * press was on.
	 */
	private int selectedPosition = 0;
	private NewsDatabase favouritesStore = null;
	/**
	 * Created once by the first FavouritesAdapter and reused by every later one, since onResume
	 * builds a new adapter each time.
	 */
	private ImageLoader bitmapCache=null;
	/**
	 * Added to the list once and then set to null, so later resumes do not stack extra footers.
	 */
	private View footerView = null;

	private void setupViews(){

		// Clears the static override on TabNationalNewsFragment each time this page's view is
		// built.
		TabNationalNewsFragment.countryOverride = 
				null;

		favouritesStore=new NewsDatabase(getActivity().getApplicationContext());

		footerView = new View(getActivity());

		// A blank spacer row 100 pixels tall (AbsListView.LayoutParams takes pixels) that follows
		// the last favourite.
		footerView.setLayoutParams( new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 100 ) );		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		loadBannerAd();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container the fragment has no UI to show, so no view is built.
		if(container == null)
			return null;

		rootLayout = (LinearLayout)inflater.inflate(R.layout.tab_my_favorite_layout, container,false);
		// The title view belongs to the hosting activity's layout, not this fragment's, so it is
		// found through getActivity.
		TextView pageTitle=(TextView)getActivity().findViewById(R.id.pageTitle);
		pageTitle.setTextSize(18);
		pageTitle.setText(getResources().getString(R.string.tab_my_favourite));

		// Must run before reloadFavourites, which needs the favouritesStore created here.
		setupViews();

		reloadFavourites();

		return rootLayout;
	}

	private void reloadFavourites(){
		favourites=new JSONArray();
		// favourites holds whatever getWorldNews returns; onResume and getCount handle null.
		favourites=favouritesStore.getWorldNews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		loadBannerAd();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
		menu.clear();
		menu.add(Menu.NONE,MENU_ABOUT,Menu.NONE,getString(R.string.menu_about)).setIcon(R.drawable.ic_about);
		menu.add(Menu.NONE,MENU_NEW_PAPER_REQUEST,Menu.NONE,getString(R.string.menu_new_paper_request)).setIcon(R.drawable.ic_new_request);	
		/**
		 * Load menu items depending on which application store this application
		 * is installed from.
		 */
		if(getResources().getString(R.string.android_app_store).equalsIgnoreCase("Google")){
			menu.add(Menu.NONE,MENU_RATE_APP,Menu.NONE,getString(R.string.menu_rate_app)).setIcon(R.drawable.ic_rate_app);
			menu.add(Menu.NONE,MENU_OTHER_APPS,Menu.NONE,getString(R.string.menu_other_apps)).setIcon(R.drawable.ic_more_apps);	
		}
		
		menu.add(Menu.NONE,MENU_CLEAR_CACHE,Menu.NONE,getString(R.string.menu_clear_cache)).setIcon(R.drawable.ic_clear_cache);	

		menu.add(Menu.NONE,MENU_DELETE_ALL,Menu.NONE,getString(R.string.menu_delete_all)).setIcon(R.drawable.ic_delete_all);	
		menu.add(Menu.NONE,MENU_EXIT,Menu.NONE,getString(R.string.menu_exit)).setIcon(R.drawable.ic_exit);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(getActivity()).activityStart(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(getActivity()).activityStop(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new adapter on every resume; the ImageLoader it uses is created only once.
		adapter = new FavouritesAdapter(this);
		
		if(favourites != null){
			if(favourites.length()>0){
				// Found through the activity, so this relies on the fragment's view already being
				// attached, which holds by onResume.
				favouritesList=(ListView)getActivity().findViewById(R.id.my_favourites_news_list);
				if(footerView !=null){
					// Added before setAdapter, which older Android versions require for footer
					// views.
					favouritesList.addFooterView(footerView);
					footerView = null;
				}
				
				favouritesList.invalidateViews();
				favouritesList.setOnItemClickListener(this);
				favouritesList.setScrollingCacheEnabled(false);
				favouritesList.setCacheColorHint(Color.TRANSPARENT);
				favouritesList.requestLayout();
				
				favouritesList.setAdapter(adapter);
				registerForContextMenu(favouritesList);
			}
			else{
				// An empty array shows the same no-records toast as a null one and leaves the list
				// unbound.
				Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_no_records) , Toast.LENGTH_SHORT).show();  
			}
		}
		else{
			Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_no_records) , Toast.LENGTH_SHORT).show();   
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// List positions map straight onto favourites indexes because the footer follows the
			// rows; a click on the footer gives a position equal to the array length, so
			// getJSONObject throws and the catch below prints it.
			JSONObject obj = favourites.getJSONObject(position);

			if(isNetworkConnected()){
				// The match is case-insensitive against string resources; a newsSource matching
				// neither web_news nor rss_news starts nothing.
				if(obj.getString("newsSource").equalsIgnoreCase(getResources().getString(R.string.web_news))){
					Intent intent = new Intent(getActivity().getBaseContext(), LoadWebPage.class);
					intent.putExtra("URL_TO_FETCH", obj.getString("link"));
					intent.putExtra("PAPER_NAME", obj.getString("name"));
					// Tells LoadWebPage which page the user came from.
					intent.putExtra("NAVIGATION_PAGE", "TabMyFavouriteFragment");
					startActivity(intent);
				}
				else if(obj.getString("newsSource").equalsIgnoreCase(getResources().getString(R.string.rss_news))){
					
					Intent intent = new Intent(getActivity().getBaseContext(),CListRSSFeedActivity.class);
					intent.putExtra("URL_TO_FETCH",obj.getString("link"));
					intent.putExtra("RSS_NAME", obj.getString("name"));
					// category is optional in a record, so the extra is only set when present.
					if(obj.has("category")){
						intent.putExtra("RSS_CATEGORY", obj.getString("category"));
					}
					
					startActivity(intent);

				}
				
			}
			else{
				Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.internet_not_available) , Toast.LENGTH_SHORT).show();   
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();  
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu,View v, ContextMenu.ContextMenuInfo menuInfo)
	{	
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// For example, a long press on the third row stores 2, the index later used to fetch that
		// record's config_row_id.
		selectedPosition = info.position;
		// The item takes the list view's id rather than a fixed one, so onContextItemSelected
		// recognises it by its title text instead.
		menu.add(Menu.NONE, v.getId(), Menu.NONE,R.string.general_delete_single_record);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Compares the title case-insensitively to the same resource string used when the item was
		// added.
		if(item.getTitle().toString().equalsIgnoreCase(getResources().getString(R.string.general_delete_single_record))){
			try {
				JSONObject obj = favourites.getJSONObject(selectedPosition);
				confirmDeleteRecord(obj.getString("config_row_id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The event counts as handled even when the record lookup fails.
			return true;
		}

		return super.onContextItemSelected(item);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_EXIT:
			// Exit and the home button both end in showInterstitialAd(true).
			showInterstitialAd(true);
			break;

		case MENU_ABOUT:
			showAboutDialog();
			break;

		case android.R.id.home:
			showInterstitialAd(true);
			break;
			
		case MENU_DELETE_ALL:
			// Asks for confirmation only when at least one record exists; a null array gets the
			// no-records toast instead.
			if(favourites != null){
				if(favourites.length()>0){
					confirmDeleteAll();
				}
			}
			else{
				Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.sorry_no_records_to_delete) , Toast.LENGTH_SHORT).show();   
			}
			break;

		case MENU_RATE_APP:
			showRateApp();
			break;

		case MENU_CLEAR_CACHE:
			clearAppCache();
			break;

		case MENU_NEW_PAPER_REQUEST:
			sendFeedbackEmail();
			break;
			
		case MENU_OTHER_APPS:
			openMoreApps();
			break;


		default:
			// Any other id is left to the base class, whose return value becomes the result.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	
	private void openMoreApps() {
		// More Apps is only opened with a network connection; otherwise a toast explains why
		// nothing happened.
		if(isNetworkConnected()){
			startActivity(new Intent(getActivity().getBaseContext(), CListMoreApps.class));
		}
		else{
			Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.internet_not_available) , Toast.LENGTH_SHORT).show();   
		}
		
	}


	private void confirmDeleteAll(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getActivity().getResources().getString(R.string.delete_all_confirmation_title))
		.setMessage(getActivity().getResources().getString(R.string.delete_all_confirmation_message))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteAllFavourites();
			}



		})
		.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create();
		dialog=builder.show();

	}

	private boolean deleteAllFavourites(){	
		// Passes null where deleteRecord passes one record's config_row_id, using the same store
		// call.
		boolean result=favouritesStore.deleteWorldNews(null);

		if(result){

			Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_delete_record_successful) , Toast.LENGTH_SHORT).show();   
			// Reassigns favourites, which getCount and getView read directly, so notifying the
			// adapter below is enough to redraw with the new data.
			reloadFavourites();
			// Dialog clicks arrive on the UI thread, so runOnUiThread runs this at once.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					favouritesList.invalidate();
					adapter.notifyDataSetInvalidated();
					adapter.notifyDataSetChanged();
				}
			});
		}
		else{
			Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_delete_record_failed), Toast.LENGTH_SHORT).show();   
		}

		return result;

	}


	/**
	 * id is final so the positive-button listener can capture it.
	 */
	private void confirmDeleteRecord(final String id){

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getActivity().getResources().getString(R.string.delete_confirmation_title))
		.setMessage(getActivity().getResources().getString(R.string.delete_confirmation_message))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On success it repeats the same reload-and-notify steps as deleteAllFavourites,
				// limited to one row.
				boolean result=deleteRecord(id);
				if(result){
					Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_delete_record_successful) , Toast.LENGTH_SHORT).show();   
					reloadFavourites();
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							favouritesList.invalidate();
							adapter.notifyDataSetInvalidated();
							adapter.notifyDataSetChanged();
						}
					});
				}
				else{
					Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_delete_record_failed), Toast.LENGTH_SHORT).show();   
				}
			}
		})
		.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create();
		dialog=builder.show();


	}

	private boolean deleteRecord(String config_row_id){
		// Returns the store's success flag unchanged, which the confirm dialog turns into a
		// success or failure toast.
		return favouritesStore.deleteWorldNews(config_row_id);
	}

	/**
	 * Binds each favourites entry to a row of my_favourites_news_item, reading the fragment's
	 * favourites field at bind time rather than a copy, so reassigning that field and notifying
	 * changes what is shown.
	 */
	private class FavouritesAdapter extends BaseAdapter{
		private LayoutInflater inflater=null;
		MyFavouritesFragment fragment  = null;

		int position = 0;

		/**
		 * The fragment must already be attached, since the inflater comes from its activity's
		 * context.
		 */
		public FavouritesAdapter(MyFavouritesFragment fragment) {
			this.fragment = fragment;
			inflater =LayoutInflater.from(fragment.getActivity().getBaseContext());
			if(bitmapCache==null)
				bitmapCache=new ImageLoader();
		}

		@Override
		public int getCount() {
			// A null array yields zero rows instead of an exception.
			return favourites != null ? favourites.length() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Items and ids are not exposed; the click and context-menu handlers index favourites
			// themselves.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			JSONObject newsRecord  = null;
			try {
				newsRecord = favourites != null ? favourites.getJSONObject(position) : null;
			} catch (JSONException e) {
				newsRecord = null;
				e.printStackTrace();
			}

			// New rows get their child views and fonts set up once; recycled rows reuse them from
			// the ViewHolder tag.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.my_favourites_news_item, null);
				ViewHolder holder = new ViewHolder();
				holder.newsImageView = (ImageView)convertView.findViewById(R.id.icon);
				holder.name=(TextView)convertView.findViewById(R.id.name);
				holder.category=(TextView)convertView.findViewById(R.id.category);
				holder.newsSource=(TextView)convertView.findViewById(R.id.newsSource);
				holder.caption=(TextView)convertView.findViewById(R.id.caption);
				holder.rightArrowImageView = (ImageView)convertView.findViewById(R.id.rightArrow);

				// Fonts are loaded from assets only when a row is first inflated, not on each
				// bind.
				holder.name.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Unna-Regular.otf"));
				holder.category.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Junicode-BoldItalic.ttf"));
				holder.caption.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OldStandard-Italic.ttf"));

				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder)convertView.getTag();

			/**
			 * Decode the stored image through the ImageLoader, falling back to a default icon
			 */
			try {

				// isNull is true both when newsImage is missing and when it holds JSON null, and
				// either case gets the default icon.
				if(!newsRecord.isNull("newsImage")) {
					// The record stores the image as a raw byte array object, which get returns as
					// stored.
					byte[] image = (byte[]) newsRecord.get("newsImage");
					Bitmap bm = bitmapCache.decodeBytes(image);	
					if(bm!=null){
						holder.newsImageView.setImageBitmap(makeRoundedIcon(bm, getResources().getString(R.string.tab_my_favourite)));
					}
					else{
						// When decoding yields no bitmap, a resource picked by
						// getRandomFavoriteIconId is used instead, through the same rounding step.
						Bitmap bmImage = BitmapFactory.decodeResource(getResources(), getRandomFavoriteIconId());
						holder.newsImageView.setImageBitmap(makeRoundedIcon(bmImage, getResources().getString(R.string.tab_my_favourite)));
					}
				}
				else{
					Bitmap bm = BitmapFactory.decodeResource(getResources(), getRandomFavoriteIconId());
					holder.newsImageView.setImageBitmap(makeRoundedIcon(bm, getResources().getString(R.string.tab_my_favourite)));
				}

				holder.name.setSelected(true);
				holder.name.setText(newsRecord.getString("name"));

				holder.newsSource.setText(newsRecord.getString("newsSource"));
				if(newsRecord.has("caption")){
					holder.caption.setSelected(true);
					holder.caption.setText(newsRecord.getString("caption"));
				}
				else{
					holder.caption.setSelected(true);
					// Text is cleared when caption is absent so a recycled row does not keep the
					// previous record's caption.
					holder.caption.setText(null);
				}

				if(newsRecord.has("category")){
					holder.category.setSelected(true);
					holder.category.setText(newsRecord.getString("category"));
				}
				else{
					holder.category.setSelected(true);
					// Cleared for the same reason as the caption when the record has no category.
					holder.category.setText(null);
				}

				// The arrow image is set on every bind, so the pick from getRandomArrowIconId can
				// differ when a row is redrawn.
				holder.rightArrowImageView.setImageResource(getRandomArrowIconId());	
				
			} catch (JSONException e1) {
				// A missing field stops binding partway, leaving the row with whatever was already
				// set.
				e1.printStackTrace();
			}

			return convertView;
		}	
	}


	/**
	 * Holds one row's child views so getView skips findViewById on recycled rows.
	 */
	class ViewHolder{
		ImageView newsImageView;
		TextView name;
		TextView category;
		TextView newsSource;
		TextView caption; 
		ImageView rightArrowImageView;
	}


}
