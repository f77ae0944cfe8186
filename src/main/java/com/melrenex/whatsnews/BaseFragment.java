package com.melrenex.whatsnews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.Random;

/**
 * Base of the four tabs. Their host CMainActivity is a plain FragmentActivity, so this does for
 * the tabs what AdActivity and the other activities do for their screens.
 */
public class BaseFragment extends Fragment {

	protected AlertDialog dialog = null;
	protected int lastIconIndex = -1;
	private ProgressDialog progressDialog = null;
	private AdView bannerAd = null;
	private RelativeLayout bannerContainer = null;
	private InterstitialAd interstitialAd = null;
	private final Random random = new Random();

	protected boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/* false once the fragment has left its activity, e.g. when its tab was changed */
	public boolean isReady() {
		return isAdded();
	}

	protected void showProgressDialog() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(getString(R.string.app_name));
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	protected void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	//no ads for the live package
	private boolean adsEnabled() {
		return !getActivity().getPackageName().contains("live");
	}

	protected void loadBannerAd() {
		if (!adsEnabled())
			return;
		// Add the banner ad to the bottom of the activity, in place of this tab's previous one
		// (which a rebuild of the tabs' layout may already have removed)
		if (bannerContainer != null && bannerContainer.getParent() != null)
			((ViewGroup) bannerContainer.getParent()).removeView(bannerContainer);
		bannerContainer = new RelativeLayout(getActivity());
		bannerContainer.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		getActivity().addContentView(bannerContainer, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		if (bannerAd != null)
			bannerAd.destroy();
		bannerAd = new AdView(getActivity());
		bannerAd.setAdSize(AdSize.SMART_BANNER);
		bannerAd.setAdUnitId(getString(R.string.admob_banner_add_publish_id));
		bannerContainer.addView(bannerAd, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		bannerAd.loadAd(new AdRequest.Builder().build());
	}

	protected void loadInterstitialAd() {
		if (!adsEnabled())
			return;
		interstitialAd = new InterstitialAd(getActivity());
		interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_add_publish_id));
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}

	/* with closeApp the activity finishes when the ad fails to load or is closed */
	protected void showInterstitialAd(final boolean closeApp) {
		if (!adsEnabled())
			return;
		final Activity activity = getActivity();
		if (interstitialAd != null && interstitialAd.isLoaded())
			interstitialAd.show();
		else
			loadInterstitialAd();
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				interstitialAd.show();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				if (closeApp)
					activity.finish();
			}

			@Override
			public void onAdClosed() {
				// Go to the home screen when closing the app
				if (closeApp) {
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.finish();
					activity.startActivity(startMain);
				}
			}
		});
	}

	protected void showAboutDialog() {
		try {
			String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.owner_message)
					.setMessage(String.format(getString(R.string.about_details), getString(R.string.app_name), version))
					.setIcon(R.drawable.ic_owner)
					.setNegativeButton(R.string.back, null)
					.show();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/* deletes the app data folder but lib, databases and shared_prefs */
	protected void clearAppCache() {
		File appDir = getActivity().getCacheDir().getParentFile();
		String[] children = appDir.list();
		if (children != null) {
			for (String child : children) {
				if (!child.equals("lib") && !child.equals("databases") && !child.equals("shared_prefs"))
					CListRSSFeedActivity.deleteRecursively(new File(appDir, child));
			}
		}
	}

	protected void showRateApp() {
		NewsUtils.showRateDialog(getActivity(), null);
	}

	protected void sendFeedbackEmail() {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.email_to_send) });
		email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
		email.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body));
		startActivity(Intent.createChooser(email, getString(R.string.email_subject)));
	}

	public int getRandomArrowIconId() {
		lastIconIndex = random.nextInt(9);
		return getDrawableId("ic_right_arrow_" + lastIconIndex);
	}

	protected int getRandomPaperIconId() {
		return getDrawableId("ic_paper_icon_" + random.nextInt(3));
	}

	protected int getRandomFavoriteIconId() {
		return getDrawableId("ic_favorite_icon_" + random.nextInt(3));
	}

	/* 0 when there is no drawable of that name, lower-cased and without spaces */
	protected int getDrawableId(String name) {
		return getResources().getIdentifier(name.replaceAll(" ", "").toLowerCase(), "drawable", getActivity().getPackageName());
	}

	/* 0 when there is no string array of that name, lower-cased and without spaces */
	protected int getStringArrayId(String name) {
		return getResources().getIdentifier(name.replaceAll(" ", "").toLowerCase(), "array", getActivity().getPackageName());
	}

	/* a rounded copy; a null bitmap gives the default icon. tabName is the tab that shows it */
	protected Bitmap makeRoundedIcon(Bitmap bitmap, String tabName) {
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default_icon);
		return CListMoreApps.roundCorners(bitmap);
	}
}
