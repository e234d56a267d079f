// Stand-in for the old AdMob SDK's AdView (an ad service, not served by any registry):
// a plain view that shows a solid placeholder where the banner would be. loadAd does nothing else.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * Does nothing here, while the SDK's loadAd requests and shows an ad.
	 */
	public void loadAd(AdRequest request) {
	}
}
