/*
 * Draws the bubble content for DragCharPopup: a background fill, then an arrow, a text glyph or an
 * icon, chosen from the current symbol. The bubble's size is computed once from the screen size
 * and exposed through symbolWidth and symbolHeight, which the popup reads to size and place its
 * window. Nothing is drawn until both a theme and a non-zero symbol are set.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.skin.PopupStyle;
import com.ralnelia.gkbd.util.ArrowDrawable;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;

class DragCharView extends View {
	private PopupStyle theme;
	private char symbol;
	private float symbolTextSize;
	public int symbolWidth;
	public int symbolHeight;

	private ArrowDrawable arrowDrawable;
	/**
	 * Index 0 holds the icon drawn for a space, index 1 the icon drawn for control characters
	 * below space.
	 */
	private Drawable[] iconDrawables=new Drawable[2];

	public DragCharView(Context context) {
		super(context);
		ResourceResolver resolver = ResourceResolver.getInstance(context);
		this.iconDrawables[0]=resolver.getDrawableByName("drag_char_icon_space", null);
		this.iconDrawables[1]=resolver.getDrawableByName("drag_char_icon_enter", null);

		// Zero means no symbol; onDraw returns early until setSymbol stores a non-zero character.
		symbol = 0;
		Rect bounds = DisplayInfo.getInstance(context).getScreenRect();

		// Width is 15% of the shorter screen side and height is 1.5 times that. On a 1080x1920
		// screen this gives 162 by 243.
		symbolWidth=Math.min(bounds.width(), bounds.height())*15/100;
		symbolHeight=symbolWidth*3/2;

		Paint paint = DrawUtils.obtainPaint(null);
		// Text size fits a square 70% of the bubble width, for example 113.4 px for a width of
		// 162.
		symbolTextSize = DrawUtils.fitTextHeight(paint, symbolWidth*0.7f, symbolWidth*0.7f);
		DrawUtils.recyclePaint(paint);
	}

	public void setTheme(PopupStyle labelTheme) {
		this.theme = labelTheme;
		invalidate();
	}

	public void setSymbol(char description) {
		this.symbol = description;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (theme == null || symbol == 0)
			return;

		Paint paint = DrawUtils.obtainPaint(null);
		RectPool pool = RectPool.getInstance();
		// The pooled rect is scratch space, because the padding below shrinks it in place; it goes
		// back to the pool after drawing.
		PooledRect pr = pool.obtain(0, 0, getWidth(), getHeight());

		try{
			Rect bounds = pr.rect;

			if (theme.bubbleBackground != null) {
				// The color fills the whole canvas before the image is drawn over the full bounds.
				canvas.drawColor(theme.bubbleBackground.color);
				DrawUtils.drawDrawable(canvas, theme.bubbleBackground.image, bounds);
			}

			paint.setColor(theme.bubbleTextColor);
			paint.setTextSize(symbolTextSize);

			// Padding shrinks only the area used by the arrow, text or icon, not the background.
			if (theme.bubblePadding != null) {
				bounds.left += theme.bubblePadding.left;
				bounds.right -= theme.bubblePadding.right;
				bounds.top += theme.bubblePadding.top;
				bounds.bottom -= theme.bubblePadding.bottom;
			}

			switch(symbol){
			case '▲':
			case '▼':
			case '◀':
			case '▶':
				if (arrowDrawable == null)
					arrowDrawable = new ArrowDrawable();
				// These four characters are the ones showArrowForKeyCode sends; ArrowDrawable
				// turns each into a direction.
				arrowDrawable.setDirection(ArrowDrawable.directionFromChar(symbol));
				arrowDrawable.setColor(theme.bubbleTextColor);
				arrowDrawable.setBounds(bounds);
				arrowDrawable.draw(canvas);
				break;
			default:
				// Characters above space are drawn as text. Space and control characters fall
				// through to the icon branch.
				if(symbol>0x20){
					DrawUtils.drawText(canvas, paint, bounds, String.valueOf(symbol), 34);
					break;
				}
				// Space shows the space icon, other control characters the enter icon
				Drawable drawable=symbol==0x20?iconDrawables[0]:iconDrawables[1];
				DrawUtils.drawDrawableCentered(canvas, drawable, bounds,
						60, true);
				break;
			}

		} catch(Exception e){
		}
		// Recycling comes after the catch, so the rect and paint are returned even when drawing
		// throws.
		pool.recycle(pr);
		DrawUtils.recyclePaint(paint);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Reports the fixed bubble size, limited by whatever the parent's measure specs allow.
		setMeasuredDimension(resolveSize(symbolWidth, widthMeasureSpec),
				resolveSize(symbolHeight, heightMeasureSpec));
	}
}
