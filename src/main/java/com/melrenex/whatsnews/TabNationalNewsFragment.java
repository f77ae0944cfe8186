/*
 * Shows a two-level list of newspapers for one country: first one row per state, then the papers
 * of the chosen state, and a tap on a paper opens it in LoadWebPage. The country comes from the
 * static override, else the device locale's display country if it is plain ASCII, else a saved
 * preference, else a selection dialog. loadPapers reads the country's papers from NewsDatabase and
 * posts a request through PostRequestTask when the cached copy is absent, empty or stale. The
 * answer arrives in onResult as hex text wrapping Base64 JSON, which is saved and then shown.
 * currentMode is shared by the click handler, the context menu and the inner adapter, and picks
 * which array the list shows.
 */
package com.melrenex.whatsnews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * 
 *	A fragment representing a list of News Papers.
 *
 */
public class TabNationalNewsFragment extends BaseFragment implements AdapterView.OnItemClickListener, StringListener {
	/**
	 * When not null, onCreateView uses this as the country instead of detecting one; being static,
	 * it applies to every instance of the fragment.
	 */
	public static String countryOverride = null;
	/**
	 * Ids for the options menu items, passed to Menu.add in onCreateOptionsMenu and matched again
	 * in onOptionsItemSelected.
	 */
	private final int menuAboutId						= 0;
	private final int menuExitId						= 1;
	private final int menuRateAppId						= 2;
	private final int menuClearCacheId					= 3;
	private final int menuRequestPaperId				= 4;
	private final int menuOtherAppsId					= 5;	
	private LinearLayout newsLayout 					= null;
	private ListView newsPaperList						= null;
	private NewsAdapter adapter						 	= null;
	/**
	 * Country-level rows, one object per state with "state", "country" and a "stateNewsObject"
	 * string holding that state's papers as a JSON array; null means the list must be loaded
	 * again.
	 */
	private JSONArray papersArray						= null;
	/**
	 * Papers of the state last tapped, parsed from that row's stateNewsObject in onItemClick.
	 */
	private JSONArray stateNewsArray					= null;
	private JSONObject selectedPaper					= null;
	private String selectedState						= null;
	private String country 								= null;	
	/**
	 * List position under the open context menu, kept here because onContextItemSelected only
	 * receives the MenuItem.
	 */
	private int selectedPosition						= 0;	
	private NewsDatabase database						= null;
	private ImageLoader bitmapCache						= null;
	/**
	 * Country as it was at the last onPause; onStart compares against it to force a reload when
	 * the country changed.
	 */
	private String lastCountry							= null;
	private final int modeCountries						= 1;
	private final int modeStates						= 2;
	/**
	 * -1 until initViews runs, which sends onResume to its default branch.
	 */
	private int currentMode								= -1;
	/**
	 * Most recent network request; each teardown callback cancels it.
	 */
	private PostRequestTask fetchTask						= null;
	private Spinner countrySpinner						= null;
	private String[] countryNames						= null;
	private AlertDialog countryDialog					= null;	
	/**
	 * Assigned only in onCreateView when no country came from the locale; the country dialog's OK
	 * button writes through it.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Blank row added once under the list; set to null after adding so a later showPapers or
	 * showStates does not add a second one.
	 */
	private View footerView 							= null;
    
