/*
 * Drives a two-level picker on the world-news tab. Continent names come from a string-array
 * resource. Tapping a continent loads its country names from another string array and redraws the
 * same ListView with them. Both levels are stored as JSONArrays of {"title": name} objects, and
 * the field mode decides which one the inner ListAdapter reads, because the adapter consults the
 * outer fields on every call. onCreateView sets mode to continents, onResume draws whichever level
 * mode names, and onItemClick moves down a level or, at the country level, writes the country into
 * a static field of TabNationalNewsFragment and switches the TabHost.
 */
package com.melrenex.whatsnews;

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
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the OnItemClickListener of its own list; isReady, getStringArrayId, getDrawableId,
 * makeRoundedIcon and the ad helpers are inherited, not defined here.
 */
public class WorldNewsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * These ids must stay final with constant initializers because onOptionsItemSelected uses them
	 * as switch case labels; as small numbers they cannot clash with android.R.id.home, which the
	 * same switch handles.
	 */
	private final int menuAboutId = 0, menuExitId = 1, menuRateAppId = 2,
			menuClearCacheId = 3, menuNewPaperRequestId = 4, menuOtherAppsId = 5;
	/**
	 * mode starts at -1, which is neither value. onResume() treats it as continents, and the adapter
	 * reports zero rows for it.
	 */
	private final int MODE_CONTINENTS = 1, MODE_COUNTRIES = 2;
	/**
	 * Only createFooterView, showContinents and showCountries assign mode, and it reaches
	 * MODE_COUNTRIES only after a continent yielded at least one country.
	 */
	private int mode = -1;
	private LinearLayout rootLayout = null;
	private ListView countryList = null;
	/**
	 * Each array holds one {"title": name} object per resource string; every load replaces the
	 * array instead of appending.
	 */
	private JSONArray continentArray = null, countryArray = null;
	private ListAdapter adapter = null;
	/**
	 * Kept after drilling down so a resume in country mode can redraw the same page title.
	 */
	private String selectedContinent = null;
	private PostRequestTask loadTask = null;
	/**
	 * Non-null only until a show method attaches it, so it is added to the ListView once per
	 * footer created.
	 */
	private View footerView = null;

	/**
	 * Runs from onCreateView, so each new view starts at the continent level with any country
	 * override for the national-news tab cleared.
	 */
	private void createFooterView() {
		mode = MODE_CONTINENTS;
		TabNationalNewsFragment.countryOverride = null;

		footerView = new View(getActivity());
		// ListView children need AbsListView.LayoutParams; the 100 is raw pixels, not
		// density-scaled.
		footerView.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 100));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this the host never calls onCreateOptionsMenu or onOptionsItemSelected for this
		// fragment.
		setHasOptionsMenu(true);
		loadInterstitialAd();
		loadBannerAd();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		loadBannerAd();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.rootLayout = (LinearLayout) inflater.inflate(
				R.layout.tab_world_news_layout, container, false);

		((TextView) getActivity().findViewById(R.id.pageTitle)).setTextSize(18);
		((TextView) getActivity().findViewById(R.id.pageTitle)).setText(getResources().getString(R.string.tab_world_news));

		// Runs before onResume, so the first onResume sees MODE_CONTINENTS and the first show call
		// finds a footer to attach.
		createFooterView();
		loadContinents();
		return this.rootLayout;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first drops entries others added, so the menu holds only this fragment's items.
		menu.clear();

		menu.add(Menu.NONE, menuAboutId, Menu.NONE, getString(R.string.menu_about)).setIcon(R.drawable.ic_about);

		menu.add(Menu.NONE, menuNewPaperRequestId, Menu.NONE,
				getString(R.string.menu_new_paper_request)).setIcon(R.drawable.ic_new_request);

		// Rate-app and other-apps appear only when android_app_store equals "Google", ignoring
		// case; the other four entries are always added.
		if (getResources().getString(R.string.android_app_store).equalsIgnoreCase(
				"Google")) {
			menu.add(Menu.NONE, menuRateAppId, Menu.NONE,
					getString(R.string.menu_rate_app)).setIcon(R.drawable.ic_rate_app);

			menu.add(Menu.NONE, menuOtherAppsId, Menu.NONE,
					getString(R.string.menu_other_apps)).setIcon(R.drawable.ic_more_apps);
		}
		menu.add(Menu.NONE, menuClearCacheId, Menu.NONE, getString(R.string.menu_clear_cache)).setIcon(R.drawable.ic_clear_cache);

		menu.add(Menu.NONE, menuExitId, Menu.NONE, getString(R.string.menu_exit)).setIcon(R.drawable.ic_exit);
	}

	@Override
	public void onStart() {
		super.onStart();

		com.google.analytics.tracking.android.EasyTracker.getInstance(getActivity()).activityStart(getActivity());
	}

	@Override
	public void onStop() {

		// onPause, onDestroyView and onDestroy make the same cancel; a null task is skipped.
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
		}

		com.google.analytics.tracking.android.EasyTracker.getInstance(getActivity()).activityStop(getActivity());

		super.onStop();
	}

	/**
	 * An empty list_of_continentals resource leaves continentArray empty and shows the no-records
	 * toast.
	 */
	private void loadContinents() {
		String[] continentList;
		continentArray = new JSONArray();
		continentList = getResources().getStringArray(R.array.list_of_continentals);

		if ((continentList.length <= 0) || (continentArray == null)) {
			Toast.makeText(getActivity().getBaseContext(),
					getResources().getString(R.string.general_no_records),
					Toast.LENGTH_SHORT).show();
		} else {
			for (int a = 0; a < continentList.length; a++) {
				JSONObject jsonObj = new JSONObject();
				try {
					// A failed put is printed and that name is skipped.
					jsonObj.put("title", continentList[a]);
					continentArray.put(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * countryArray is reset before the lookup. True means the continent mapped to a non-zero array
	 * id and at least one country was stored; an unknown continent (id 0) or an empty array
	 * returns false with the array empty.
	 */
	private boolean loadCountries(String selectedContinent) {
		String[] countryList;
		boolean result = false;

		countryArray = new JSONArray();

		if (getStringArrayId(selectedContinent) != 0) {
		countryList = getResources().getStringArray(getStringArrayId(selectedContinent));
		

		if ((countryList.length <= 0) || (countryArray == null)) {
			result = false;
		} else {
			for (int a = 0; a < countryList.length; a++) {
				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj.put("title", countryList[a]);
					countryArray.put(jsonObj);
					// One stored entry is enough: a three-name array already returns true after
					// the first put.
					result = true;
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		}
		return result;
	}

	/**
	 * Reloads continents from resources and binds a new adapter; an empty resource leaves mode and
	 * the list untouched.
	 */
	private void showContinents() {

		// set adapter
		this.adapter = new ListAdapter(this);

		// load continental array
		loadContinents();

		if (this.continentArray.length() <= 0) {
			Toast.makeText(getActivity().getBaseContext(),
					getResources().getString(R.string.general_no_records),
					Toast.LENGTH_SHORT).show();
		} else {
			// set mode
			this.mode = MODE_CONTINENTS;

			// Activity.findViewById returns null until the fragment view is attached to the
			// window; then nothing is bound.
			this.countryList = (ListView) getActivity()
					.findViewById(R.id.worlds_continental_country_list);
			if (this.countryList != null) {
				// The footer goes in before setAdapter, the order older platform releases demand
				// for footers; nulling it prevents a second add.
				if (footerView != null) {
					this.countryList.addFooterView(footerView);
					footerView = null;
				}
				this.countryList.invalidateViews();
				this.countryList.setOnItemClickListener(this);
				this.countryList.setScrollingCacheEnabled(false);
				// A transparent cache colour hint lets the list background show while scrolling.
				this.countryList.setCacheColorHint(Color.TRANSPARENT);
				this.countryList.requestLayout();

				this.adapter.notifyDataSetInvalidated();
				this.adapter.notifyDataSetChanged();
				this.countryList.setAdapter(adapter);

				// onCreateContextMenu adds no items of its own to the menu registered here.
				registerForContextMenu(this.countryList);

			}
		}
	}

	/**
	 * Redraws countryArray as it stands without reloading, so a resume in country mode shows the
	 * last continent's countries.
	 */
	private void showCountries() {

		// Countries are shown only when the fragment registered under the world-news tab title
		// reports isReady() as true. Otherwise the user gets the cancel message.
		WorldNewsFragment worldNewsfragment = (WorldNewsFragment) getFragmentManager().findFragmentByTag(getResources().getString(R.string.tab_world_news));
		if (worldNewsfragment.isReady()) {
			// set adapter
			this.adapter = new ListAdapter(this);

			if (this.countryArray.length() <= 0) {
				Toast.makeText(getActivity().getBaseContext(),
						getResources().getString(R.string.general_no_records),
						Toast.LENGTH_SHORT).show();
			} else {
				// set mode
				this.mode = MODE_COUNTRIES;

				// A 21-character name drops the title to size 14; shorter names keep the current
				// size, which stays 14 if an earlier long name lowered it.
				if(this.selectedContinent.length() > 20)
					((TextView) getActivity().findViewById(R.id.pageTitle)).setTextSize(14);
				((TextView) getActivity().findViewById(R.id.pageTitle)).setText(selectedContinent + " " + getResources().getString(R.string.news));

				this.countryList = (ListView) getActivity().findViewById(
						R.id.worlds_continental_country_list);
				if (this.countryList != null) {
					if (footerView != null) {
						this.countryList.addFooterView(footerView);
						footerView = null;
					}
					this.countryList.invalidateViews();
					this.countryList.setOnItemClickListener(this);
					this.countryList.setScrollingCacheEnabled(false);
					this.countryList.setCacheColorHint(Color.TRANSPARENT);
					this.countryList.requestLayout();

					this.adapter.notifyDataSetInvalidated();
					this.adapter.notifyDataSetChanged();
					this.countryList.setAdapter(adapter);

					registerForContextMenu(this.countryList);

				}
			}
		} else {
			Toast.makeText(getActivity().getBaseContext(),
					getResources().getString(R.string.general_user_request_to_cancel),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Any mode but MODE_COUNTRIES, including the initial -1, reloads and draws continents.
		switch (this.mode) {
		case MODE_CONTINENTS:
			showContinents();
			break;
		case MODE_COUNTRIES:
			showCountries();
			break;
		default:
			showContinents();
			break;
		}

	}

	/**
	 * Stored as the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		public ImageView icon;
		public TextView title;
		public ImageView arrow;
	}

	/**
	 * As an inner class it reads mode and both arrays from the fragment at every call, so a mode
	 * change alters what it reports.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		WorldNewsFragment owner = null;
		int counter = 0;

		public ListAdapter(WorldNewsFragment parent) {
			this.owner = parent;
			this.inflater = LayoutInflater.from(parent.getActivity().getBaseContext());
		}

		/**
		 * A null array or any other mode yields zero rows; the ListView adds the footer after
		 * these, one position past the last entry.
		 */
		public int getCount() {
			int result = 0;

			switch (mode) {
			case MODE_CONTINENTS:
				result = continentArray != null ? continentArray.length() : 0;
				break;
			case MODE_COUNTRIES:
				result = countryArray != null ? countryArray.length() : 0;
				break;
			default:
				break;
			}
			return result;
		}

		/**
		 * Rows carry no item object or id; onItemClick indexes the arrays by position instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			JSONObject jsonObj = null;
			try {
				switch (mode) {
				case MODE_CONTINENTS:
					jsonObj = continentArray != null ? continentArray
							.getJSONObject(position) : null;
					break;
				case MODE_COUNTRIES:
					jsonObj = countryArray != null ? countryArray
							.getJSONObject(position) : null;
					break;
				default:
					jsonObj = null;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Only freshly inflated rows build a ViewHolder and load the typeface from assets.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.worlds_country_item,
						null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.icon);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.title);
				viewHolder.arrow = (ImageView) convertView
						.findViewById(R.id.rightArrow);
				// A marquee-ellipsized TextView scrolls only while selected, so selection is set
				// here and again on each bind.
				viewHolder.title.setSelected(true);

				viewHolder.title.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Unna-Regular.otf"));

				convertView.setTag(viewHolder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();

			try {
				switch (mode) {
				case MODE_CONTINENTS:
					String continentTitle = jsonObj
							.getString("title");

					// Icons come from the inherited random helpers, so a rebound continent row may
					// show a different icon.
					Bitmap continentIcon = BitmapFactory.decodeResource(
							getResources(), getRandomPaperIconId());
					holder.icon.setImageBitmap(makeRoundedIcon(continentIcon,
							getResources().getString(R.string.tab_world_news)));
					holder.title.setText(continentTitle);
					holder.title.setSelected(true);
					holder.arrow
							.setImageResource(getRandomArrowIconId());
					break;
				case MODE_COUNTRIES:
					String countryTitle = jsonObj
							.getString("title");
					// "New Zealand" is looked up as "NewZealand"; an id of 0 falls back to the
					// ic_default_icon drawable.
					int myDrawableId = getDrawableId(countryTitle.replaceAll(
							" ", ""));
					if (myDrawableId != 0) {
						Bitmap countryIcon = BitmapFactory.decodeResource(getResources(), myDrawableId);
						
						holder.icon.setImageBitmap(makeRoundedIcon(countryIcon,
								getResources().getString(R.string.tab_world_news)));
					} else {
						Bitmap countryIcon = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("ic_default_icon", "drawable", getActivity().getPackageName()));
						
						holder.icon.setImageBitmap(makeRoundedIcon(countryIcon,
								getResources().getString(R.string.tab_world_news)));
					}
					holder.title.setText(countryTitle);
					holder.title.setSelected(true);
					holder.arrow
							.setImageResource(getRandomArrowIconId());
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * A tap on the footer has position equal to the array length, so getJSONObject throws a
	 * JSONException that the catch below prints and ignores.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			switch (mode) {
			case MODE_CONTINENTS:

				JSONObject continentObj = continentArray.getJSONObject(position);
				this.selectedContinent = continentObj
						.getString("title");
				if (loadCountries(this.selectedContinent)) {
					BuildFlags.drilledDown = true;
					showCountries();
				} else {
					Toast.makeText(
							getActivity().getBaseContext(),
							getResources().getString(R.string.general_no_records),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case MODE_COUNTRIES:
				JSONObject countryObj = countryArray.getJSONObject(position);
				// The override and the switch to tab index 2 happen only with a connection; the
				// tab is chosen by position, so reordering the host's tabs changes the
				// destination.
				if (isNetworkConnected()) {
					TabNationalNewsFragment.countryOverride = countryObj
							.getString("title");
					((TabHost) getActivity().findViewById(
							android.R.id.tabhost)).setCurrentTab(2);
				} else {
					Toast.makeText(
							getActivity().getBaseContext(),
							getResources().getString(R.string.internet_not_available),
							Toast.LENGTH_SHORT).show();
				}

				break;
			default:
				Toast.makeText(getActivity().getBaseContext(),
						getResources().getString(R.string.general_no_records),
						Toast.LENGTH_SHORT).show();
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPause() {
		if (loadTask != null) {
			if (this.loadTask != null) {
				this.loadTask.cancel(true);
			}
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (loadTask != null) {
			if (this.loadTask != null) {
				this.loadTask.cancel(true);
			}
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		if (loadTask != null) {
			this.loadTask.cancel(true);
		}
		super.onDestroyView();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Returning true marks every context item as handled, so none reach other fragments or the
	 * activity.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for this fragment's ids and home; unknown ids take the superclass answer.
		boolean result = true;

		switch (item.getItemId()) {
		case menuExitId:
			showInterstitialAd(true);
			break;
		case menuAboutId:
			showAboutDialog();
			break;
		case menuClearCacheId:
			clearAppCache();
			break;
		case menuRateAppId:
			showRateApp();
			break;
		case menuNewPaperRequestId:
			sendFeedbackEmail();
			break;
		case menuOtherAppsId:
			openMoreApps();
			break;
		case android.R.id.home:
			showInterstitialAd(true);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Without a connection only the no-internet toast is shown.
	 */
	private void openMoreApps() {
		if (isNetworkConnected()) {
			Intent intentListMoreApps = new Intent(getActivity().getBaseContext(), CListMoreApps.class);
			this.startActivity(intentListMoreApps);
		} else {
			Toast.makeText(getActivity().getBaseContext(),
					getResources().getString(R.string.internet_not_available),
					Toast.LENGTH_SHORT).show();
		}
	}
}
