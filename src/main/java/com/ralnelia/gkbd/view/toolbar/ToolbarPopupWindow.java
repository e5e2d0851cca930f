/*
 * Shows a row of four toolbar icons in a popup just above and to the left of an anchor toolbar
 * view, and lets the user pick one by touch. `show()` lays out the items through `prepareItems`,
 * places the popup and asks `ToolbarDismissHandler` to start a fade after two seconds. That fade
 * message starts a `Timer` that lowers the shared alpha until the view posts a hide message back
 * through the same handler. A release over an icon passes the chosen index to the anchor's
 * `selectToolbar`. The icon drawables and the screen-offset array are static, so every instance
 * shares them.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.input.koreanlite.R;

import java.util.Timer;
import java.util.TimerTask;

public class ToolbarPopupWindow extends PopupWindow {

	private Context context;

	private ToolbarView anchor;
	private ToolbarItemView itemView;

	private ToolbarDismissHandler handler;

	/**
	 * Shared by all instances and filled once by the first constructor, indexed as [item][state].
	 * Drawing uses state 0 for idle, 1 for the item under the finger and 2 for the selected item,
	 * matching the column order of `iconResIds`.
	 */
	private static Drawable[][] itemDrawables = null;
	private static Drawable menuBackground = null;
	/**
	 * Scratch array that `show()` reuses to receive the anchor's screen offset.
	 */
	private static int[] location;

	private static final int[][] iconResIds = new int[][] {
		{R.drawable.toolbar_icon_edit_normal, R.drawable.toolbar_icon_edit_over, R.drawable.toolbar_icon_edit_select},
		{R.drawable.toolbar_icon_drag_normal, R.drawable.toolbar_icon_drag_over, R.drawable.toolbar_icon_drag_select},
		{R.drawable.toolbar_icon_arrow_normal, R.drawable.toolbar_icon_arrow_over, R.drawable.toolbar_icon_arrow_select},
		{R.drawable.toolbar_icon_number_normal, R.drawable.toolbar_icon_number_over, R.drawable.toolbar_icon_number_select},
	};

	public ToolbarPopupWindow(ToolbarView anchorView) {
		super(anchorView.getContext());

		Resources res = anchorView.getContext().getResources();

		// Only the first instance loads the drawables, using its own context's `Resources`; later
		// popups reuse them.
		if (itemDrawables == null) {
			itemDrawables = new Drawable[4][];

			for (int i = 0; i < itemDrawables.length; ++i) {
				itemDrawables[i] = new Drawable[3];

				for (int j = 0; j < itemDrawables[i].length; ++j) {
					itemDrawables[i][j] = res.getDrawable(iconResIds[i][j]);
				}
			}

			menuBackground = res.getDrawable(R.drawable.toolbar_menu_bg);
		}

		if (location == null) {
			location = new int[2];
		}

		context = anchorView.getContext();
		anchor = anchorView;
		handler = new ToolbarDismissHandler(this);

		setTouchable(true);
		setBackgroundDrawable(null);

		itemView = new ToolbarItemView(this);
		setContentView(itemView);
	}
	
	/**
	 * Draws the icons and hit-tests touches. `itemOrder` maps a slot position to an item index;
	 * `prepareItems` sets it to the identity order 0..3.
	 */
	static class ToolbarItemView extends View {
		private int[] itemOrder;
		private Rect[] itemRects;
		private int selectedItem = 0;
		private int hoverItem = -1;
		private int contentWidth;
		private int contentHeight;
		/**
		 * Opacity from 0 to 255, applied to the background, the icons and the divider lines.
		 */
		private int alpha;
		private ToolbarPopupWindow owner;

		private Timer fadeTimer;

		public ToolbarItemView(ToolbarPopupWindow p) {
			super(p.context);
			owner = p;
			contentWidth = 0;
			contentHeight = 0;
			alpha = 255;
		}

		public int getContentWidth() {
			return contentWidth;
		}

		public int getContentHeight() {
			return contentHeight;
		}

		/**
		 * Resets any fade, then lays the four slots out left to right. Example with an anchor
		 * height of 65: `contentHeight` is 83, each rect is 83 wide and 65 high, and the lefts are
		 * 0, 85, 170 and 255, giving a width of 338. If 90% of the screen is only 270, then `dw` =
		 * (270 - 3*2)/4 = 66 and the lefts become 0, 68, 136 and 204.
		 */
		public void prepareItems(int selectedItem, int height) {
			resetAlpha();

			this.selectedItem = selectedItem;
			this.hoverItem = -1;

			this.itemOrder = new int[4];

			for (int i = 0; i < itemOrder.length; ++i) {
				this.itemOrder[i] = i;
			}

			contentHeight = height * 83 / 65;

			// The existing `Rect` array is kept when its length still matches, so repeated shows
			// do not reallocate.
			if (itemRects != null)
				if (itemRects.length != itemOrder.length)
					itemRects = null;
			
			if (itemRects == null)
				itemRects = new Rect[itemOrder.length];
			
			// resize icons
			final int itemHeight = contentHeight;
			final int itemPadding = 2;
			final int itemNaturalWidth = itemHeight;

			final int itemHeight2 = contentHeight - 18;

			int left = 0;
			for (int i = 0; i < itemOrder.length; ++i) {
				if (itemRects[i] == null)
					itemRects[i] = new Rect(left, 0, left + itemNaturalWidth, itemHeight2);
				else
					itemRects[i].set(left, 0, left + itemNaturalWidth, itemHeight2);

				left += itemNaturalWidth + itemPadding;
			}

			DisplayInfo info = DisplayInfo.getInstance(getContext());

			// Removes the padding added after the last item, so the width ends at the last rect's
			// right edge.
			left -= itemPadding;

			contentWidth = left;

			int maxWidth = (int)(info.getScreenRect().width() * 0.9f);

			if (contentWidth > maxWidth) {
				contentWidth = maxWidth;

				int dw = contentWidth - (itemOrder.length - 1) * itemPadding;

				dw /= itemOrder.length;

				left = 0;

				for (int i = 0; i < itemOrder.length; ++i) {
					itemRects[i].left = left;
					itemRects[i].right = left + dw;

					left += dw + itemPadding;
				}
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Below alpha 30 nothing is drawn; the fade hides the popup once alpha reaches 30 or
			// less.
			if (alpha < 30)
				return;

			if (itemOrder == null)
				return;

			final int n = itemOrder.length;

			if (menuBackground != null) {
				menuBackground.setAlpha(alpha);
				DrawUtils.drawDrawableAt(canvas, menuBackground, 0, 0, contentWidth, contentHeight);
			}

			int state = 0;
			Drawable drawable = null;
			
			int x;
			int y1, y2;

			// Dividers run from 20% to 100% of 90% of (height - 18). With a height of 83, `py1` is
			// 58.5, giving y1 = 11 and y2 = 58.
			float py1 = (getHeight() - 18) * 0.9f;

			y1 = (int)(py1 * 0.2f);
			y2 = (int)py1;

			// Puts alpha into the top byte of an ARGB colour, so the dividers fade together with
			// the icons.
			int lineColor = (alpha << 24) | 0x00abafb6;
			Paint paint = DrawUtils.obtainPaint((Typeface)null);
			paint.setColor(lineColor);
			
			for (int i = 0; i < n; ++i) {
				// Hover takes precedence over selection, so a pressed selected item shows its
				// hover image.
				if (hoverItem == itemOrder[i])
					state = 1;
				else if (selectedItem == itemOrder[i])
					state = 2;
				else
					state = 0;
				
				drawable = itemDrawables[itemOrder[i]][state];
				drawable.setAlpha(alpha);
				
				DrawUtils.drawDrawableCentered(canvas, drawable, itemRects[i], 90, true);
			
				x = itemRects[i].right;
				
				canvas.drawRect(x, y1, x + 2, y2, paint);
			}
			
			DrawUtils.recyclePaint(paint);
			paint = null;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec),
					resolveSize(contentHeight, heightMeasureSpec));
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// A touch during a running fade restores full opacity and stops the fade.
			if (fadeTimer != null)
				resetAlpha(); 
			
			if (itemRects == null)
				return false;

			boolean consumed = false;

			int hitItem = itemAt(hitTest(ev.getX(), ev.getY()));
			int action = ev.getAction();

			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				hoverItem = hitItem;
				// DOWN is consumed only when it lands on an icon, so touches elsewhere are not
				// claimed. MOVE is always consumed, and moving onto a gap sets the hover to -1.
				consumed = (action == MotionEvent.ACTION_DOWN) ? (hoverItem >= 0) : true;
				break;
			case MotionEvent.ACTION_UP:
				// The item is committed on release only if the finger was still over it, so
				// dragging off an icon before lifting cancels the choice.
				int pressedItem = hoverItem;

				hoverItem = -1;

				if (pressedItem >= 0) {
					selectedItem = pressedItem;
					owner.anchor.selectToolbar(selectedItem);
				}

				consumed = true;
				break;
			}

			invalidate();

			return consumed;
		}

		private void resetAlpha() {
			stopFade();
			alpha = 255;
		}
		
		private void stopFade() {
			owner.handler.cancelFade();
			
			if (fadeTimer != null) {
				fadeTimer.cancel();
				fadeTimer = null;
			}
		}
		
		/**
		 * Runs on the timer's own thread, hence `postInvalidate`. Alpha drops by 10 every 10 ms
		 * starting at once: from 255 it reaches 25 on the 23rd tick (about 230 ms). The timer then
		 * stops and a hide is posted to the handler's thread 10 ms later. Always returns true.
		 */
		public boolean startFade() {
			resetAlpha();
			fadeTimer = new Timer();
			
			fadeTimer.schedule(new java.util.TimerTask() {
				@Override
				public void run() {
					alpha -= 10;
					
					if (alpha <= 30) {
						stopFade();
						owner.handler.postHide(10);
					} else
						postInvalidate();
				}
			}, 0L, 10L ); /* fade out in steps of 10 every 10ms */

			return true;
		}

		private int itemAt(int index) {
			int n = itemOrder == null ? 0 : itemOrder.length;

			return (index >= 0 && index < n) ? itemOrder[index] : -1;
		}

		/**
		 * Both edges are inclusive and the first match wins. The 2-pixel gaps between rects return
		 * -1, as does any y outside the view.
		 */
		private int hitTest(float x, float y) {
			if (itemRects == null)
				return -1;

			if (y < 0 || y >= getHeight())
				return -1;

			for (int i = 0; i < itemRects.length; ++i) {
				if (x < itemRects[i].left || x > itemRects[i].right)
					continue;

				return i;
			}

			return -1;
		}
	}

	public void show(int selectedItem) {
		itemView.prepareItems(selectedItem, anchor.getHeight());

		int width, height, x, y;

		anchor.getOffsetOnScreen(location);

		width = itemView.getContentWidth();
		height = itemView.getContentHeight();

		// Puts the popup's right edge at the offset's x and its bottom at the offset's y, then
		// moves it 9 px down. With an offset of (400, 1000), a width of 338 and a height of 83,
		// the popup lands at (62, 926).
		x = location[0] - width;
		y = location[1] - height;

		y += 9;

		if (isShowing()) {
			update(x, y, width, height);
		} else {
			setWidth(width);
			setHeight(height);

			showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, y);
		}

		// `scheduleFade` removes any pending fade message first, so each `show` restarts the
		// two-second countdown.
		handler.scheduleFade(2000L);
	}

	public void hide() {
		if (itemView != null)
			itemView.stopFade();
		
		if (isShowing())
			dismiss();
	}

	/**
	 * Message 0 hides the popup and message 1 starts the fade. `cancelFade` removes only pending
	 * fade messages, never a pending hide.
	 */
	static class ToolbarDismissHandler extends Handler {
		private ToolbarPopupWindow owner;

		public ToolbarDismissHandler(ToolbarPopupWindow p) {
			owner = p;
		}

		public void postHide(long delay) {
			sendMessageDelayed(obtainMessage(0), delay);
		}

		public void cancelFade() {
			removeMessages(1);
		}

		public void scheduleFade(long delay) {
			cancelFade();
			sendMessageDelayed(obtainMessage(1), delay);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				owner.hide();
			} else if (msg.what == 1) {
				if (owner.itemView != null)
					owner.itemView.startFade();
			}
			
			super.handleMessage(msg);
		}
	}
}
