/*
 * Draws five equal cells, each with a button image in its top 70% and a label below it. Labels
 * come from string resources with English fallbacks. layout reloads them when the default locale
 * language changes and recomputes the cells only on a size or language change. onPress and onMove
 * track the cell under the finger for the highlight. onRelease clears that highlight and acts on
 * the cell under the release point, so sliding off every button sends nothing.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralnelia.gkbd.skin.ButtonStyle;
import com.ralnelia.gkbd.skin.EditToolbarStyle;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.skin.Theme;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.RectUtils;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.input.koreanlite.TSGlobalIME;

import java.util.Locale;

/**
 * A row of five edit buttons (copy, cut, select, paste, select all); a button's index is the
 * action code passed to performMenuAction.
 */
public class CopyPasteToolbar extends BaseToolbar {
	/**
	 * Filled once, on the first draw that finds an edit toolbar style, in the same order as the
	 * labels.
	 */
	ButtonStyle[] items;
	String[] labels;
	Rect[] itemRects;	
	Rect[] itemButtonRects;
	float labelTextSize;
	int lastWidth;
	int lastHeight;
	int pressedIndex;
	private RectF highlightRect;
	/**
	 * Language the current labels were loaded for, compared with the locale on every layout call.
	 */
	private String language;
	
	public static CopyPasteToolbar obtain(View v) {
		if (instance == null)
			instance = new CopyPasteToolbar(v);
		else
			instance.setView(v);
		return instance;
	}
	
	private CopyPasteToolbar(View v) {
		super(v);
		Context c = getContext();
		pressedIndex = -1;
		labels = new String[5];
		highlightRect = new RectF();		
		ResourceResolver rr = ResourceResolver.getInstance(c);
		for (int i = 0; i < labels.length; i++)
			labels[i] = rr.getStringByName("@string/" + labelKeys[i], defaultLabels[i]);
		language = Locale.getDefault().getLanguage();
	}
	
	@Override
	protected void onKeyboardChanged(Skin skin) {
		
	}
	
	/**
	 * Zeroing lastWidth and lastHeight forces layout to recompute the shared label size for the
	 * new labels.
	 */
	private void refreshLabels() {
		String lang = Locale.getDefault().getLanguage();
		if (lang == null)
			return;
		if (lang.equals(language))
			return;
		ResourceResolver rr = ResourceResolver.getInstance(getContext());
		for (int i = 0; i < labels.length; i++)
			labels[i] = rr.getStringByName("@string/" + labelKeys[i], defaultLabels[i]);
		language = lang;
		lastWidth = 0;
		lastHeight = 0;
	}

	protected void layout(Paint p) {
		refreshLabels();
		int width = getWidth2();
		int height = getHeight2();
		if (itemRects != null && itemButtonRects != null && lastWidth == width && lastHeight == height)
			return;
		if (itemRects == null)
			itemRects = new Rect[5];
		if (itemButtonRects == null)
			itemButtonRects = new Rect[5];
		// Example: width 1083 gives cells 216 wide with 3 spare pixels, so the first three cells
		// are 217 wide.
		int itemWidth = width / itemRects.length;
		int extraWidth = width - (itemRects.length * itemWidth);
		int left = 0;
		String maxText = "";
		float maxWidth = 0;
		for (int i = 0; i < itemRects.length; i++) {
			itemRects[i] = new Rect(left, 0, left + itemWidth, height);
			if (extraWidth > 0) {
				itemRects[i].right++;
				extraWidth--;
			}
			itemButtonRects[i] = new Rect(itemRects[i]);
			itemButtonRects[i].bottom = height * 70 / 100;
			float w = p.measureText(labels[i]);
			if (w > maxWidth) {
				maxWidth = w;
				maxText = labels[i];
			}
			left = itemRects[i].right;
		}			
		// Label band height, the 30% below the button images; e.g. height 100 gives 30. The widest
		// label is fitted to one cell width and this height, so all labels share one size.
		int labelTop = height - itemButtonRects[0].height();
		labelTextSize = DrawUtils.searchTextSize(p, maxText, itemRects[0].width(), labelTop);
	}
	
	@Override
	protected void onDraw2(Canvas canvas) {
		Skin skin = TSGlobalIME.getInstance().loadCurrentSkin();
		if (skin == null)
			return;
		Theme tt = skin.getToolbar();
		if (tt == null || tt.editToolbar == null)
			return;
		Paint p = DrawUtils.obtainPaint((Typeface) null);
		layout(p);		
		EditToolbarStyle et = tt.editToolbar;
		if (items == null) {
			items = new ButtonStyle[5];
			items[0] = et.copyButton;
			items[1] = et.cutButton;
			items[2] = et.selectButton;
			items[3] = et.pasteButton;
			items[4] = et.selectAllButton;
		}
		p.setTextSize(labelTextSize);
		for (int i = 0; i < items.length; i++) {
			Drawable normalImage = items[i].getNormalImage();
			Drawable di = normalImage;
			int textColor = et.textColor;
			if (pressedIndex == i) {
				di = items[i].getOverImage();
				textColor = et.overTextColor;
				// With no distinct over image, a rounded highlight with a radius of 10% of the
				// cell height is drawn behind the cell instead.
				if (di == null || di.equals(normalImage)) {
					p.setColor(skin.getOverBgColor());
					highlightRect.set(itemRects[i].left, itemRects[i].top, itemRects[i].right, itemRects[i].bottom);
					float radius = itemRects[i].height() * 0.1f;
					canvas.drawRoundRect(highlightRect, radius, radius, p);
				}
			}		
			DrawUtils.drawDrawableCentered(canvas, di, itemButtonRects[i], 100, true);
			p.setColor(textColor);
			DrawUtils.drawText(canvas, p, itemRects[i], labels[i], 66);
		}
		DrawUtils.recyclePaint(p);
	}
	
	@Override
	protected boolean onPress(float x, float y) {
		pressedIndex = indexAt(x, y);
		invalidateView();
		return (pressedIndex >= 0);
	}

	@Override
	protected void onMove(float x, float y) {
		int index = indexAt(x, y);
		if (pressedIndex != index) {
			pressedIndex = index;
			invalidateView();
		}
	}

	@Override
	protected void onRelease(float x, float y) {
		// The action uses the cell under the release point rather than pressedIndex, which is
		// cleared first.
		int index = indexAt(x, y);
		pressedIndex = -1;
		invalidateView();
		if (index >= 0) {
			try {
				TSGlobalIME.getInstance().performMenuAction(index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Before the first layout itemRects is null; the exception is caught and -1 is returned.
	 */
	protected int indexAt(float x, float y) {
		try {
			for (int i = 0; i < itemRects.length; i++) {
				if (RectUtils.containsPoint(itemRects[i], (int)x, (int)y))
					return i;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;		
	}
	
	private static CopyPasteToolbar instance;
	/**
	 * Same order as labelKeys, and each position is the index passed to performMenuAction.
	 */
	private static final String[] defaultLabels = {
		"Copy",
		"Cut",
		"Select",
		"Paste",
		"All Select"
	};

	private static final String[] labelKeys = {
		"toolbar_str_copy",
		"toolbar_str_cut",
		"toolbar_str_select",
		"toolbar_str_paste",
		"toolbar_str_selectall"
	};
}