	/**
	 * Runs on every onCreateView, so a recreated view always starts at the country level with a
	 * fresh database helper and footer.
	 */
	private void initViews(){
		currentMode = modeCountries;
		database  = new NewsDatabase(getActivity().getApplicationContext());
		footerView = new View(getActivity());
		// AbsListView layout params take pixels, so the footer is 100 pixels tall whatever the
		// screen density.
		footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 100));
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
	public View onCreateView( LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState){
		// With no container there is nothing to attach to, so no view is built.
		if (viewGroup==null)
			return null;
			
		newsLayout = (LinearLayout)inflater.inflate(R.layout.tab_national_news_layout, viewGroup, false);
		initViews();
		
		if (countryOverride==null){
			country=getActivity().getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry();
			if (country!=null){
				// getBytes uses the platform charset; a name with an accented letter yields bytes
				// above 0x7F, the strict decoder throws, and country is cleared so the saved
				// choice or the dialog is used instead.
				CharsetDecoder asciiDecoder = Charset.forName("US-ASCII").newDecoder();
				try{
	            	asciiDecoder.decode(ByteBuffer.wrap( country.getBytes() ));			
				}catch(CharacterCodingException e){
					country=null;
				}		
			}
			if (country==null || country.length()==0){
				prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
				country=prefs.getString("UserSelectedCountry", null);
				// The dialog returns at once; the title and the papers are loaded later from its
				// OK button.
				if (country==null)	
					showCountryDialog();
			}
		}else{
			country=countryOverride;				
		}
		
		// updateTitle reads country.length(), so it only runs once a country is known.
		if(country != null)
			updateTitle();
		
		return newsLayout;
	}
	
	/**
	 * Names longer than 15 characters get a 14-point title, others 18; "United Kingdom" has 14
	 * characters and keeps 18.
	 */
	void updateTitle(){
		if (country.length()>15)
			((TextView)getActivity().findViewById(R.id.pageTitle)).setTextSize(14);
		else
			((TextView)getActivity().findViewById(R.id.pageTitle)).setTextSize(18);
		
		((TextView)getActivity().findViewById(R.id.pageTitle)).setText(country+ " " +getResources().getString(R.string.tab_national_news));
	}
	
	private void showCountryDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.select_your_country));
		builder.setIcon(R.drawable.ic_launcher);

		// The chosen entry's text becomes country, so the entries must match the names the server
		// and database use.
		final String[] items = getResources().getStringArray(R.array.list_of_countries);
		// -1 leaves no item pre-checked, so pressing OK without tapping one keeps country null.
		builder.setSingleChoiceItems(items, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						country = items[item];
						Toast.makeText(getActivity(),"You have selected "+items[item], Toast.LENGTH_SHORT).show();
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which) {
						// The dialog is closed first, both before it is reopened and before the
						// choice is saved.
						countryDialog.cancel();
						// OK without a choice asks again
						if (country==null){
							showCountryDialog();
							return;
						}
						// commit writes synchronously, so the choice is stored before the papers
						// start loading.
						prefsEditor= prefs.edit();
						prefsEditor.putString("UserSelectedCountry", country);
						prefsEditor.commit();
						
						updateTitle();
						loadPapers();
					}
				}).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
					// Cancel drops the country and restarts the main activity on tab "1",
					// finishing the current one, since this tab cannot work without a country.
					public void onClick( DialogInterface dialog, int which) {
						country=null;
						countryDialog.cancel();
						Intent intent = new Intent(getActivity(), CMainActivity.class);
						intent.putExtra("TAB_TO_SELECT", "1");
						startActivity(intent);
						getActivity().finish();
					}
				});
		countryDialog = builder.create();		
    	countryDialog.show();
		return;		
	}	
	
	/**
	 * Returns true when it started work because papersArray was null, and false when papers were
	 * already loaded.
	 */
	private boolean loadPapers(){
		boolean processing=false;
		if (papersArray==null){
			papersArray = new JSONArray();
			showProgressDialog();
			papersArray = database.getCountryNewspapers(country);
			if (papersArray!=null){
				String updateStamp=database.getCountryDataUpdate(country);
				if (updateStamp!=null){
					Long stamp=Long.parseLong(updateStamp);
					// Cached papers are dropped once today's stamp exceeds the stored one by more
					// than 15: stored 100 with today 116 reloads, today 115 keeps the cache.
					if (Integer.parseInt(database.getTodayStamp())>stamp+15)
						papersArray = null;
				}
			}
			if (papersArray==null || papersArray.length()==0){
				// null until the answer arrives, so a cancelled fetch is started again on resume
				papersArray = null;
				try{
					JSONObject obj = new JSONObject();
					obj.put("REQUEST_TYPE", "NEWS_PAPERS");
					obj.put("REQUIRED_ITEM", country);
					obj.put("SERVER_URL", "http://www.newsfeed.example/wn/wn_new.php");
					// Offline, the spinner is dismissed and papersArray stays null, so the next
					// onResume tries again.
					if(isNetworkConnected())
						startFetch(obj.toString());
					else{
						dismissProgressDialog();
						Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.internet_not_available), Toast.LENGTH_SHORT).show();
					}						
				}catch (JSONException e) {
					e.printStackTrace();
				}				
			}else
				dismissProgressDialog();			
			processing=true;
		}
		return processing;
	}	
	
 	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clears items added by the host activity or other fragments so only this fragment's menu
		// appears.
		menu.clear();
		
		menu.add(Menu.NONE, menuAboutId, Menu.NONE, getString(R.string.menu_about)).setIcon(R.drawable.ic_about);
		menu.add(Menu.NONE, menuRequestPaperId, Menu.NONE, getString(R.string.menu_new_paper_request)).setIcon(R.drawable.ic_new_request);
		String appStore = getResources().getString(R.string.android_app_store);
		// Rating and other-apps entries appear only when the app store resource equals "Google",
		// ignoring case.
		if (appStore.equalsIgnoreCase("Google")){
			menu.add(Menu.NONE, menuRateAppId, Menu.NONE, getString(R.string.menu_rate_app)).setIcon(R.drawable.ic_rate_app);
			menu.add(Menu.NONE, menuOtherAppsId, Menu.NONE, getString(R.string.menu_other_apps)).setIcon(R.drawable.ic_more_apps);
		}
		menu.add(Menu.NONE, menuClearCacheId, Menu.NONE, getString(R.string.menu_clear_cache)).setIcon(R.drawable.ic_clear_cache);
		menu.add(Menu.NONE, menuExitId, Menu.NONE, getString(R.string.menu_exit)).setIcon(R.drawable.ic_exit);			
	}
 	
	@Override
	public void onStart() {
		super.onStart();
		// equalsIgnoreCase(null) is false, so on the first start (lastCountry still null) and
		// after any country change papersArray is cleared and onResume reloads.
		if (country!=null && !country.equalsIgnoreCase(lastCountry))	
			papersArray = null;
		// Start the Analytic Tracker
		EasyTracker.getInstance(getActivity()).activityStart(getActivity());
	}
	
	/**
	 * The fragment is passed as the StringListener, so the response arrives in onResult.
	 */
	private void startFetch(String jsonString){
		fetchTask = new PostRequestTask(getActivity().getBaseContext(), this);
		fetchTask.execute(new String[]{jsonString});
	}
	
	/**
	 * Each pair of hex digits becomes one byte, then the bytes are read in the platform charset;
	 * "4142" gives bytes 0x41 and 0x42, which is "AB".
	 */
	private String hexToString(String hex){
		byte [] bytes = new byte[hex.length() / 2];
		int i=0,j=0;
		while (i<hex.length()){
			bytes[j]=Byte.parseByte(hex.substring(i,i+2),16);
			i+=2;
			j+=1;
		}
		return new String(bytes);
	}
	
	/**
	 * Decodes Base64 and reads the bytes as UTF-8; returns null only if UTF-8 is unsupported.
	 */
	private String base64ToString(String encodedText){
		String result=null;
		byte [] bytes = Base64.decode(encodedText,Base64.DEFAULT);
		try {
			result = new String(bytes,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();			
		} 
		return result;		
	}
	
	@Override
	public void onResult(String result){
		String encoded;
		// an answer that is not hex digits counts as no records, like no answer
		if (result!=null && result.trim().matches("([0-9a-fA-F]{2})*")){
			encoded = base64ToString(hexToString(result.trim()));
			// Decoded text with no "{" holds no JSON records, so the user gets an alert whose OK
			// returns to the main activity.
			if (encoded.contains("{")) {					
				try{						
					papersArray = new JSONArray(encoded);
					// The data is stored under the "country" of the first record, not under the
					// requested country name.
					if (papersArray!=null && papersArray.toString().contains("{") && papersArray.length()>0){
						String countryName = papersArray.getJSONObject(0).getString("country");
						database.saveCountryNewspapers(countryName, papersArray);
						showPapers();
					}
				}catch (JSONException e) {
					e.printStackTrace();	
					Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_no_records), Toast.LENGTH_SHORT).show();
				}
			}else{
				dismissProgressDialog();
				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.general_alert_message)
					.setIcon(R.drawable.ic_launcher)
					.setMessage(getResources().getString(R.string.general_request_for_news_papers))
					.setPositiveButton(R.string.ok,okClickListener)
					.show();
			}
		}else{
			Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_no_records), Toast.LENGTH_SHORT).show();		
		}
		// Runs after every branch, so the spinner closes whatever the answer was.
		dismissProgressDialog();	
	}
    /**
     * OK restarts the main activity on tab "1" and finishes this one; the negative case does
     * nothing.
     */
    DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener(){
    	@Override
    	public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				Intent intent = new Intent(getActivity(), CMainActivity.class);
				intent.putExtra("TAB_TO_SELECT", "1");
				startActivity(intent);
				getActivity().finish();
			break;
			case DialogInterface.BUTTON_NEGATIVE:
			break;				
			}   		
    	}
    };
	
	/**
	 * Builds only when the fragment registered under this tab's title tag reports isReady;
	 * otherwise the user is told the request was cancelled.
	 */
	private void showPapers(){
		TabNationalNewsFragment fragment_page;
		fragment_page = (TabNationalNewsFragment)getFragmentManager().findFragmentByTag(getResources().getString(R.string.tab_national_news));				
		if (fragment_page.isReady()){
			adapter=new NewsAdapter(this);
			if (papersArray!=null){
				if (papersArray.length()>0){
					// The adapter reads currentMode, so setting it to countries makes getCount
					// return the number of states.
					currentMode = modeCountries;
					newsPaperList = (ListView)getActivity().findViewById(R.id.news_paper_list);
					if (newsPaperList!=null){
						if (footerView!=null){
							newsPaperList.addFooterView(footerView);
							footerView=null;
						}
						newsPaperList.invalidateViews();// This is supposed to reset the list.
				        newsPaperList.setOnItemClickListener(this);
				        newsPaperList.setScrollingCacheEnabled(false);
				        newsPaperList.setCacheColorHint(Color.TRANSPARENT);
				        newsPaperList.requestLayout();
				        adapter.notifyDataSetInvalidated();
				        adapter.notifyDataSetChanged();
						newsPaperList.setAdapter(adapter);
				        registerForContextMenu(newsPaperList);
					}
				}else
					Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_no_records), Toast.LENGTH_SHORT).show();							
			}
		}else
			Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_user_request_to_cancel), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Same steps as showPapers, but it switches to state mode and retitles the page with the
	 * selected state.
	 */
	private void showStates(){
		TabNationalNewsFragment fragment_page;
		fragment_page = (TabNationalNewsFragment)getFragmentManager().findFragmentByTag(getResources().getString(R.string.tab_national_news));				
		if (fragment_page.isReady()){
			adapter=new NewsAdapter(this);
			if (stateNewsArray!=null){
				if (stateNewsArray.length()>0){
					currentMode = modeStates;
					((TextView)getActivity().findViewById(R.id.pageTitle)).setText(selectedState + " "+ getResources().getString(R.string.news));
					newsPaperList = (ListView)getActivity().findViewById(R.id.news_paper_list);
					if (newsPaperList!=null){
						if (footerView!=null){
							newsPaperList.addFooterView(footerView);
							footerView=null;
						}
						newsPaperList.invalidateViews();// This is supposed to reset the list.
				        newsPaperList.setOnItemClickListener(this);
				        newsPaperList.setScrollingCacheEnabled(false);
				        newsPaperList.setCacheColorHint(Color.TRANSPARENT);
				        newsPaperList.requestLayout();
				        adapter.notifyDataSetInvalidated();
				        adapter.notifyDataSetChanged();
						newsPaperList.setAdapter(adapter);
				        registerForContextMenu(newsPaperList);				        
					}
				}else
					Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_no_records), Toast.LENGTH_SHORT).show();							
			}
		}else
			Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_user_request_to_cancel), Toast.LENGTH_SHORT).show();		
	}
	
	/**
	 * In country mode, if loadPapers started a fetch, papersArray is null and showPapers draws
	 * nothing; onResult calls showPapers again when the data arrives. In state mode the open state
	 * list is redrawn.
	 */
	@Override
	public void onResume() {
		super.onResume();				
		switch(currentMode){
			case modeCountries:
				if (country!=null){
					loadPapers();					
					showPapers();
				}				
			break;
			case modeStates:	
				showStates();
				break;	
			default:
				loadPapers();
				showPapers();
				break;					
		}

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			switch (currentMode){
				case modeCountries:	
					// A position equal to the array length is the footer row, which gets the
					// no-records toast.
					if (position<papersArray.length()){
						// stateNewsObject is a string, so each tap parses the state's papers
						// afresh.
						stateNewsArray = new JSONArray(papersArray.getJSONObject(position).getString("stateNewsObject"));
						if (stateNewsArray.length()>0){
							selectedState = papersArray.getJSONObject(position).getString("state");
							// Marks in the shared BuildFlags that the list has drilled down to a
							// state.
							BuildFlags.drilledDown = true;
							showStates();
						}else
							Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_no_records), Toast.LENGTH_SHORT).show();							
					}else
						Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_no_records), Toast.LENGTH_SHORT).show();							
				break;
				case modeStates:
					// A footer tap here asks for an index past the end; getJSONObject throws
					// JSONException, which is caught below.
					selectedPaper = stateNewsArray.getJSONObject(position);
					if (selectedPaper.length()>0){
						if(isNetworkConnected()){					
							Intent intent = new Intent(getActivity().getBaseContext(), LoadWebPage.class);				
							// LoadWebPage receives the paper's link and name, the country, and
							// this fragment's name as the page to return to.
							intent.putExtra("URL_TO_FETCH", selectedPaper.getString("paper_link"));
							intent.putExtra("PAPER_NAME", selectedPaper.getString("paper_name"));
							intent.putExtra("SELECTED_COUNTRY", country);
							intent.putExtra("NAVIGATION_PAGE", "TabNationalNewsFragment");
							startActivity(intent);
						}else
							Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.internet_not_available), Toast.LENGTH_SHORT).show();		
					}else
						Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_no_records), Toast.LENGTH_SHORT).show();							
				break;
				default:
					Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_no_records), Toast.LENGTH_SHORT).show();							
				break;				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	@Override
	public void onPause() {
		if (fetchTask != null)
			fetchTask.cancel(true);
	
		dismissProgressDialog();
		// Remembered so onStart can tell whether the country changed while the fragment was away.
		lastCountry = country;
		super.onPause();
	}
	
	@Override
	public void onStop() {
		if (fetchTask != null)
			fetchTask.cancel(true);		
		super.onStop();
		// Stop the analytic tracking
		EasyTracker.getInstance(getActivity()).activityStop(getActivity());		
	}
	
	@Override
	public void onDestroy() {
		if (fetchTask != null)
			fetchTask.cancel(true);

		super.onDestroy();
		dismissProgressDialog();
	}
	
	@Override
	public void onDestroyView() {
		if (fetchTask != null)
			fetchTask.cancel(true);

		super.onDestroyView();
	}
	
	/**
	 * Only papers can be saved, so the favourite entry appears only in state mode; the row
	 * position is stored for onContextItemSelected.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (currentMode==modeStates){		
			selectedPosition=((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.menu_add_to_my_favourite);
		}			
	}	
	
	  @Override
	  public boolean onContextItemSelected(MenuItem item) {
		String selection=item.getTitle().toString();
		// The entry is recognised by its title text, because its item id is the list view's id.
		if (selection.equalsIgnoreCase(getResources().getString(R.string.menu_add_to_my_favourite))){
			long index=-1;
			Bundle data = new Bundle();
			data.putString("config_row_id", null);
			try {
				selectedPaper = stateNewsArray.getJSONObject(selectedPosition);
				data.putString("uid", selectedPaper.getString("uid"));
				data.putString("name", selectedPaper.getString("paper_name"));
				data.putString("link", selectedPaper.getString("paper_link"));
				// An empty caption falls back to the selected state's name.
				if (selectedPaper.getString("paper_caption").length()>0)
					data.putString("caption", selectedPaper.getString("paper_caption"));
				else
					data.putString("caption", selectedState);
				data.putString("category", country);
				data.putString("newsSource", getResources().getString(R.string.web_news));
				
				// saveWorldNews returns the new row index, with -1 meaning failure and skipping
				// the image copy.
				index=database.saveWorldNews(data);
				
				String uid=selectedPaper.getString("uid");
				if (index!=-1){
					// Copies the icon already cached under the paper's uid into the saved
					// favourite; bitmapCache was created by the adapter that showed the list.
					Bitmap bitmap = bitmapCache.getCachedBitmap(uid);
					byte[] bytes=ImageLoader.toBytes(bitmap);
					database.updateWorldNewsImage(Long.toString(index), uid, bytes);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (index!=-1)
				Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_save_favourites_successful), Toast.LENGTH_SHORT).show();							
			else
				Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_save_unsuccessful), Toast.LENGTH_SHORT).show();							
		}
	    return true;		
	  }
	  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item handled here counts as consumed; unknown ids go to the superclass.
		boolean didAnything = true;
		switch (item.getItemId()) {
			// Home and Exit both end in showInterstitialAd(true).
			case android.R.id.home:				
	    		showInterstitialAd(true);
				break;
			case menuAboutId:
				showAboutDialog();
				break;
			case menuClearCacheId:
				clearAppCache();
				break;
			case menuExitId:
				showInterstitialAd(true);
				break;			
			case menuRateAppId:
				showRateApp();
				break;
			case menuRequestPaperId:
				sendFeedbackEmail();
				break;				
			case menuOtherAppsId:
				openMoreApps();
				break;		
			default:
				didAnything = super.onOptionsItemSelected(item);
				break;
		}
		return didAnything;
	}
	
    
    private void openMoreApps(){
    	if(isNetworkConnected())
			startActivity(new Intent(getActivity().getBaseContext(), CListMoreApps.class));
		else
			Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.internet_not_available), Toast.LENGTH_SHORT).show();		
    }
	
	/**
	 * Reads the fragment's arrays according to currentMode, so one adapter class serves both
	 * levels; a single ImageLoader is shared across adapters and pointed at the newest one.
	 */
	private class NewsAdapter extends BaseAdapter{
		private LayoutInflater inflater=null;
		TabNationalNewsFragment parent = null;
		int pendingIndex=0;
		
		public NewsAdapter(TabNationalNewsFragment fragment){
			parent = fragment;
			inflater=LayoutInflater.from(fragment.getActivity().getBaseContext());
			if (bitmapCache==null)
				bitmapCache = new ImageLoader();
			bitmapCache.setAdapter(this);
		}
		
		@Override
		public int getCount() {
			int result=0;
			switch (currentMode){
				case modeCountries:
					if (papersArray!=null)
						result=papersArray.length();
				break;
				case modeStates:
					if (stateNewsArray!=null)
						result = stateNewsArray.length(); 
				break;	
				default:
					break;				
			}
			return result;
		}

		@Override
		public Object getItem(int indexPosition) {
			return null;
		}

		@Override
		public long getItemId(int indexPosition) {
			return 0;
		}
		
		@Override
		public View getView(int indexPosition, View convertView, ViewGroup viewGroup) {
			ViewHolder holder = null;
			JSONObject selectedObject = null;
			
			try {
				switch (currentMode){
					case modeCountries:
						if (papersArray!=null)
							selectedObject = papersArray.getJSONObject(indexPosition);
					break;
					case modeStates:
						if (stateNewsArray!=null)
							selectedObject = stateNewsArray.getJSONObject(indexPosition);
					break;
					default:
					break;					
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}			
			
			
			// A row is inflated and its typefaces loaded only when no recycled view is offered;
			// recycled rows reuse the ViewHolder stored in the tag.
			if(convertView == null){
				convertView= inflater.inflate(R.layout.national_news_paper_item, null);
				holder = new ViewHolder();
				holder.icon=(ImageView)convertView.findViewById(R.id.icon);
				holder.title=(TextView)convertView.findViewById(R.id.title);
				holder.caption=(TextView)convertView.findViewById(R.id.caption);
				holder.rightArrow=(ImageView)convertView.findViewById(R.id.rightArrow);
				holder.title.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/Unna-Regular.otf"));															
				holder.caption.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/OldStandard-Italic.ttf"));															
				convertView.setTag(holder);
			}
			holder =(ViewHolder)convertView.getTag();
			
			try {
				Bitmap image=null;
				// Image lookup order is the cache by uid, then raw "newsImage" bytes in the
				// record, then a network load when connected; image can still end up null. Records
				// with no "papar_image" key, or an empty one, use the country's flag drawable, for
				// example "United States" becomes "unitedstates".
				if(selectedObject.has("papar_image")){
					if (selectedObject.getString("papar_image").length()>0){
						String config_row_id="";
						if (selectedObject.has("config_row_id"))
							config_row_id=selectedObject.getString("config_row_id");
						String uid = selectedObject.getString("uid");
						String url="http://www.newsfeed.example/wn/" + selectedObject.getString("papar_image");
						image = bitmapCache.getCachedBitmap(uid);
						if (image==null){
							if(!selectedObject.isNull("newsImage")){
								// The record must hold a byte array under "newsImage" for this
								// cast to succeed.
								byte[] bytes=(byte[]) selectedObject.get("newsImage");
								image = bitmapCache.decodeBytes(bytes);								
							}else{
								if(isNetworkConnected())
									image = bitmapCache.load(config_row_id, uid, url);
							}
						}							
						holder.icon.setImageBitmap(image);
					}else					
						holder.icon.setImageResource(getDrawableId(country.replaceAll(" ", "").toLowerCase()));
				}else
					holder.icon.setImageResource(getDrawableId(country.replaceAll(" ", "").toLowerCase()));				
				
				switch (currentMode){
					case modeCountries:
						String stateName=selectedObject.getString("state").trim();
						// Names over 30 characters shrink the title to 12 points.
						if (stateName!=null && stateName.length()>30)
							holder.title.setTextSize(12);
						holder.title.setText(stateName);
						// Selecting the TextView is what lets a single-line marquee text scroll.
						holder.title.setSelected(true);				
						if (selectedObject.has("country")){
							holder.caption.setSelected(true);
							holder.caption.setText(selectedObject.getString("country"));
						}
						holder.rightArrow.setImageResource(getRandomArrowIconId());
					break;
					case modeStates:
						String paperName=selectedObject.getString("paper_name").trim();
						if (paperName!=null && paperName.length()>30)
							holder.title.setTextSize(12);
						holder.title.setText(paperName);
						holder.title.setSelected(true);
						holder.caption.setSelected(true);
						if (selectedObject.has("paper_caption"))
							holder.caption.setText(selectedObject.getString("paper_caption"));
						else
							holder.caption.setText(selectedState);
						holder.rightArrow.setImageResource(getRandomArrowIconId());						
					break;
				default:
					Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.general_no_records), Toast.LENGTH_SHORT).show();
					break;
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}		
	}
    
	
	/**
	 * Holds a row's child views in its tag so getView avoids repeated findViewById calls.
	 */
	class ViewHolder{
		ImageView icon;
		TextView title;
		TextView caption;
		ImageView rightArrow;
	}
	
}
