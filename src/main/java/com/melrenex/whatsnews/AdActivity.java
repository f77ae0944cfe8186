/*
 * Base activity that decides whether ads run, then shows banner ads at the bottom and periodic
 * full-screen interstitials. It also gives subclasses a feedback email chooser and a connectivity
 * check. onCreate calls checkAdsEnabled, which turns ads on for any package name without "live"
 * and starts preloading an interstitial. Subclasses call maybeShowAds on each page change. It
 * shows banners through showBanner, which counts them, and switches to showInterstitial once that
 * count reaches the threshold. The banner AdView follows the activity lifecycle through onResume,
 * onPause and onDestroy.
 */
package com.melrenex.whatsnews;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdActivity extends android.support.v7.app.ActionBarActivity {
	/**
	 * Filled from the installed package info; being static, it is shared by every instance in the
	 * process.
	 */
	private static String appPackage = null;
	/**
	 * Static flag read by showBanner and showInterstitial; it starts false, so ads stay off unless
	 * a package lookup succeeds.
	 */
	private static boolean adsEnabled = false;
	/**
	 * Number of banners counted before maybeShowAds switches to an interstitial.
	 */
	final int interstitialThreshold = 10;
	private RelativeLayout bannerContainer = null;
	/**
	 * Banners shown since the last interstitial; only showBanner raises it, and only while ads are
	 * enabled.
	 */
	private int pageCounter = 0;
	
	private AdView bannerAd = null;
	private InterstitialAd interstitialAd = null;
	
	private void checkAdsEnabled(){
		 try {
			appPackage = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
			//no ads for the live package
			if (appPackage.contains("live")){ 
				adsEnabled = false;
			} else {
				adsEnabled = true;
				// Preloading here gives showInterstitial a chance to find an ad already loaded the
				// first time it runs.
				loadInterstitial();
			}
		} catch (PackageManager.NameNotFoundException e) {
			// On failure adsEnabled keeps its previous static value, which is false unless an
			// earlier instance set it.
			e.printStackTrace();
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkAdsEnabled();
	}
	
	protected void maybeShowAds(){
		// The check runs before showBanner. With ads on, calls one to ten show banners and raise
		// the counter to 10, the eleventh shows an interstitial and resets it, and the cycle
		// repeats. With ads off the counter stays 0.
		if (pageCounter >= interstitialThreshold){
			showInterstitial(false);
			pageCounter = 0;
		}else{
			showBanner();
		}
	}
	
	protected void showBanner() {		
			if (adsEnabled){
				//increment the page count to determine when to show an interstitial ad
				pageCounter++;

				// Add the banner ad to the bottom of the screen, in place of the previous one
				if (bannerContainer != null)
					((ViewGroup) bannerContainer.getParent()).removeView(bannerContainer);
				// The old container is detached just above, so repeated calls do not stack
				// containers in the content view.
				bannerContainer = new RelativeLayout(this);
				// The container fills the parent, and bottom gravity plus the bottom rule keep the
				// banner centred at the lower edge over existing content.
				bannerContainer.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

				RelativeLayout.LayoutParams relativeParams = 
						new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				addContentView(bannerContainer, relativeParams);
				
				// The previous AdView is destroyed and hidden before a new one replaces it in the
				// field.
				if (bannerAd != null && bannerAd.isEnabled()) {
					//destroy the previous ad
					bannerAd.destroy();
					//hide the previously loaded ad
					bannerAd.setVisibility(View.GONE);
				}

				bannerAd = new AdView(this);

				bannerAd.setAdSize(AdSize.SMART_BANNER);
				bannerAd.setAdUnitId(this.getResources().getString(R.string.admob_banner_add_publish_id));

				bannerContainer.addView(bannerAd, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));     

				AdRequest request = new AdRequest.Builder().build();
				//show the banner ad
				bannerAd.setVisibility(View.VISIBLE);
				// Loading is asynchronous, so the banner area stays empty until the ad arrives.
				bannerAd.loadAd(request);
			}
	}
	
	protected void loadInterstitial() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(this.getResources().getString(R.string.admob_interstitial_add_publish_id));
		// Begin loading your interstitial.
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}
	
	protected void showInterstitial(final boolean closeApp) { 
		// Show the ad if it is loaded, otherwise start loading a new one
		if(adsEnabled){
			// A ready ad is shown at once; otherwise a fresh ad is requested, and the listener
			// below shows it when it arrives, possibly well after this call.
			if(interstitialAd.isLoaded())
				interstitialAd.show();
			else {
				interstitialAd = new InterstitialAd(this);
				interstitialAd.setAdUnitId(this.getResources().getString(R.string.admob_interstitial_add_publish_id));
				// Begin loading your interstitial.
				interstitialAd.loadAd(new AdRequest.Builder().build());
			}
			
			// The listener goes on whichever ad is current after the branch above, so closeApp
			// applies to both cases. A load failure finishes the activity, and closing the ad
			// finishes it and opens the home screen.
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					interstitialAd.show();
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					if(closeApp)
						AdActivity.this.finish();
				}
				
				@Override
				public void onAdClosed() {
					// Go to the home screen when closing the app
					if(closeApp) {
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						AdActivity.this.finish();
						startActivity(startMain);
					}
				}
			});
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// bannerAd stays null until the first showBanner call, hence the null checks here and in
		// onPause and onDestroy.
		if(bannerAd != null)
			bannerAd.resume();
	}
	
	@Override
	public void onPause() {
		if (bannerAd != null) {
			bannerAd.pause();
		}
		super.onPause();
	}

	/** Called before the activity is destroyed. */
	@Override
	public void onDestroy() {
		// Destroy the AdView.
		if (bannerAd != null) {
			bannerAd.destroy();
		}
		super.onDestroy();
	}
	
	protected void composeFeedbackEmail()
	{
		//email
		Bundle objProperties = new Bundle();
		// These keys must match the ones sendEmail reads back from the Bundle.
		objProperties.putString("email_to_send", getResources().getString(R.string.email_to_send));
		objProperties.putString("email_subject", getResources().getString(R.string.email_subject));
		objProperties.putString("email_body", getResources().getString(R.string.email_body));

		this.sendEmail(objProperties);
	}
	
	protected boolean sendEmail(Bundle aEmailParams) 
	{
		boolean bSent = true;
		final Intent iEmailed = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email.
		iEmailed.setType("message/rfc822");
		iEmailed.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {aEmailParams.getString("email_to_send")});
		iEmailed.putExtra(android.content.Intent.EXTRA_SUBJECT, aEmailParams.getString("email_subject"));
		iEmailed.putExtra(android.content.Intent.EXTRA_TEXT, aEmailParams.getString("email_body"));

		try 
		{
			// True only means the chooser was started, not that any mail was sent.
			this.startActivity(Intent.createChooser(iEmailed, aEmailParams.getString("email_subject")));
		}
		catch(android.content.ActivityNotFoundException ex) 
		{
			// Returns false only when startActivity throws ActivityNotFoundException.
			bSent = false;
		}
		return bSent;
	}

	public boolean isNetworkAvailable() {
	    try {
	    	ConnectivityManager connectivityManager 
	    	      = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    	// A missing network or an unconnected one gives false, and any exception, such as a
	    	// missing service, also falls through to false.
	    	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    	if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
	    	   return true;
	    	}
	    }
	    catch (Exception ex){
	    	ex.printStackTrace();
	    }
	    
	    return false;
	}
}
