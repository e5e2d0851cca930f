/*
 * Draws a fixed guide screen: a white line of text near the top and a centered image filling the
 * rest, sized from the screen's dimensions. Layout is lazy: draw calls layout on every pass, which
 * creates the paint and loads the string and drawable once, then recomputes the two rectangles and
 * the text size only when the size differs from the last one laid out.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.input.koreanlite.R;

public class TSEmoticonEditGuideView extends View {
	private String text;
	private Drawable icon;
	private Paint paint;

	private Rect textRect;
	private Rect iconRect;

	private int lastWidth;
	private int lastHeight;
	private float textSize;

	public TSEmoticonEditGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Rect rect = DisplayInfo.getInstance(getContext()).getScreenRect();
		// Width asks for the screen's shorter side and height for the longer side divided by 3.3,
		// e.g. a 1080x1920 screen asks for 1080 by 581 before resolveSize applies the parent's
		// limits.
		int minW = Math.min(rect.width(), rect.height());
		int hH = (int) (Math.max(rect.width(), rect.height()) / 3.3f);

		int prHeight = resolveSize(hH, heightMeasureSpec);
		int prWidth = resolveSize(minW, widthMeasureSpec);

		setMeasuredDimension(prWidth, prHeight);
	}

	@Override
	public void draw(Canvas canvas) {
		layout(getWidth(), getHeight());
		if (textRect == null)
			return;

		paint.setColor(0xffffffff);
		paint.setTextSize(textSize);

		DrawUtils.drawText(canvas, paint, textRect, text, 34);
		DrawUtils.drawDrawableCentered(canvas, icon, iconRect, 100, true);
	}

	private void layout(int width, int height) {
		if (paint == null) {
			paint = new Paint();
			paint.setAntiAlias(true);
		}

		// lastWidth and lastHeight start at 0, so a zero-size view returns here before textRect
		// exists and draw then skips drawing.
		if (lastWidth == width && lastHeight == height) {
			return;
		}

		// The text band is a tenth of the height with half that as padding above and below; for
		// height 580, tH is 58, padding 29, text spans 29..87 and the icon area 116..580.
		int tH = (int) (height / 10f);
		int padding = (int) (tH / 2f);
		if (textRect == null) {
			textRect = new Rect(0, padding, width, padding+tH);
		} else {
			textRect.set(0, padding, width, padding+tH);
		}

		int iTop = padding + tH + padding; 
		if (iconRect == null) {
			iconRect = new Rect(0, iTop, width, height);
		} else {
			iconRect.set(0, iTop, width, height);
		}

		Resources res = getContext().getResources();
		if (text == null) {
			text = res.getString(R.string.edit_emoticon_guide);
		}

		if (icon == null) {
			icon = res.getDrawable(R.drawable.edit_emoticon_guide);
		}
		
		// The text size is fitted to 85% of the icon area's width and to that area's height, not
		// to textRect.
		textSize = DrawUtils.searchTextSize(paint, text, iconRect.width() * 0.85f, iconRect.height());

		lastWidth = width;
		lastHeight = height;
	}
}
