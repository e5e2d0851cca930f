/*
 * A one-hand keyboard screen laid out as a horizontal row: a left arrow button, a vertical column
 * holding the toolbar and the keyboard view, then a right arrow button. The saved one-hand mode
 * ("one_hand_none", "one_hand_left" or "one_hand_right") sets the arrow button states. Either
 * arrow, when clicked, resets the mode to none. A dialog lets the user pick a mode. While it is
 * open, a translucent TouchBlockerView is added to the parent and the keyboard is disabled. Most
 * public methods forward to the KeyboardView2 and toolbar behind null checks, because release()
 * clears both.
 */
package com.ralnelia.gkbd.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.dic.CandidateList;
import com.ralnelia.gkbd.dic.TSSuggestAI;
import com.ralnelia.gkbd.key.KeyLayout;
import com.ralnelia.gkbd.key.KeyLayoutList;
import com.ralnelia.gkbd.session.InputSessionTracker;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.skin.Fill;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;
import com.ralnelia.gkbd.view.customview.StateButtonView;
import com.ralnelia.gkbd.view.keyboard.KeyboardView2;
import com.ralnelia.gkbd.view.toolbar.CandidateToolbar;
import com.ralnelia.gkbd.view.toolbar.ToolbarView;
import com.ralnelia.input.koreanlite.R;
import com.ralnelia.input.koreanlite.TSGlobalIME;

public class OneHandKeyboardView extends LinearLayout implements GestureDetector.OnGestureListener
{
	private static int instanceCounter = 0;

	StateButtonView leftArrowView, rightArrowView;
	ToolbarView toolbar;
	KeyboardView2 mainKeyboardView;
	KeyLayoutList currentKeyboardChain;
	Bitmap backgroundBitmap;
	int currentKeyboardChainId;
	TouchBlockerView touchOverlay;
	private boolean toolbarVisible;
	AlertDialog oneHandDialog;
	Handler handler;

	/**
	 * Row 0 is the left arrow and row 1 the right arrow. Both names in a row are resolved and
	 * passed to setStateDrawables in this order.
	 */
	static final String[][] arrowImageNames =
	{
		{"onehand_left_arrow", "onehand_arrow_left_over"},
		{"onehand_arrow_right", "onehand_arrow_right_over"}
	};
	/**
	 * Each createInstance call replaces this reference.
	 */
	private static OneHandKeyboardView instance;

	public static OneHandKeyboardView createInstance(Context context)
	{
		instance = new OneHandKeyboardView(context);
		return instance;
	}

	protected OneHandKeyboardView(Context context)
	{
		super(context);

		setup(context);
	}

