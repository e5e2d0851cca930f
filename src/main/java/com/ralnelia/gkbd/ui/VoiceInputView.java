/*
 * Shows a voice-input panel that drives a VoiceRecognizer and hands recognized text back through a
 * KeyPopup.Callback. restart posts a delayed message to the handler, which creates the recognizer
 * if needed and starts listening. The recognizer then calls back onStateChanged, onLevelChanged,
 * onAudioBuffer and onResults, which update the shared state, level, waveBitmap and candidates
 * fields and invalidate the view. onDraw renders those fields: a status text and icon chosen by
 * state, the waveform bitmap, and whichever retry and cancel buttons are enabled. Touches on the
 * buttons, and button clicks in the candidate dialog, go through handleButtonAction, where retry
 * restarts listening and cancel reports null to the callback.
 */
package com.ralnelia.gkbd.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.RectUtils;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;
import com.ralnelia.gkbd.view.popup.ListMenuDialog;

import java.util.ArrayList;
import java.util.List;

class VoiceInputView extends View implements VoiceRecognizer.Listener, ListMenuDialog.Listener {
	private Skin session;

	private View anchorView;

	private int measuredWidth;
	private int measuredHeight;
	private KeyPopup.Callback listener;

	private Drawable backgroundDrawable;
	/**
	 * Seven level icons loaded in the constructor; onLevelChanged keeps level as an index into
	 * this list, from 0 to 6.
	 */
	private ArrayList<Drawable> levelDrawables;
	private Drawable micSlashDrawable;
	private Drawable cautionDrawable;
	/**
	 * Index 0 is the normal button background and index 1 the pressed one, chosen in drawButton.
	 */
	private Drawable[] buttonDrawables;

	private VoiceRecognizer recognizer;
	/**
	 * Id of the button under the finger, or -1 when none is pressed; setState and ACTION_UP reset
	 * it to -1.
	 */
	private int pressedId;

	/**
	 * Indexes statusTexts in onDraw, so it must stay between 0 and 3: 0 ready, 1 speak now, 2
	 * recognizing, 3 results or no match.
	 */
	private int state;
	private int level;

	private String[] statusTexts;
	private float statusTextSize;
	/**
	 * Set by onResults only from a non-empty list and cleared by restart; the candidate dialog
	 * reads it through getItemCount and getItemText.
	 */
	private ArrayList<String> candidates;

	private float buttonTextSize;
	private InputConnection inputConnection;
	private EditorInfo editorInfo;
	private String language;
	private VoiceButton[] buttons;
	private ListMenuDialog popup;
	private Rect iconBounds;
	private Rect textBounds;
	private Rect buttonBounds;

	private Bitmap waveBitmap;

	/**
	 * These ids double as indexes into buttons, so buttons[retryId] and buttons[cancelId] depend
	 * on this order.
	 */
	private final int retryId = 0;
	private final int cancelId = 1;

	/**
	 * A retry or cancel button that is neither drawn nor hit by touches until enabled; bounds
	 * stays null until setBounds is first called.
	 */
	class VoiceButton {
		public int buttonId;
		private String label;
		private String defaultText;
		public Rect bounds;
		public boolean enabled;

        public VoiceButton(int id, String label, String defaultText) {
			buttonId = id;
			this.label = label;
			this.defaultText = defaultText;

			bounds = null;
			enabled = false;
		}
		/**
		 * Looks up the label as a string resource by name, falling back to defaultText.
		 */
		public String getLabel(Context context) {
			return ResourceResolver.getInstance(context).getStringByName(label,
					defaultText);
		}
		public void setEnabled(boolean isEnabled) {
			enabled = isEnabled;
		}
		public void setBounds(Rect r) {
			setBounds(r.left, r.top, r.right, r.bottom);
		}
		/**
		 * Reuses the existing Rect once created, so a caller can pass a pooled Rect and recycle it
		 * right after, as setState does.
		 */
		public void setBounds(int left, int top, int right, int bottom) {
			if (bounds != null) {
				bounds.set(left, top, right, bottom);
			} else {
				bounds = new Rect(left, top, right, bottom);
			}
		}
	}

