// Stand-in for Google Mobile Ads AdView: shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public AdView(Context context) {
		super(context);
	}

	public void pause() {
	}

	public void destroy() {
	}
}
