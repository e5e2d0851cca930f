/*
 * Base activity that wraps every content view in a shared container with a title bar and an
 * optional fade-in, and gives subclasses a Handler-based message queue. Either form of
 * setContentView builds the container once, swaps the single child in its content frame and
 * reapplies the title. Messages posted with postMessage or sendMessage come back later through
 * onMessage.
 */
package com.ralnelia.gkbd.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.ralnelia.gkbd.framework.view.TSActivityTitleView;
import com.ralnelia.input.koreanlite.R;

public abstract class TSActivity extends Activity {
	/**
	 * Passes each message's what and obj to onMessage. When built during onCreate, it delivers on
	 * the thread that ran onCreate.
	 */
	static class MessageHandler extends Handler {
		TSActivity activity;

		public MessageHandler(TSActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			activity.onMessage(msg.what, msg.obj);
		}
	}

	private MessageHandler handler;
	private boolean animated;
	private AlphaAnimation fadeAnimation;
	protected boolean titleVisible;
	protected TSActivityTitleView titleView;
	protected FrameLayout contentView;

	public abstract void onMessage(int cmd, Object arg2);

	@Override
	protected void onCreate(Bundle bundle) {
		// initActivity calls Activity.onCreate itself, so it stands in for super.onCreate here.
		initActivity(bundle, true);
		if (handler == null) {
			handler = new MessageHandler(this);
		}
	}

	protected void initActivity(Bundle bundle, boolean showTitle) {
		// Window features must be requested before any content is added, so this runs before
		// super.onCreate and before any setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		super.onCreate(bundle);
		this.titleVisible = showTitle;
		if (handler == null) {
			handler = new MessageHandler(this);
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// Before the container exists titleView is null. The exception is swallowed, and
		// updateTitle applies getTitle() once content is shown.
		try {
			titleView.setTitleText(title);
			return;
		} catch (Exception e) {
			return;
		}
	}

	@Override
	public void setTitle(int title) {
		super.setTitle(title);
		CharSequence titleText = getTitle();
		// Before a content view is set titleView is null; updateTitle applies the title later.
		if (titleView != null) {
			titleView.setTitleText(titleText);
		}
	}

	@Override
	public void setTitleColor(int textColor) {
		super.setTitleColor(textColor);
		try {
			titleView.setTitleColor(textColor);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * A non-null titleView marks that the container layout is in place, so the base layout is
	 * installed only once.
	 */
	private void ensureContainer() {
		if (titleView == null) {
			super.setContentView(R.layout.ts_activity_view_container);
			titleView = (TSActivityTitleView) findViewById(R.id.ts_activity_title_view);
			contentView = (FrameLayout) findViewById(R.id.ts_activity_content_view);
		}
	}

	protected void setAnimated(boolean yn) {
		animated = yn;
	}

	private void showContent(View child) {
		ensureContainer();
		// The 300 ms fade from transparent to opaque is built on the first animated show and
		// reused after that.
		if (animated && fadeAnimation == null) {
			fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadeAnimation.setDuration(300);
		}
		if (contentView.getChildCount() > 0) {
			contentView.removeAllViews();
		}
		if (animated) {
			child.setAnimation(fadeAnimation);
		}
		contentView.addView(child);
		if (animated) {
			child.startAnimation(fadeAnimation);
		}
		updateTitle();
	}

	@Override
	public void setContentView(View view) {
		showContent(view);
	}

	@Override
	public void setContentView(int resId) {
		ViewGroup body;
		body = null;
		try {
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with no parent means the root's layout parameters are not applied. A root
			// that is not a ViewGroup fails the cast, the error is printed and nothing is shown.
			body = (ViewGroup) li.inflate(resId, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (body != null)
			showContent(body);
	}

	private void updateTitle() {
		try {
			CharSequence cs = getTitle();
			titleView.setTitleText(cs);
			titleView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.title_bg_for_activity));
			// This only hides the bar; nothing here makes it visible again.
			if (!titleVisible) {
				titleView.setVisibility(View.GONE);
			}
			return;
		} catch (Exception itemex) {
			return;
		}
	}

	protected void removeMessages2(int what) {
		if (handler != null)
			handler.removeMessages(what);
	}

	
	protected void sendMessage(int what, int delay) {
		postMessage(what, null, delay);
	}
	
	/**
	 * Delay is in milliseconds. A null obj sends an empty message, so onMessage receives null as
	 * its argument either way.
	 */
	protected void postMessage(int what, Object obj, int delay) {
		if (handler == null) {
			handler = new MessageHandler(this);
		}
		
		if (obj == null)
			handler.sendEmptyMessageDelayed(what, delay);
		else {
			Message msg = handler.obtainMessage(what);
			msg.what = what;
			msg.obj = obj;
			handler.sendMessageDelayed(msg, delay);
		}
	}
}