	public VoiceInputView(Context context, View anchor,
			KeyPopup.Callback callback) {
		super(context);
		anchorView = anchor;
		listener = callback;
		ResourceResolver res = ResourceResolver.getInstance(context);

		backgroundDrawable = res.getDrawableByName("voice_input_bg", null);
		levelDrawables = new ArrayList<Drawable>();
		// Loads voice_input_speak_now_level0 through level6; the list size sets the top level in
		// onLevelChanged.
		for (int i = 0; i < 7; i++) {
			levelDrawables.add(res.getDrawableByName(
					"voice_input_speak_now_level" + i, null));
		}
		micSlashDrawable = res.getDrawableByName("voice_input_mic_slash", null);
		cautionDrawable = res.getDrawableByName("voice_input_caution", null);

		buttonDrawables = new Drawable[2];
		buttonDrawables[0] = res.getDrawableByName("voice_input_op_btn_normal",
				null);
		buttonDrawables[1] = res
				.getDrawableByName("voice_input_op_btn_over", null);

		buttons = new VoiceButton[2];
		buttons[0] = new VoiceButton(retryId,
				"@string/btn_retry_voice_input", "Retry");
		buttons[1] = new VoiceButton(cancelId,
				"@string/dlg_change_keyboard_btn_cancel", "Cancel");
		pressedId = -1;
	}

	/**
	 * Listening starts 500 ms later, when the handler receives message 0.
	 */
	public void restart() {
		if (candidates != null) {
			candidates = null;
		}
		handler.sendEmptyMessageDelayed(0, 500);
	}

	/**
	 * Stops and destroys the recognizer, frees the waveform bitmap and dismisses the candidate
	 * dialog; a later restart builds a new recognizer.
	 */
	public void reset() {
		level = 0;
		try {
			if (recognizer != null) {
				recognizer.stopListening();
			}
		} catch (Exception exception) {
		}
		// Kept in its own try so destroy still runs when stopListening throws.
		try {
			if (recognizer != null) {
				recognizer.destroy();
			}
		} catch (Exception exception) {
		}
		recognizer = null;

		if (waveBitmap != null) {
			waveBitmap.recycle();
			waveBitmap = null;
		}

		if (popup != null) {
			popup.dismiss();
		}
		popup = null;
	}

	/**
	 * Cancel is enabled on every call; in state 3 retry and cancel split the button area,
	 * otherwise cancel alone fills it.
	 */
	public void setState(int newState) {
		state = newState;
		try {
			buttons[cancelId].setEnabled(true);
			if (state == 3) {
				buttons[retryId].setEnabled(true);
				RectPool rectPool = RectPool.getInstance();

				PooledRect pooledRect = rectPool.obtainEmpty();
				Rect temp = pooledRect.rect;
				RectUtils.scaleAroundCenter(buttonBounds, 45, 100, temp);
				int w = temp.width();
				// Example: buttonBounds from 0 to 200 scaled to 45 percent gives w 90; left
				// becomes (0 + 100 - 90) / 2 = 5, so retry spans 5 to 95 and cancel, shifted by
				// half the width, spans 105 to 195.
				temp.left = buttonBounds.left + (buttonBounds.left + buttonBounds.right) / 2 - w;
				temp.left = temp.left / 2;
				temp.right = temp.left + w;
				buttons[retryId].setBounds(temp);
				temp.left += buttonBounds.width() / 2;
				temp.right = temp.left + w;
				buttons[cancelId].setBounds(temp);

				rectPool.recycle(pooledRect);
			} else {
				buttons[retryId].setEnabled(false);
				buttons[cancelId].setBounds(buttonBounds);
			}
			// Clears the press so a stale highlight does not survive the button change.
			pressedId = -1;
		} catch (Exception exception) {
		}
		invalidate();
	}

