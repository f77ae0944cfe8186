// Stand-in for the ads library's banner: there is no ad server here, so the banner is a plain
// grey placeholder strip of the ad size's height with no ad in it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private AdSize adSize = AdSize.SMART_BANNER;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		setMinimumHeight((int) (adSize.heightDp * getResources().getDisplayMetrics().density));
		requestLayout();
	}

	/* full width, the ad size's height once loaded */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getSuggestedMinimumHeight());
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
