/*
 * Lists other apps by the same developer. requestAppsIfEmpty builds a JSON request and hands it to
 * a PostRequestTask, which reports back through onResult as this activity's StringListener.
 * onResult parses the reply into appsArray and calls showAppList, which gives the ListView an
 * AppsAdapter that binds rows straight from appsArray and gets icons from the shared ImageLoader.
 * The single fetchTask field is cancelled on pause, stop, destroy, the progress dialog's stop
 * button and exit. onResume starts the request again if the task was cancelled. Tapping a row
 * opens its store link.
 */
package com.melrenex.whatsnews;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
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

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a StringListener this activity receives the fetch reply in onResult; as the list's click
 * listener it handles row taps in onItemClick.
 */
public class CListMoreApps extends AdActivity implements AdapterView.OnItemClickListener, StringListener {
	/**
	 * Starts at 0, so the first arrow picked is never ic_right_arrow_0.
	 */
	protected int lastArrowIndex;
	private final int menuAboutId = 0, menuExitId = 1, menuRateId = 2, menuNewRequestId = 4, menuSpareId = 5;
	protected AlertDialog.Builder exitDialogBuilder = null;
	protected AlertDialog exitDialog = null;	
	protected ListView appsList = null;
	protected JSONArray appsArray = null;
	private ImageLoader imageCache = null;
	private ProgressDialog progressDialog = null;
	/**
	 * SRC_IN keeps source pixels only where the destination already has pixels, which clips the
	 * icon to the rounded rectangle drawn first.
	 */
	static final PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	/**
	 * A blank row 100 px high at the end of the list; cleared after it is attached so it is added
	 * only once.
	 */
	private View footerView = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before any content is set, so this comes ahead of
    	// super.onCreate and setContentView.
    	getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.more_apps_layout);
        placeholder();
        	    
        requestAppsIfEmpty();
        maybeShowAds();
        
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // Until onResult assigns a parsed array, getCount reads this empty array and the list has
        // no rows.
        appsArray = new JSONArray();
        footerView = new View(this);
        footerView.setLayoutParams (new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 100)); 
    }
    @Override
    public void onConfigurationChanged(Configuration conf) {
    	super.onConfigurationChanged(conf);
        maybeShowAds();
    }
    /**
     * Returns true when the array was null or empty, whether or not a request could be sent; an
     * array that already has data is left alone.
     */
    private boolean requestAppsIfEmpty() {
    	boolean result = false;
    	if ((appsArray == null) || (appsArray.length() == 0)) {
    		result = true;
    		appsArray = new JSONArray();
    		try {
    			JSONObject jsObj = new JSONObject();
    			// The server address travels inside the JSON payload, and this string is the
    			// task's only parameter.
    			jsObj.put("REQUEST_TYPE", "DEVELOPER_APPS");
    			jsObj.put("REQUIRED_ITEM", "N/A");
    			jsObj.put("SERVER_URL", "http://www.devsite.example/developerapps/devapps.php");
    			// When offline no task is created, fetchTask stays as it was, and the list stays
    			// empty.
    			if (isNetworkAvailable()) {
    				showProgress();
    				executeRequest(jsObj.toString());
    			} else {
    				Toast toast = Toast.makeText(getBaseContext(),getResources().getString(R.string.internet_not_available), Toast.LENGTH_SHORT);    				
    	        	toast.show();
    			}
    		} catch (JSONException js) {
    			js.printStackTrace();
    		}
    	}
    	return result;
    }
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Clearing first keeps items from being added twice when the menu is rebuilt.
		menu.clear();
	    menu.add(Menu.NONE, menuAboutId, Menu.NONE, getString(R.string.menu_about)).setIcon(R.drawable.ic_about);
	    menu.add(Menu.NONE, menuExitId, Menu.NONE, getString(R.string.menu_exit)).setIcon(R.drawable.ic_exit);
	    // The rate item appears only when the android_app_store resource matches that store name,
	    // ignoring case.
	    if (getResources().getString(R.string.android_app_store).equalsIgnoreCase("Google")) {
	    	menu.add(Menu.NONE, menuRateId, Menu.NONE, getString(R.string.menu_rate_app)).setIcon(R.drawable.ic_rate_app); 
	    }
	    menu.add(Menu.NONE, menuNewRequestId, Menu.NONE, getString(R.string.menu_new_paper_request)).setIcon(R.drawable.ic_new_request);
	    return true;
	}
	@Override
	protected void onStart() {
	   super.onStart();
	   EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	protected void onStop() {
		// Cancelled before super.onStop; onResume sees isCancelled and sends the request again.
		if (fetchTask != null) fetchTask.cancel(true);
		EasyTracker.getInstance(this).activityStop(this);
	   super.onStop();
	}
	/**
	 * Holds only the most recent task; executeRequest replaces it on every call.
	 */
	PostRequestTask fetchTask = null;
	private void executeRequest(final String url) {	    
		// Passing this as the listener is what routes the reply to onResult.
		fetchTask = new PostRequestTask(getBaseContext(), this);
		fetchTask.execute(new String[]{url});
	}	
	@Override
	public void onResult(String response) {
		// A JSON array of objects always contains "{", so any reply without one, including "[]",
		// is shown as no records, as are a failed request (null) and a reply that does not parse.
		if (response != null && response.contains("{")) {
			try {
				// A parsed array with objects always has length above zero, so showAppList runs; a
				// parse failure leaves appsArray as it was before this line.
				appsArray = new JSONArray(response);
				if (appsArray.length() > 0) {					
					showAppList();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getBaseContext(), getResources().getString(R.string.general_no_records), Toast.LENGTH_SHORT).show();
			}
		} else {
	    	Toast toast = Toast.makeText(getBaseContext(),getResources().getString(R.string.general_no_records), Toast.LENGTH_SHORT);    				
	    	toast.show();		
		}		
		// Runs on every path, so the spinner closes whether the reply was used or not.
		dismissProgress();
	}
	/**
	 * Called from onResume and onResult; while appsArray is empty it changes nothing.
	 */
	private void showAppList() {
		if (appsArray.length() > 0) {
			appsList = (ListView) findViewById(R.id.more_apps_list);
			if (footerView != null) {
				// The footer is added before setAdapter, which older ListView versions require for
				// footers.
				appsList.addFooterView(footerView);
				footerView = null;
			}
			appsList.invalidateViews();
			appsList.setOnItemClickListener(this);
			appsList.setScrollingCacheEnabled(false);
			appsList.setCacheColorHint(Color.TRANSPARENT);
			appsList.requestLayout();
			// A fresh adapter is set on each call, and the image loader is bound to it.
			appsList.setAdapter(new AppsAdapter(this));
			registerForContextMenu(appsList);        
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// A fetch that onPause or onStop cancelled starts again
		if (fetchTask != null && fetchTask.isCancelled())
			requestAppsIfEmpty();
		showAppList();
	}
	/**
	 * A null bitmap (not cached, offline, or not returned by the loader) is replaced by the info
	 * icon, so rows always get a rounded image.
	 */
	private Bitmap makeRounded(Bitmap bitmap) {
		if (bitmap == null) { 
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_list_view_info_48x48);
		}
		return roundCorners(bitmap);
	}
	/**
	 * The rounding itself, shared with the tabs' BaseFragment.makeRoundedIcon.
	 */
	static Bitmap roundCorners(Bitmap bitmap) {
		// The output matches the source size and uses ARGB_8888 so the clipped corners can be
		// transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);		
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 8;
		paint.setAntiAlias(true);
		// Fills the canvas with fully transparent pixels before the mask is drawn.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The 8 px corner radius is applied in the icon's own pixels, so a 48x48 icon and a 96x96
		// icon get the same absolute rounding.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(xfermode);
		canvas.drawBitmap(bitmap, rect, rect, paint);		
		return output;
	}
    /**
     * Stored as each row view's tag, so a recycled row does not need its child views looked up
     * again.
     */
    class AppViewHolder {
    	ImageView icon;
    	TextView name;
    	TextView caption;
    	ImageView rightArrow;
    	TextView freeOrPaid;
    }	
	public class AppsAdapter extends BaseAdapter {
		/**
		 * Built from the owner's base context in the constructor.
		 */
		private LayoutInflater inflater = null;
		CListMoreApps owner = null;
		int position = 0;
		/**
		 * imageCache belongs to the activity and is created once; it tells the newest adapter, the
		 * one the list shows, when an image has loaded.
		 */
		public AppsAdapter(CListMoreApps owner) {
            this.owner = owner;
            this.inflater = LayoutInflater.from(owner.getBaseContext());
            if(imageCache == null) {
                imageCache = new ImageLoader();
            }
            imageCache.setAdapter(this);
		}
		@Override
		public int getCount() {
			// The footer is not counted here; ListView adds it after these rows.
			return ((appsArray != null) ? appsArray.length() : 0);
		}
		@Override
		public Object getItem(int position) {
			// Returns nothing useful; onItemClick reads appsArray by position instead.
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject item = null;
			try {
				item = ((appsArray != null) ? appsArray.getJSONObject(position) : null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (convertView == null) {
				// Runs only for new rows; recycled rows keep their holder and typefaces, so fonts
				// load from assets once per inflated row.
				convertView = inflater.inflate(R.layout.more_apps_item, null);
				final AppViewHolder appViewHolder = new AppViewHolder();
				appViewHolder.icon = (ImageView) convertView.findViewById(R.id.apps_icon);
				appViewHolder.name = (TextView) convertView.findViewById(R.id.apps_name);
				appViewHolder.caption = (TextView)convertView.findViewById(R.id.apps_caption);
				appViewHolder.freeOrPaid = (TextView)convertView.findViewById(R.id.free_or_paid);
				appViewHolder.rightArrow = (ImageView)convertView.findViewById(R.id.rightArrow);
				appViewHolder.name.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Unna-Regular.otf"));
				appViewHolder.caption.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OldStandard-Italic.ttf"));
				appViewHolder.freeOrPaid.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Unna-Regular.otf"));
				convertView.setTag(appViewHolder);
			} 
			final AppViewHolder appViewHolder = (AppViewHolder) convertView.getTag();
			try {
				// Three icon cases: no "image" key gives the launcher icon, an empty value gives
				// the info icon, and otherwise the bitmap cached under "uid" is used or, when
				// online, loaded from the base folder plus the image path.
				if (item.has("image")) {
					if (item.getString("image").length() > 0) {
						String uid = item.getString("uid");
						String imgUri = "http://www.devsite.example/developerapps/" + item.getString("image");					
						Bitmap bmp = imageCache.getCachedBitmap(uid);
						if ((bmp == null) && isNetworkAvailable()) bmp = imageCache.load("", uid, imgUri);					
						appViewHolder.icon.setImageBitmap(makeRounded(bmp));
					} else {
						appViewHolder.icon.setImageResource(R.drawable.ic_list_view_info_48x48);
					}
				} else {
					appViewHolder.icon.setImageResource(R.drawable.ic_launcher);
				}
				appViewHolder.name.setSelected(true);
				appViewHolder.name.setText(item.getString("name"));
				appViewHolder.caption.setSelected(true);
				appViewHolder.caption.setText(item.getString("caption"));
				if (item.has("freeorpaid")) {
					appViewHolder.freeOrPaid.setText(item.getString("freeorpaid"));
				}
				// A new arrow is picked on every bind, so a row's arrow can change as it scrolls
				// back into view.
				appViewHolder.rightArrow.setImageResource(getRandomArrowIconId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}		
	@Override
	public void onItemClick(AdapterView<?> adapterView,View view, int position, long id) {
		JSONObject jsObj = null;
		try {
			// Tapping the footer gives a position equal to the array length; getJSONObject then
			// throws, and the catch below only prints it.
			jsObj = appsArray.getJSONObject(position);
			if (jsObj.has("link")) {
				// The store URI is the app_market_id prefix followed by the item's "link" value.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_market_id) + jsObj.getString("link")));
				startActivity(intent);
			} else {
		    	Toast toast = Toast.makeText(getBaseContext(),getResources().getString(R.string.general_no_records), Toast.LENGTH_SHORT);    				
		    	toast.show();		
			}
		} catch (JSONException js) {
			js.printStackTrace();
		}
	}
	// Returns a random right-arrow drawable, never the same one twice in a row
	public int getRandomArrowIconId() {
		int index = 0;
		while (true) {
			// nextInt(9) yields 0 to 8. If lastArrowIndex is 3 and 3 comes up, the loop draws
			// again; any of the other eight values ends it.
			index = new Random().nextInt(9);
			if (index != lastArrowIndex) {
				lastArrowIndex = index;
				break;
			}
		}
		String iconName = "ic_right_arrow_" + Integer.toString(index);
		// Looks up ic_right_arrow_0 to ic_right_arrow_8 by name; getIdentifier gives 0 if no
		// drawable has that name.
		return getResources().getIdentifier(iconName, "drawable", getPackageName());
	}
	private void placeholder() {
	}
	@Override
	public void onPause() {
		// Closing dialogs and cancelling the fetch before super.onPause keeps nothing showing
		// while the activity is in the background.
		if (exitDialog != null) exitDialog.dismiss();
		if (fetchTask != null) fetchTask.cancel(true);
		dismissProgress();
		super.onPause();
	}
	@Override
	public void onDestroy() {
		if (fetchTask != null) fetchTask.cancel(true);
		dismissProgress();
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Goes to the parent activity declared for this one, within the same task.
			NavUtils.navigateUpFromSameTask(this);
			break;
		case menuExitId:
			showExitDialog();
			break;
			
		case menuAboutId:			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			try {
				// If getPackageInfo throws while the message is being built, the title has already
				// been set, so the dialog shows without a message.
				builder.setTitle(R.string.owner_message)
				.setMessage(String.format(getString(R.string.about_details), getResources().getString(R.string.app_name), getPackageManager().getPackageInfo(getPackageName(), 0).versionName))
				.setIcon(R.drawable.ic_owner)
				.setNegativeButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int id) {
				        dialog.cancel();
					}
				});
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			builder.create();		
			builder.show();			
			break;
		case menuRateId:
			try {
				// The app's own package name is appended to the store prefix, opening this app's
				// listing.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_market_id) + getPackageManager().getPackageInfo(getPackageName(), 0).packageName));
				startActivity(intent);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case menuNewRequestId:
			composeFeedbackEmail();
			break;
		default:
			// Items not handled here go to the superclass; handled ones fall through to return
			// true.
			return super.onOptionsItemSelected(item);		
		}
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  return true;
	}
	protected void showProgress() {
		// Each call builds a new dialog; dismissProgress closes only the one most recently built.
		progressDialog = new ProgressDialog(this);			
		progressDialog.setTitle(getResources().getString(R.string.app_name));
		progressDialog.setMessage(getResources().getString(R.string.please_wait));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIcon(R.drawable.ic_launcher);
		// Back closes the dialog but leaves the fetch running; only the stop button cancels
		// fetchTask.
		progressDialog.setCancelable(true);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.stop),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if (fetchTask != null) fetchTask.cancel(true);
					dialog.cancel();
					progressDialog.dismiss();
				} catch (Exception e){}
			}
		});			
		// Showing on the UI thread allows this to be called from any thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {			
				progressDialog.show();
			}
		});				
	}
	/**
	 * Does nothing if no dialog was ever built or if it is already hidden.
	 */
	protected void dismissProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}
	protected void showExitDialog() {
		exitDialogBuilder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must choose yes or no.
		exitDialogBuilder.setTitle(R.string.exit_application)
		.setIcon(R.drawable.ic_launcher)
		.setMessage(R.string.exit_confirm_message)
		.setCancelable(false).setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				if (fetchTask != null) fetchTask.cancel(true);
				// Brings up the home screen in a new task and then finishes this activity, after
				// stopping any fetch.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		}).setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		exitDialogBuilder.create();
		// The shown dialog is kept so that onPause can dismiss it.
		exitDialog = exitDialogBuilder.show();
	}
}