	/**
	 * Builds the child hierarchy once from the constructor and applies the toolbar, skin and
	 * one-hand settings.
	 */
	private void setup(Context context)
	{
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		setLayoutParams(lp);
		setOrientation(HORIZONTAL);
		setVisibility(View.VISIBLE);
		setWillNotDraw(false);
		setPadding(0, 0, 0, 0);

		TSGlobalIME primeIME = TSGlobalIME.getInstance();
		SettingsStore sp = SettingsStore.getInstance(context);

		KeyboardLayoutMetrics sizedata = primeIME.getLayoutMetrics();
		Drawable[][] arrowImages = new Drawable[2][];

		ResourceResolver resolver = ResourceResolver.getInstance(context);

		for (int k = 0; k < 2; k++)
		{
			arrowImages[k] = new Drawable[2];
			for (int l = 0; l < 2; l++)
			{
				// A name that does not resolve yields the null default, and that null is passed on
				// to setStateDrawables.
				arrowImages[k][l] = resolver.getDrawableByName(arrowImageNames[k][l], (Drawable) null);
			}
		}
		// Arrow sizes come from the shared metrics' paddingSize. Those values stay zero until
		// KeyboardLayoutMetrics.update has run with real dimensions.
		leftArrowView = new StateButtonView(context, sizedata.paddingSize.x, sizedata.paddingSize.y);
		rightArrowView = new StateButtonView(context, sizedata.paddingSize.x, sizedata.paddingSize.y);
		if (leftArrowView != null)
		{
			leftArrowView.setStateDrawables(arrowImages[0][0], arrowImages[0][1]);
			leftArrowView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setOneHandState("one_hand_none", true);
				}
			});
		}
		if (rightArrowView != null)
		{
			rightArrowView.setStateDrawables(arrowImages[1][0], arrowImages[1][1]);
			rightArrowView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setOneHandState("one_hand_none", true);
				}
			});
		}
		// Weight 1 lets the toolbar and keyboard share the column, and lets the column take the
		// width left between the two arrows.
		LayoutParams paramsWeight1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		paramsWeight1.weight = 1;
		LayoutParams arrowLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		LinearLayout layoutView = new LinearLayout(context);
		layoutView.setOrientation(VERTICAL);
		toolbar = new ToolbarView(context);
		mainKeyboardView = new KeyboardView2(context);
		toolbarVisible = sp.isUseToolbar();
		if (toolbar != null)
		{
			toolbar.setVisibility((toolbarVisible) ? View.VISIBLE : View.GONE);
		}
		mainKeyboardView.setVisibility(View.VISIBLE);
		if (toolbar != null)
		{
			layoutView.addView(toolbar, paramsWeight1);
		}
		layoutView.addView(mainKeyboardView, paramsWeight1);
		if (leftArrowView != null)
		{
			// State 1 matches the both-hands case in setOneHandState.
			leftArrowView.setState(1);
			addView(leftArrowView, arrowLayoutParams);
		}
		layoutView.setVisibility(View.VISIBLE);
		addView(layoutView, paramsWeight1);
		if (rightArrowView != null)
		{
			rightArrowView.setState(1);
			addView(rightArrowView, arrowLayoutParams);
		}
		boolean flag = DisplayInfo.getInstance(getContext()).isLandscape();
		boolean useCustomSkin = sp.isUseCustomSkin();
		if (backgroundBitmap != null)
		{
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		if (useCustomSkin)
		{
			loadBackground(context, flag);
		}
		// Reapplies the stored mode and writes it back, since save is true.
		setOneHandState(sp.getOneHandMode(), true);
	}

	public void refreshKeyboard()
	{
		if (mainKeyboardView != null)
			mainKeyboardView.refreshKeyboard();
	}

	public boolean handleKeyEvent(int keyCode, KeyEvent event)
	{
		if (mainKeyboardView != null)
		{
			return mainKeyboardView.onKeyEvent(keyCode, event);
		}
		return false;
	}

	/**
	 * Passes the touch data unchanged to the keyboard view. Returns false once release() has
	 * cleared it.
	 */
	public boolean handleMotionEvent(int type, int pointerId, int x, int y, int trackedMotionEvent, int flags)
	{
		if (mainKeyboardView != null)
		{
			return mainKeyboardView.onGestureEvent(type, pointerId, x, y, trackedMotionEvent, flags);
		}
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		return super.dispatchTouchEvent(ev);
	}

	public void clearKeyboard()
	{
		if (mainKeyboardView != null)
		{
			mainKeyboardView.requestRefresh();
		}
	}

	/**
	 * Recycles any previous bitmap before replacing it, so only one skin bitmap is held at a time.
	 */
	private void loadBackground(Context context, boolean landscape)
	{
		if (backgroundBitmap != null)
		{
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		backgroundBitmap = SettingsStore.loadSkinBackground(context, landscape);
	}

	/**
	 * Reapplies the toolbar, keyboard, skin and one-hand settings. Unlike most methods here it
	 * calls mainKeyboardView without a null check, so it expects release() not to have run.
	 */
	private void reloadSettings()
	{
		Context context = getContext();
		SettingsStore sp = SettingsStore.getInstance(context);

		toolbarVisible = sp.isUseToolbar();
		if (toolbar != null)
		{
			toolbar.setVisibility((toolbarVisible) ? View.VISIBLE : View.GONE);
		}
		mainKeyboardView.loadSettings();
		boolean flag = DisplayInfo.getInstance(context).isLandscape();
		if (backgroundBitmap != null)
		{
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		if (sp.isUseCustomSkin())
		{
			loadBackground(context, flag);
		}
		// save is false because the mode was just read from the store.
		setOneHandState(sp.getOneHandMode(), false);
		requestLayout();
	}

	/**
	 * Replaces any open dialog with a new mode picker. Every close path (a mode chosen, cancel, or
	 * the negative button) restores touch and clears oneHandDialog.
	 */
	private void showOneHandDialog()
	{
		dismissDialog();
		OneHandMenuView dialogView = new OneHandMenuView(getContext(), new OneHandMenuView.OnModeSelectedListener()
		{
			@Override
			public void onModeSelected(String str)
			{
				setOneHandState(str, true);
				setTouchOverlay(true);
				dismissDialog();
				oneHandDialog = null;
			}
		});
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.dlg_title_one_handemode);
		builder.setView(dialogView);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				setTouchOverlay(true);
				oneHandDialog = null;
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				setTouchOverlay(true);
				oneHandDialog = null;
			}
		});

		oneHandDialog = builder.create();
		final Window window = oneHandDialog.getWindow();
		WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.y = (getHeight() / 2);
		// The dialog is attached to this view's window token as an attached dialog.
		// FLAG_ALT_FOCUSABLE_IM is added to the window as well.
		attributes.token = getWindowToken();
		attributes.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(attributes);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// The keyboard is blocked before show(), so keys cannot be pressed while the picker is up.
		setTouchOverlay(false);
		oneHandDialog.show();
	}

	/**
	 * Touch is restored only when a dialog was actually open.
	 */
	private void dismissDialog()
	{
		if (oneHandDialog != null)
		{
			oneHandDialog.dismiss();
			oneHandDialog = null;
			setTouchOverlay(true);
		}
	}

	/**
	 * Flips the stored toolbar setting and reapplies all settings. Any exception is swallowed.
	 */
	public void toggleOneHandMode()
	{
		try
		{
			SettingsStore sp = SettingsStore.getInstance(getContext());
			sp.setUseToolbar(!sp.isUseToolbar());
			reloadSettings();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Shows the picker when one-hand mode is off; otherwise returns to both hands.
	 */
	public void toggleOneHandSelector()
	{
		try
		{
			SettingsStore sp = SettingsStore.getInstance(getContext());

			if (!sp.isOneHandMode())
			{
				showOneHandDialog();
			}
			else
			{
				setOneHandState("one_hand_none", true);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The handler is created on first use. Each message uses what = 0 and carries its own String
	 * copy of the state.
	 */
	private void sendSelectionDelayed(String newState, long delay)
	{
		if (handler == null)
		{
			handler = new DelayedStateHandler(this);
		}

		String copy = new String(newState);
		Message msg = Message.obtain(handler, 0, copy);
		handler.sendMessageDelayed(msg, delay);
	}

	/**
	 * Maps the mode to arrow states. In landscape every mode maps to case 0, and unknown strings
	 * do too. Example: "one_hand_left" in portrait gives iState 2, so the left arrow gets state 3
	 * and the right arrow state 2. When save is true the given string is stored as is, even in
	 * landscape.
	 */
	public void setOneHandState(String state, boolean save)
	{
		boolean landscapeEnabled = false;

		landscapeEnabled = DisplayInfo.getInstance(getContext()).isLandscape();
		int iState = 0;
		if (!landscapeEnabled)
		{
			boolean isrightMode = state.equals("one_hand_right");
			boolean isleftMode = state.equals("one_hand_left");
			if (isrightMode)
			{
				iState = 1;
			}
			else if (isleftMode)
			{
				iState = 2;
			}
		}
		switch (iState)
		{
			case 0: // Landscape or both hands
				leftArrowView.setState(1);
				rightArrowView.setState(1);
				break;
			// Single hand - needs arrow & margin
			case 1:
				leftArrowView.setState(2);
				rightArrowView.setState(3);
				break;
			case 2:
				leftArrowView.setState(3);
				rightArrowView.setState(2);
				break;
		}

		if (save)
		{
			SettingsStore.getInstance(getContext()).setOneHandMode(state);
		}

		if (mainKeyboardView != null)
		{
			// refresh current keyboard
			mainKeyboardView.refreshKeyboard();
		}
	}

	public boolean handleCharInput(int inputMode, CharSequence text, boolean commit)
	{
		if (mainKeyboardView != null)
		{
			return mainKeyboardView.onCharInput(inputMode, text, commit);
		}
		return false;
	}

	/**
	 * Returns null while the toolbar is hidden, even if a keyboard view exists.
	 */
	public TSSuggestAI getSuggestionAI()
	{
		if (!toolbarVisible)
		{
			return null;
		}
		if (mainKeyboardView != null)
		{
			return mainKeyboardView.getSuggestionAI();
		}
		return null;
	}

	public boolean isToolbarShown()
	{
		if (toolbar != null)
		{
			return toolbar.isShown();
		}
		return false;
	}

	public CandidateToolbar getDicToolbar()
	{
		if (toolbar != null)
		{
			return toolbar.getDicToolbar();
		}
		return null;
	}

	public void setDictionary(CandidateList candidates, int index)
	{
		if (toolbar != null)
		{
			toolbar.setDicWords(candidates, index);
		}
	}

	public void pauseKeyboard()
	{
		if (mainKeyboardView != null)
		{
			mainKeyboardView.onIdle();
		}
	}

	/**
	 * After this runs, the forwarding methods return defaults or do nothing, because the keyboard
	 * view and toolbar are set to null.
	 */
	public void release()
	{
		if (mainKeyboardView != null)
		{
			mainKeyboardView.release();
			mainKeyboardView = null;
		}
		if (toolbar != null)
		{
			toolbar.disableTouch();
			toolbar = null;
		}
		if (backgroundBitmap != null)
		{
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		dismissDialog();
	}

	public void hideKeyboard()
	{
		dismissDialog();
		if (mainKeyboardView != null)
		{
			mainKeyboardView.clearState();
		}
	}

	public void showKeyboard()
	{
		if (mainKeyboardView != null)
		{
			mainKeyboardView.resetKeyboard();
		}
	}

	public KeyLayout getCurrentMainKeyboard()
	{
		if (mainKeyboardView != null)
		{
			return mainKeyboardView.getCurrentMainKeyboard();
		}
		return null;
	}

	public int getCurrentKeyboardChainID()
	{
		return currentKeyboardChainId;
	}

	public KeyLayoutList getCurrentKeyboardChain()
	{
		return currentKeyboardChain;
	}

	/**
	 * Any exception, including a null keyboard after release(), yields "".
	 */
	public String getCurrentLangageCode()
	{
		try
		{
			return mainKeyboardView.getCurrentLangageCode();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Stores the chain and its id, then hands both to the keyboard view. The toolbar then
	 * refreshes its icons for the new set.
	 */
	public void setKeyboardChain(KeyLayoutList newKeyboardChain, int layoutID)
	{
		currentKeyboardChain = newKeyboardChain;
		currentKeyboardChainId = layoutID;
		if (mainKeyboardView != null)
		{
			mainKeyboardView.setKeyboardSet(newKeyboardChain, layoutID);
		}
		if (toolbar != null)
		{
			toolbar.refreshIcons();
		}
	}

	/**
	 * Only the chain is stored here; currentKeyboardChainId keeps its earlier value.
	 */
	public void startInput(EditorInfo editorInfo, KeyLayoutList newKeyboardChain, int layoutID)
	{
		dismissDialog();
		SettingsStore sp = SettingsStore.getInstance(getContext());

		reloadSettings();

		currentKeyboardChain = newKeyboardChain;
		if (mainKeyboardView != null)
		{
			mainKeyboardView.onStartInput(editorInfo, newKeyboardChain, layoutID);
		}
		if (!sp.isUseFullscreen())
		{
			// The keyboard view receives editorInfo before this flag is added. When fullscreen is
			// off, the flag asks the system not to show its extract editor.
			editorInfo.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		}

		if (toolbar != null)
		{
			toolbar.onStartInput(editorInfo);
		}
		invalidate();
	}

	/**
	 * Notifies the session tracker, the keyboard view and the toolbar in that order.
	 */
	public void setActive(boolean active)
	{
		InputSessionTracker actMgr = InputSessionTracker.getInstance(getContext());
		if (actMgr != null)
		{
			if (active)
			{
				actMgr.onActive();
			}
			else
			{
				actMgr.onInactive();
			}
		}

		if (mainKeyboardView != null)
		{
			mainKeyboardView.onDismiss(active);
		}
		if (toolbar != null)
		{
			toolbar.refresh(active);
		}
	}

	public void setInputEnabled(boolean enabled)
	{
		if (mainKeyboardView != null)
		{
			mainKeyboardView.resetState(enabled);
		}
	}

	/**
	 * Draws either the custom skin bitmap stretched to the view bounds or the current skin's fill.
	 * Rects are borrowed from RectPool. The destination rect is returned after the try block, so
	 * it also goes back when drawing throws.
	 */
	private void drawBackground(Canvas canvas)
	{
		if (null == canvas)
			return;

		RectPool rectPool = RectPool.getInstance();
		PooledRect destinationRect = rectPool.obtainEmpty();
		PooledRect sourceRect;
		Rect srcRect, destRect = destinationRect.rect;

		try
		{
			destRect.set(0, 0, getWidth(), getHeight());

			if (backgroundBitmap != null)
			{
				sourceRect = rectPool.obtain(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
				srcRect = sourceRect.rect;
				canvas.drawBitmap(backgroundBitmap, srcRect, destRect, null);
				rectPool.recycle(sourceRect);// Release object to the cache
			}
			else
			{
				TSGlobalIME ime = TSGlobalIME.getInstance();
				if (ime != null)
				{
					Fill bgFill = ime.loadCurrentSkin().getBackground();
					// In PorterDuff CLEAR mode the color is ignored and the canvas is cleared to
					// transparent before the skin image is drawn.
					canvas.drawColor(bgFill.color, PorterDuff.Mode.CLEAR);
					DrawUtils.drawDrawable(canvas, bgFill.image, destRect);
				}
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		rectPool.recycle(destinationRect);// Release object to the cache
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		drawBackground(canvas);
	}

	public boolean isOverlayShown()
	{
		return touchOverlay != null;
	}

	/**
	 * true enables the keyboard and removes the overlay from the parent. false disables the
	 * keyboard and adds one overlay, sized to this view, to the parent. The null check keeps
	 * repeated false calls from stacking overlays.
	 */
	public synchronized void setTouchOverlay(boolean flag)
	{
		ViewGroup vg = (ViewGroup) this.getParent();
		if (mainKeyboardView != null)
			mainKeyboardView.setEnabled(flag);
		if (flag)
		{
			// enable touch
			// remove the overlay so it can be garbage collected
			try
			{
				if (touchOverlay != null)
				{
					vg.removeView(touchOverlay);
				}
				touchOverlay = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// touch block
			if (touchOverlay == null)
			{
				touchOverlay = new TouchBlockerView(getContext(), getWidth(), getHeight());
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				touchOverlay.setVisibility(View.VISIBLE);

				vg.addView(touchOverlay, lp);
			}
		}
	}

	private void setTouchConsumedByGesture(boolean flag)
	{
		if (mainKeyboardView != null)
		{
			mainKeyboardView.setTouchConsumedByGesture(flag);
		}
	}

	/**
	 * Returns false, so selectRightHand and selectLeftHand return before changing any state.
	 */
	private boolean isGestureEnabled()
	{
		return false;
	}

	/**
	 * Moves from none to right, and from left to none; right stays right. A change marks the touch
	 * as consumed and is applied 200 ms later through the handler.
	 */
	private void selectRightHand()
	{
		if (!isGestureEnabled())
			return;
		final String ONEHAND = "one_hand_none";
		final String LEFT = "one_hand_left";
		final String RIGHT = "one_hand_right";

		SettingsStore sp = SettingsStore.getInstance(getContext());
		String state = sp.getOneHandMode();
		String newState = state;

		if (state.equals(ONEHAND))
		{
			newState = RIGHT;
		}
		else if (state.equals(RIGHT))
		{
		}
		else if (state.equals(LEFT))
		{
			newState = ONEHAND;
		}

		if (!newState.equals(state))
		{
			setTouchConsumedByGesture(true);
			sendSelectionDelayed(newState, 200);
		}
	}

	/**
	 * The mirror of selectRightHand: none goes to left, right goes to none, and left stays left.
	 */
	private void selectLeftHand()
	{
		if (!isGestureEnabled())
			return;
		final String ONEHAND = "one_hand_none";
		final String LEFT = "one_hand_left";
		final String RIGHT = "one_hand_right";

		SettingsStore sp = SettingsStore.getInstance(getContext());
		String state = sp.getOneHandMode();
		String newState = state;

		if (state.equals(ONEHAND))
		{
			newState = LEFT;
		}
		else if (state.equals(LEFT))
		{
		}
		else if (state.equals(RIGHT))
		{
			newState = ONEHAND;
		}

		if (!newState.equals(state))
		{
			setTouchConsumedByGesture(true);
			sendSelectionDelayed(newState, 200);
		}
	}

	@Override
	public void onLongPress(MotionEvent event)
	{
	}

	/**
	 * GestureDetector passes velocities in pixels per second as the third and fourth arguments,
	 * whatever their names here. Example: x going from 500 to 300 with velocity -900 gives a 200
	 * px difference (over 120) and a speed over 200, so selectLeftHand runs. A vertical drift over
	 * 250 px returns false first.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		// A fling is consumed without action while the keyboard is tracking a touch.
		if (mainKeyboardView != null && mainKeyboardView.hasActiveTouch())
		{
			return true;
		}

		try
		{
			if (Math.abs(e1.getY() - e2.getY()) > 250)
			{
				return false;
			}
			if (e1.getX() - e2.getX() > 120 && Math.abs(distanceX) > 200)
			{
				// right to left swipe
				selectLeftHand();
			}
			else if (e2.getX() - e1.getX() > 120 && Math.abs(distanceX) > 200)
			{
				// left to right swipe
				selectRightHand();
			}
			else if (e1.getY() - e2.getY() > 120 && Math.abs(distanceY) > 200)
			{
			}
			else if (e2.getY() - e1.getY() > 120 && Math.abs(distanceY) > 200)
			{
			}
		}
		catch (Exception e)
		{

		}
		return true;
	}

	/**
	 * Each new touch clears the consumed flag that a hand switch set on an earlier touch.
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
		setTouchConsumedByGesture(false);
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	/**
	 * Applies a delayed mode and saves it. It then removes any other pending what = 0 messages, so
	 * later queued switches are dropped.
	 */
	static class DelayedStateHandler extends Handler
	{
		OneHandKeyboardView owner;

		public DelayedStateHandler(OneHandKeyboardView ownerView)
		{
			owner = ownerView;
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				String newState = (String) msg.obj;
				owner.setOneHandState(newState, true);
			}
			removeMessages(msg.what);
		}
	}

	/**
	 * Fills the parent with a translucent black layer and returns true for every touch event. On a
	 * down event it also closes the keyboard popups.
	 */
	class TouchBlockerView extends View
	{
		int width, height;

		public TouchBlockerView(Context context, int w, int h)
		{
			super(context);

			width = w;
			height = h;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Uses the size given at creation, bounded by the parent's measure spec.
			int w = resolveSize(width, widthMeasureSpec);
			int h = resolveSize(height, heightMeasureSpec);
			setMeasuredDimension(w, h);

		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			canvas.drawColor(0xA0000000);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
			{
				if (mainKeyboardView != null)
				{
					mainKeyboardView.dismissPopups();
				}
			}
			return true;
		}
	}
}