	// Loads the status texts and fits the text size to the longest one
    private void layoutStatusText(Paint paint) {
		// The strings are reloaded and the size recomputed only on the first call or when the
		// resolved ready text no longer matches the stored one.
		ResourceResolver res = ResourceResolver.getInstance(getContext());

		String ready = res.getStringByName("@string/voice_input_ready",
				"Ready!!");

		boolean nullOrChanged;
		if (statusTexts == null) {
			statusTexts = new String[4];
			nullOrChanged = true;
		} else {
			nullOrChanged = (statusTexts[0] == null)
                    || (!ready.equals(statusTexts[0]));
		}
		if (nullOrChanged) {
			statusTexts[0] = ready;
			statusTexts[1] = res.getStringByName("@string/voice_input_speeknow",
					"Speek Now");
			statusTexts[2] = res.getStringByName("@string/voice_input_recognize",
					"Recognizing");
			statusTexts[3] = res.getStringByName("@string/voice_input_noresult",
					"No match result");

			// Measures each text with the current paint to find the widest, then searches a size
			// that fits it into 80 percent of the text width and 40 percent of its height.
			float w = 0.0f;
			int index = 0;
			for (int i = 0; i < statusTexts.length; i++) {
				float textw = paint.measureText(statusTexts[i]);
                if (textw > w) {
                    w = textw;
                    index = i;
                }
			}
			statusTextSize = DrawUtils.searchTextSize(paint,
					statusTexts[index], textBounds.width() * 0.8f,
					textBounds.height() * 0.4f);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final Paint paint = DrawUtils.obtainPaint(null);

		String text = null;
		Drawable icon = null;
		layoutStatusText(paint);
		try {
			DrawUtils.drawDrawableAt(canvas, backgroundDrawable, 0, 0,
					getWidth(), getHeight());
			// In state 3 with candidates, text is cleared and no icon is set; without candidates
			// the caution icon and no-result text show.
			text = statusTexts[state];
			switch (state) {
			case 0: {
				icon = levelDrawables.get(0);
				break;
			}
			case 1: {
				icon = levelDrawables.get(level);
				break;
			}
			case 3: {
                if (candidates == null || candidates.size() < 1) {
                    icon = cautionDrawable;
                    break;
                }
                else {
                    text = null;
                }
			}
			default:
				break;
			}

			DrawUtils.drawDrawable(canvas, icon, iconBounds);
			if (text != null) {
				paint.setTextSize(statusTextSize);
				paint.setColor(0xFFFFFFFF);
				DrawUtils.drawText(canvas, paint, textBounds, text, 34);
			}

			// The slash is drawn over the first level icon to mark the ready state.
			if (state == 0) {
				DrawUtils.drawDrawable(canvas, micSlashDrawable, iconBounds);
			}

			for( int i = 0 ; i < buttons.length ; i++ )
				drawButton(canvas, paint, buttons[i], pressedId == buttons[i].buttonId );

			if( waveBitmap != null ){
				// Draw wave
				if( state == 2 || ( state == 3 && candidates != null && candidates.size() > 0 )){
					int x = ( getWidth() - waveBitmap.getWidth() ) / 2;
					int y = iconBounds.top;
					canvas.drawBitmap(waveBitmap, x, y, paint );
				}
			}

		} catch (Exception ex) {
		}

		// Returned to DrawUtils even when drawing throws, since the exception is swallowed above.
		DrawUtils.recyclePaint(paint);
	}

    protected void drawButton(Canvas canvas, Paint textPaint, VoiceButton button, boolean pressed) {
		if (button == null) {
			return;
		}
		if (!button.enabled) {
			return;
		}
        try {
            Drawable buttonDrawable = pressed ? buttonDrawables[1] : buttonDrawables[0];

            textPaint.setColor(pressed ? 0xFF000000 : 0xFFFFFFFF);
            textPaint.setTextSize(buttonTextSize);

            DrawUtils.drawDrawable(canvas, buttonDrawable, button.bounds);
            DrawUtils.drawText(canvas, textPaint, button.bounds,
                    button.getLabel(getContext()), 34);
        } catch (Exception ex) {
        }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a skin the view measures as a plain View; otherwise it asks for measuredWidth
		// and measuredHeight within the parent's limits.
		if (session == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec),
				resolveSize(measuredHeight, heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		int action = motionEvent.getAction();
		float x = motionEvent.getX();
		float y = motionEvent.getY();

		// Hit-tests only enabled buttons; result stays -1 when the touch misses them all.
		int result = -1;
		for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].enabled && RectUtils.containsPoint(buttons[i].bounds, (int)x, (int)y)) {
                result = buttons[i].buttonId;
                break;
            }
		}
		switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            pressedId = result;
            invalidate();
            break;
        // Fires the button pressed at the last DOWN or MOVE, so a finger moved off every button
        // before lifting triggers nothing.
        case MotionEvent.ACTION_UP:
            if( pressedId >= 0 ){
                result = pressedId;
                pressedId = -1;
                handleButtonAction(result);
            }
            invalidate();
            break;
		}
		return true;
	}

    /**
     * Retry restarts listening; cancel sends null to onKeySelected.
     */
    protected void handleButtonAction(int buttonId) {
        if (buttonId == retryId) {
            restart();
        }
        else if (buttonId == cancelId && listener != null) {
            listener.onKeySelected(null);
        }
    }

	@Override
	public void onStateChanged(int state) {
        // Only states 0 to 3 are forwarded to setState, which keeps state a valid statusTexts
        // index; other values are ignored.
        switch (state) {
        case 0: {
            setState(0);
            break;
        }
        case 1: {
            setState(1);
            break;
        }
        case 2: {
            setState(2);
            break;
        }
        case 3: {
            setState(3);
            break;
        }
        default:
            break;
        }
        invalidate();
	}

	// draw wave
	@Override
	public void onAudioBuffer(byte[] speek, int offset, int len) {
		int skipInterval, tickNum;

        Paint paint = DrawUtils.obtainPaint(null);
		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAlpha(144);
        paint.setPathEffect(new CornerPathEffect(3));
		// len is clamped to the buffer, made relative to offset and halved to count 16-bit
		// samples.
		int maxLen = speek.length;
		if (len > maxLen) {
			len = maxLen;
		}
		len -= offset;
		len /= 2;

		if (len <= 0)
			return;

		// At most 200 points are plotted: for 500 samples, skipInterval is 500 * 2 / 200 = 5 and
		// tickNum is 200; shorter buffers step 2 bytes per sample.
		if (len > 200) {
			skipInterval = len * 2 / 200;
			tickNum = 200;
		} else {
			skipInterval = 2;
			tickNum = len;
		}

		// combine two bytes into a signed 16-bit sample
		int wave[] = new int[tickNum];
		for (int i = 0; i < tickNum; i++) {
			wave[i] = speek[offset] << 8 | speek[offset + 1];
			// Sign-extends bit 15 so negative samples plot below the centre line.
			if ((wave[i] & 0x8000) != 0) {
				wave[i] |= 0xFFFF0000;
			}
			offset += skipInterval;
		}
		RectPool rectPool = RectPool.getInstance();
		PooledRect pooledRect = rectPool.obtainFrom(iconBounds);
		Rect waveBound = pooledRect.rect;
		waveBound.left = 5;
		waveBound.right = getWidth() - 10;
		int width = waveBound.width();
		int height = waveBound.height();
        // scaleY maps the full 16-bit range onto the bitmap height, and timeUnit spreads the
        // points across its width.
        double scaleY = height / 65535.0d;
        double timeUnit = width / (double)tickNum;
		Bitmap bm = Bitmap.createBitmap(waveBound.width(), waveBound.height(),
				Bitmap.Config.ARGB_8888);
		rectPool.recycle(pooledRect);

		Canvas canvas = new Canvas(bm);
		Path path = new Path();
		// Moving the origin to mid-height and negating each sample puts zero in the middle with
		// positive values drawn upward.
		canvas.translate(0, height/2);
		path.moveTo(0.0f, 0.0f);
        double time = timeUnit;
		int data;
		for (int i = 0; i < tickNum; i++) {
			data = wave[i];
            path.lineTo((int) time, (int) (data * scaleY * -1));
			time += timeUnit;
		}
        // Example: width 290 with 200 points gives timeUnit 1.45, so the stroke is max(1, 1) = 1;
        // above 4 pixels per point it is fixed at 3.
        if (timeUnit > 4) {
			paint.setStrokeWidth(3.0f);
		} else {
            paint.setStrokeWidth(Math.max(1, (int)(timeUnit - 0.05d)));
		}
		canvas.drawPath(path, paint);

		// The previous bitmap is recycled before being replaced, and setState(2) switches to
		// recognizing so onDraw shows the new wave.
		if( waveBitmap != null ){
			waveBitmap.recycle();
			waveBitmap = null;
		}
		waveBitmap = bm;

		setState(2);

		DrawUtils.recyclePaint(paint);
	}

	@Override
	public void onResults(List<String> temp) {
		// Enters state 3 first so the retry button is enabled and laid out; candidates is replaced
		// only by a non-empty list.
		setState(3);

		if (temp != null) {
			int count = temp.size();
			if (count > 0) {
                candidates = new ArrayList<String>();
				for (int i = 0; i < count; i++) {
					candidates.add(temp.get(i));
				}
			}
		}
		if (candidates != null) {
			// A single candidate is committed directly; several open a dialog listing them
			// together with the retry and cancel buttons.
			if (candidates.size() == 1) {
				if (listener != null) {
					listener.onKeySelected(candidates.get(0));
				}
			} else {
				// Any open dialog is dismissed first so only one is shown.
				if (popup != null) {
					popup.dismiss();
					popup = null;
				}
				popup = new ListMenuDialog(getContext(), "", anchorView, this);

				for (int i = 0; i < buttons.length; i++) {
					popup.addButton(buttons[i].getLabel(getContext()),
							buttons[i].buttonId);
				}
				popup.show();
			}
		}
	}

	@Override
	public void onIdle() {
		setState(0);
	}

	@Override
	public void onLevelChanged(float minDb, float maxDb, float db) {
        // Maps db linearly into 0..6: with minDb -2, maxDb 10 and db 4, the range is 12, the
        // offset 6, and level is 6 * 6 / 12 = 3.
        int nLevel = levelDrawables.size() - 1;
		float db_range = maxDb - minDb;
		float curdb_range = db - minDb;
        if (curdb_range >= db_range) {
			level = nLevel;
        }
		else if (curdb_range <= 0) {
			level = 0;
		}
		else {
			level = (int)(curdb_range * nLevel / db_range);
			if (level < 0) {
				level = 0;
			}
			if (level > nLevel) {
				level = nLevel;
			}
		}
		invalidate();
	}

	/**
	 * Receives the delayed message posted by restart on the thread that created the view.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Creates the recognizer on first use or after reset, then listens in the chosen
			// language, adding English as a second choice unless the language already is English.
			level = 0;
			if (recognizer == null) {
				recognizer = new VoiceRecognizer(getContext(), VoiceInputView.this);
			}
			String[] languages;
			if ("en".equals(language)) {
                languages = new String[] { VoiceInputView.this.language };
			} else {
                languages = new String[] { VoiceInputView.this.language, "en" };
			}
			recognizer.startListening(new VoiceInputRequest(
					inputConnection, editorInfo, language, languages), language, 5);
		}
	};

    @Override
    public void onItemSelected(ListMenuDialog dialog, int which) {
        // which indexes candidates; a null list or out-of-range index is swallowed and nothing is
        // sent.
        try {
            String text = candidates.get(which);
            listener.onKeySelected(text);
        } catch (Exception ex) { }
    }

	@Override
	public void onButtonClick(ListMenuDialog dialog, int buttonId) {
		// Tears down the recognizer and dialog before acting, so retry starts with a fresh
		// recognizer.
		reset();
        handleButtonAction(buttonId);
	}

	@Override
	public int getItemCount(ListMenuDialog dialog) {
		// Reports 0 items when candidates is null.
		try {
			return candidates.size();
		} catch (Exception ex) {
			return 0;
		}
	}

	@Override
	public String getItemText(ListMenuDialog dialog, int index) {
		// Returns null for a missing list or an index out of range.
		try {
			return candidates.get(index);
		} catch (Exception ex) {

		}
		return null;
	}
}
