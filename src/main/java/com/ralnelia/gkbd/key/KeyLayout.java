/*
 * Parses one keyboard layout from JSON into rows of key definitions and lays those keys out on
 * screen. parseJson builds every row first, then applies the abcd_chars labels, key overrides and
 * long-press lists, all of which look keys up across all rows. Each row has state flags, and
 * setState rebuilds visibleRows to hold only the rows whose flag matches the current state.
 * Lookup, hit-testing and layout work only on visibleRows. layoutKeys gives pixel bounds to the
 * visible rows and keys and then runs measureLabels, which stores one fitted text size per special
 * key code; getFittedWidth later returns these sizes for drawing.
 */
package com.ralnelia.gkbd.key;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.language.LanguageInfo;
import com.ralnelia.gkbd.language.LanguageList;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.util.RectUtils;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.util.StringUtils;
import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;
import com.ralnelia.input.koreanlite.TSGlobalIME;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyLayout {
    public String automata;
    public String automataParam;
    public String languageCode;
    public String variant;
    public String layoutName;
    public String landscapeFile;
    public String portraitFile;
    public boolean allowShiftLock;
    public boolean allowAutoCap;
    private boolean narrowSpace;
    private Context context;
    private int currentState;
    private String displayName;
    private String cachedLabel;
    private String cachedName;
    private LanguageInfo languageSetting;
    private Rect bounds;
    private boolean measured;
    private int cachedWidth;
    private int cachedHeight;
    private float defaultWidth;
    private float topLabelWidth;
    private float symbolKeyWidth;
    private float counterWidth;
    private float dotWidth;
    private float searchWidth;
    private float hanjaWidth;
    private float symbolWidth;
    private String sizeLabel;
    private float labelSizeRatio;
    private KeyRow[] rows;
    private KeyRow[] visibleRows;
    /**
     * Default long-press labels for key code 123, applied by updateVisibleRows when that key has
     * none of its own.
     */
    private static final String[] SYMBOLS = {
            "♥", "♡", "▷", "▶", "♤", "♠", "♧", "♣",
            "☜", "☞", "♩", "♪", "♬", "→", "←", "↑",
            "↓", "↔", "™", "▣", "◈", "※", "☆", "★",
    };
    public boolean isNarrowSpace() {
        return narrowSpace;
    }

    /**
     * Builds a layout under a new name from the fields of an existing one. The display name is
     * looked up again for the new name, and the language setting and label caches start empty, so
     * they are resolved again on first use. Rows are deep-copied through KeyRow.copy, so edits to
     * the copy's keys do not reach the original. The bounds field, however, holds the same Rect
     * object as the original. setState runs last because it needs the copied rows to build
     * visibleRows.
     */
    public static KeyLayout copyWithName(KeyLayout original, String newName) {
        KeyLayout copy = new KeyLayout(original.context, newName);
        copy.automata = original.automata;
        copy.automataParam = original.automataParam;
        copy.defaultWidth = original.defaultWidth;
        copy.topLabelWidth = original.topLabelWidth;
        copy.symbolKeyWidth = original.symbolKeyWidth;
        copy.counterWidth = original.counterWidth;
        copy.dotWidth = original.dotWidth;
        copy.searchWidth = original.searchWidth;
        copy.hanjaWidth = original.hanjaWidth;
        copy.symbolWidth = original.symbolWidth;
        copy.bounds = original.bounds;
        copy.languageCode = original.languageCode;
        copy.variant = original.variant;
        copy.sizeLabel = original.sizeLabel;
        copy.labelSizeRatio = original.labelSizeRatio;
        copy.landscapeFile = original.landscapeFile;
        copy.portraitFile = original.portraitFile;
        copy.allowShiftLock = original.allowShiftLock;
        copy.allowAutoCap = original.allowAutoCap;
        copy.narrowSpace = original.narrowSpace;
        copyRows(original, copy);
        copy.setState(original.currentState);
        return copy;
    }

    /**
     * Does nothing when the source has no rows, so the copy keeps whatever rows it already had. An
     * existing destination array is reused only if it already has the same length.
     */
    private static void copyRows(KeyLayout src, KeyLayout dst) {
        if (src.rows == null || src.rows.length == 0) {
            return;
        }
        int rowCount = src.rows.length;
        if (dst.rows == null || dst.rows.length != rowCount) {
            dst.rows = new KeyRow[rowCount];
        }
        for (int i = 0; i < rowCount; i++) {
            dst.rows[i] = KeyRow.copy(src.rows[i]);
        }
    }

    /**
     * The default state comes from ImeModes, but visibleRows is still null at this point, so the
     * first setState or updateVisibleRows call always builds it.
     */
    protected KeyLayout() {
        this.sizeLabel = "W";
        this.labelSizeRatio = 1f;
        this.allowShiftLock = true;
        this.allowAutoCap = true;
        this.narrowSpace = false;
        this.currentState = ImeModes.getDefaultMode(false);
    }

    protected KeyLayout(Context context, String name) {
        this();
        this.context = context;
        this.layoutName = name;
        loadDisplayName(this.context, name);
    }

    /**
     * The file name doubles as the layout name, and its underscore-separated parts give
     * languageCode and variant inside parseJson.
     */
    public KeyLayout(Context context, JSONObject json, String fileName) throws JSONException {
        this(context, fileName);
        parseJson(json);
    }

    public int getState() {
        return this.currentState;
    }

    public void setState(int state) {
        updateVisibleRows(state);
    }

    /**
     * The early return keeps repeated calls cheap. getKeyAt, getRowKeyCount, layoutKeys and
     * measureLabels all call this method with the unchanged state, so they only rebuild when the
     * state has actually changed. The rows array must already be set, since its length is read
     * here.
     */
    private void updateVisibleRows(int state) {
        if (this.currentState == state && this.visibleRows != null) {
            return;
        }
        this.currentState = state;
        // Indices of matching rows are collected first, so the visibleRows array can be sized
        // exactly before it is filled.
        int[] tempIndices = new int[this.rows.length];
        int count = 0;
        for (int i = 0; i < this.rows.length; i++) {
            KeyRow row = this.rows[i];
            if (row.hasFlag(state)) {
                tempIndices[count] = i;
                count++;
            }
        }
        if (this.visibleRows == null || this.visibleRows.length != count) {
            this.visibleRows = new KeyRow[count];
        }
        for (int i = 0; i < count; i++) {
            this.visibleRows[i] = this.rows[tempIndices[i]];
        }
        // Key 123 gets the default symbol list when it has no long-press labels
        KeyDefinition symKey = findKeyByCode(123);
        if (symKey != null && symKey.getLongCount(false) == 0) {
            symKey.setLongLabels(SYMBOLS, 0, SYMBOLS.length);
        }
        // Clearing measured forces the next layoutKeys call to lay out again, even if the bounds
        // size has not changed.
        this.measured = false;
    }

    private void loadDisplayName(Context context, String layoutName) {
        this.displayName = lookupDisplayName(context, layoutName);
    }

    public void reloadDisplayName(Context context) {
        this.displayName = lookupDisplayName(context, this.layoutName);
        this.cachedLabel = null;
        this.cachedName = null;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Uses the string resource named kbd_name_ plus the layout name when one exists. Otherwise it
     * upper-cases the third underscore part of the name, so "kbd_ko_2set" gives "2SET". If any
     * step throws, the raw layout name is returned unchanged.
     */
    public static String lookupDisplayName(Context context, String layoutName) {
        String key = "@string/kbd_name_" + layoutName;
        try {
            String resolved = ResourceResolver.getInstance(context).getStringByName(key, null);
            layoutName = resolved != null ? resolved : StringUtils.toUpper(getThirdPart(layoutName, layoutName));
        } catch (Exception e) {
        }
        return layoutName;
    }

    /**
     * Returns null when the drawable lookup or load throws.
     */
    public static Drawable loadPreviewDrawable(Context context, String layoutName) {
        Resources res = context.getResources();
        Drawable drawable = null;
        try {
            int id = res.getIdentifier("preview_" + layoutName, "drawable", context.getPackageName());
            return res.getDrawable(id);
        } catch (Exception ex) {
            return drawable;
        }
    }

    /**
     * Flags default to shift lock and auto-cap allowed and a normal-width space bar. The file,
     * automata and label-size string fields keep their current values when their keys are absent.
     * If "row" is missing, rows is left as it was. The passes after row parsing depend on rows
     * existing, because they search it.
     */
    public void parseJson(JSONObject root) throws JSONException {
        allowShiftLock = JsonLoader.getBoolean(root, "allowshiftlock", true);
        allowAutoCap = JsonLoader.getBoolean(root, "allowautocap", true);
        narrowSpace = JsonLoader.getBoolean(root, "narrowspace", false);
        landscapeFile = JsonLoader.getString(root, "forlandscape", landscapeFile);
        portraitFile = JsonLoader.getString(root, "forportrait", portraitFile);
        automata = JsonLoader.getString(root, "automata", automata);
        automataParam = JsonLoader.getString(root, "automataparam", automataParam);
        // Both values come from the layout name and not from the JSON, so "kbd_ko_2set" gives
        // language "ko" and variant "2set". A name with fewer parts keeps the previous value.
        this.languageCode = getSecondPart(this.layoutName, this.languageCode);
        this.variant = getThirdPart(this.layoutName, this.variant);

        sizeLabel = JsonLoader.getString(root, "stringforlabelsize", sizeLabel);
        labelSizeRatio = Float.parseFloat(JsonLoader.getString(root, "labelsizeincratio", "1.0"));

        // Parse rows
        JSONArray rowsArray = null;
        try {
            rowsArray = root.getJSONArray("row");
        } catch (Exception ex) {
        }
        if (rowsArray != null) {
            int rowCount = rowsArray.length();
            rows = new KeyRow[rowCount];
            for (int ri = 0; ri < rowCount; ri++) {
                JSONObject rowJson = rowsArray.getJSONObject(ri);
                String state = JsonLoader.getString(rowJson, "state", null);
                JSONArray keysArray = rowJson.getJSONArray("key");
                int keyCount = keysArray.length();
                KeyRow row = new KeyRow();
                row.setFlags(state);
                // A single hpadding value sets both sides. Only when it is absent are lpadding and
                // rpadding read, each on its own.
                String padding = JsonLoader.getString(rowJson, "hpadding", null);
                if (padding != null) {
                    row.leftPercent = DimenUtils.parseFloatLoose(padding);
                    row.rightPercent = DimenUtils.parseFloatLoose(padding);
                } else {
                    padding = JsonLoader.getString(rowJson, "lpadding", null);
                    if (padding != null) {
                        row.leftPercent = DimenUtils.parseFloatLoose(padding);
                    }
                    padding = JsonLoader.getString(rowJson, "rpadding", null);
                    if (padding != null) {
                        row.rightPercent = DimenUtils.parseFloatLoose(padding);
                    }
                }
                // The value stored by setWidth is read back by getWidth(isLandscape) in layoutKeys
                // and used there as the row's vertical weight. A plain height sets both
                // orientations, and height-land or height-port then overrides one of them.
                String heightStr = JsonLoader.getString(rowJson, "height", null);
                if (heightStr != null) {
                    float height = DimenUtils.parseFloatLoose(heightStr);
                    row.setWidth(height, true);
                    row.setWidth(height, false);
                }
                heightStr = JsonLoader.getString(rowJson, "height-land", null);
                if (heightStr != null) {
                    row.setWidth(DimenUtils.parseFloatLoose(heightStr), true);
                }
                heightStr = JsonLoader.getString(rowJson, "height-port", null);
                if (heightStr != null) {
                    row.setWidth(DimenUtils.parseFloatLoose(heightStr), false);
                }
                for (int ki = 0; ki < keyCount; ki++) {
                    JSONObject keyJson = keysArray.getJSONObject(ki);
                    KeyDefinition key = new KeyDefinition(keyJson);
                    row.addKey(key);
                }
                rows[ri] = row;
            }
        }

        // Apply abcd_chars labels to the keys with codes starting at 29
        KeyDefinition[] collected = new KeyDefinition[100];
        String[] labels = JsonLoader.getStringArray(root, "abcd_chars");
        String[] upperLabels = JsonLoader.getStringArray(root, "abcd_chars_shift");
        if (labels != null) {
            int labelCount = labels.length;
            // Entry li labels every key with code 29 + li. In Android KeyEvent, codes 29 to 54 are
            // KEYCODE_A to KEYCODE_Z, so entry 0 goes to the A key and entry 25 to the Z key.
            for (int li = 0; li < labelCount; li++) {
                String label = labels[li];
                if (label == null) continue;
                String upperLabel;
                // If abcd_chars_shift is missing or shorter than abcd_chars, indexing it throws,
                // and the shifted label falls back to upper-casing the plain label.
                try {
                    upperLabel = upperLabels[li];
                } catch (Exception ex) {
                    upperLabel = StringUtils.toUpper(label);
                }
                if (label != null) {
                    int keyCodeBase = 29;
                    int matchCount = collectKeysByCode(keyCodeBase + li, collected);
                    for (int mi = 0; mi < matchCount; mi++) {
                        KeyDefinition key = collected[mi];
                        key.label = label;
                        key.shiftLabel = upperLabel;
                    }
                }
            }
        }

        // Parse overrides
        JSONArray overridesArray = JsonLoader.getJsonArray(root, "override");
        if (overridesArray != null) {
            int overrideCount = overridesArray.length();
            KeyDefinition fromDef = null;
            KeyDefinition toDef = null;
            for (int oi = 0; oi < overrideCount; oi++) {
                try {
                    JSONObject overrideJson = overridesArray.getJSONObject(oi);
                    JSONObject fromJson = overrideJson.getJSONObject("from");
                    JSONObject toJson = overrideJson.getJSONObject("to");
                    if (fromDef == null) {
                        fromDef = new KeyDefinition(fromJson);
                    } else {
                        fromDef.loadFromJson(fromJson);
                    }
                    if (toDef == null) {
                        toDef = new KeyDefinition(toJson);
                    } else {
                        toDef.loadFromJson(toJson);
                    }
                    int overrideMatchCount = collectKeysMatching(fromDef, collected);
                    for (int mi = 0; mi < overrideMatchCount; mi++) {
                        KeyDefinition.copyTo(toDef, collected[mi]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Parse change_long
        JSONArray changeLongArray = JsonLoader.getJsonArray(root, "change_long");
        int changeCount = changeLongArray == null ? 0 : changeLongArray.length();
        for (int ci = 0; ci < changeCount; ci++) {
            try {
                String[] parts = changeLongArray.getString(ci).split(",");
                if (parts.length >= 2) {
                    int targetKeyCode = TSKeyCode.keyCodeOf(parts[0]);
                    if (targetKeyCode > 0) {
                        int changeMatchCount = collectKeysByCode(targetKeyCode, collected);
                        for (int mi = 0; mi < changeMatchCount; mi++) {
                            collected[mi].setLongLabels(parts, 1, parts.length - 1);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }

        // Parse add_long
        JSONArray addLongArray = JsonLoader.getJsonArray(root, "add_long");
        int addCount = addLongArray == null ? 0 : addLongArray.length();
        for (int ai = 0; ai < addCount; ai++) {
            try {
                String[] parts = addLongArray.getString(ai).split(",");
                if (parts.length >= 2) {
                    int targetKeyCode = TSKeyCode.keyCodeOf(parts[0]);
                    if (targetKeyCode > 0) {
                        int addMatchCount = collectKeysByCode(targetKeyCode, collected);
                        for (int mi = 0; mi < addMatchCount; mi++) {
                            collected[mi].buildLongKeys(parts, 1, parts.length - 1);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Row building ends with the language lookup and a visible-row build for the current
        // state.
        this.languageSetting = getLanguageSetting();
        updateVisibleRows(currentState);
    }

    /**
     * Searches all rows, including rows hidden in the current state, and returns how many keys it
     * stored. An exception stops the search, and the count found so far is returned.
     */
    private int collectKeysMatching(KeyDefinition keyDef, KeyDefinition[] output) {
        int count = 0;
        try {
            KeyRow[] rows = this.rows;
            for (int ri = 0, eri = rows.length; ri < eri; ri++) {
                KeyRow row = rows[ri];
                for (int ki = 0, eki = row.getKeyCount(); ki < eki; ki++) {
                    KeyDefinition key = row.getKey(ki);
                    if (key.isSameKey(keyDef)) {
                        int id = count++;
                        output[id] = key;
                    }
                }
            }
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return count;
        }
    }

    /**
     * Matches by key code across all rows, not only visible ones. Failures are swallowed, and the
     * partial count is returned.
     */
    private int collectKeysByCode(int keyCode, KeyDefinition[] output) {
        int count = 0;
        try {
            KeyRow[] rows = this.rows;
            for (int ri = 0, eri = rows.length; ri < eri; ri++) {
                KeyRow row = rows[ri];
                for (int ki = 0, eki = row.getKeyCount(); ki < eki; ki++) {
                    KeyDefinition key = row.getKey(ki);
                    if (key.keyCode == keyCode) {
                        int id = count++;
                        output[id] = key;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return count;
    }

    /**
     * Unlike the collect methods, this searches only the visible rows and returns the first match,
     * or null.
     */
    public KeyDefinition findKeyByCode(int keyCode) {
        try {
            int visibleRowCount = getVisibleRowCount();
            for (int ri = 0; ri < visibleRowCount; ri++) {
                KeyRow row = this.visibleRows[ri];
                for (int ki = 0, eki = row.getKeyCount(); ki < eki; ki++) {
                    KeyDefinition key = row.getKey(ki);
                    if (key.keyCode == keyCode) {
                        return key;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public KeyDefinition getKeyAt(int rowIndex, int keyIndex) {
        updateVisibleRows(currentState);
        try {
            return this.visibleRows[rowIndex].getKey(keyIndex);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Passes the flag to every row's setLandscape. Null rows are skipped.
     */
    public void setRowsShifted(boolean shifted) {
        if(this.rows == null) return;
        int rowCount = this.rows.length;
        for (int ri = 0; ri < rowCount; ri++) {
            KeyRow row = this.rows[ri];
            if (row != null) {
                row.setLandscape(shifted);
            }
        }
    }

    /**
     * Returns null when the point lies outside the layout bounds or when layoutKeys has not yet
     * set the bounds. Otherwise it takes the first visible row whose vertical range contains y,
     * then the first key in that row whose horizontal range contains x.
     */
    public KeyDefinition findKeyAtPoint(int x, int y) {
        KeyDefinition result = null;
        if (this.bounds != null && visibleRows != null && RectUtils.containsPoint(this.bounds, x, y)) {
            KeyRow matchedRow = null;
            try {
                int rowCount = visibleRows.length;
                for (int ri = 0; ri < rowCount; ri++) {
                    KeyRow row = visibleRows[ri];
                    if (RectUtils.isInVerticalRange(row.getBounds(), y)) {
                        matchedRow = row;
                        break;
                    }
                }
                if (matchedRow != null) {
                    for (int ki = 0, eki = matchedRow.getKeyCount(); ki < eki; ki++) {
                        KeyDefinition key = matchedRow.getKey(ki);
                        if (RectUtils.isInHorizontalRange(key.getBounds(), x)) {
                            result = key;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public int getRowKeyCount(int rowIndex) {
        int result = 0;
        try {
            updateVisibleRows(currentState);
            return this.visibleRows[rowIndex].getKeyCount();
        } catch (Exception e) {
            return result;
        }
    }

    public int getVisibleRowCount() {
        try {
            return this.visibleRows.length;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Layout is skipped when it has already been measured at the same width and height. Changing
     * the state clears measured, which forces a new layout.
     */
    public void layoutKeys(Rect bounds, boolean isLandscape, boolean isShifted) {
        updateVisibleRows(currentState);
        if (this.measured && this.cachedWidth == bounds.width() && this.cachedHeight == bounds.height()) {
            return;
        }
        Skin skin = TSGlobalIME.getInstance().loadCurrentSkin();
        int rowVPadding = 0;
        this.measured = true;
        this.cachedWidth = bounds.width();
        this.cachedHeight = bounds.height();
        this.bounds = RectUtils.copyRect(bounds, this.bounds);
        int totalHeight = this.bounds.height();
        int visibleRowCount = getVisibleRowCount();
        int[] rowHeights = new int[visibleRowCount];
        float[] rowWeights = new float[visibleRowCount];
        for (int ri = 0; ri < visibleRowCount; ri++) {
            KeyRow row = this.visibleRows[ri];
            rowHeights[ri] = 0;
            rowWeights[ri] = row.getWidth(isLandscape);
        }
        // rowVPadding is 0 here, so the whole height is shared among the rows. Any padding would
        // be removed once between each pair of adjacent rows.
        int remainingHeight = totalHeight - (visibleRowCount - 1) * rowVPadding;
        RectUtils.distributeByWeight(remainingHeight, rowWeights, rowHeights);
        int y = bounds.top;
        RectPool pool = RectPool.getInstance();
        // Only the top and bottom of this pooled rect change for each row. It is returned to the
        // pool, and the paint is recycled, after the loop.
        PooledRect pooledRect = pool.obtainFrom(bounds);
        Rect rowBounds = pooledRect.rect;
        Paint labelPaint = DrawUtils.obtainPaint((Typeface)null);
        for (int ri = 0; ri < visibleRowCount; ri++) {
            KeyRow row = this.visibleRows[ri];
            rowBounds.top = y;
            rowBounds.bottom = rowBounds.top + rowHeights[ri];
            row.layout(ri, rowBounds, 0);
            for (int ki = 0, eki = row.getKeyCount(); ki < eki; ki++) {
                KeyDefinition key = row.getKey(ki);
                key.setMargins(skin.findKeySkin(key).padding, isLandscape, isShifted);
                key.fitTextSize(labelPaint, isLandscape);
            }
            // Rows stack downward from bounds.top, each starting where the previous row ends.
            y += rowHeights[ri] + rowVPadding;
        }
        measureLabels();
        pool.recycle(pooledRect);
        DrawUtils.recyclePaint(labelPaint);
    }

    /**
     * Reference sizes come from the content bounds of the first visible key. On a phone, a 100x80
     * content area gives a maximum width of 80, a maximum height of 56 for the default label and
     * 32 for the Hanja label. The default size is then scaled by labelSizeRatio. Each special key
     * size stays 0 when its key is not visible, and getFittedWidth turns 0 into the default size.
     */
    private void measureLabels() {
        updateVisibleRows(currentState);
        Paint tempPaint = DrawUtils.obtainPaint((Typeface)null);
        // This needs at least one visible row with a key; measureLabels runs only from layoutKeys,
        // after the rows have their bounds.
        KeyDefinition firstKey = getKeyAt(0, 0);
        Rect contentBounds = firstKey.getContentBounds();
        float textWidthRatio;
        float textHeightRatio;
        if (DisplayInfo.getInstance(context).isTablet()) {
            textWidthRatio = 0.6f;
            textHeightRatio = 0.5f;
        } else {
            textWidthRatio = 0.8f;
            textHeightRatio = 0.4f;
        }
        int maxTopWidth = (int)((float)contentBounds.width() * textWidthRatio);
        int maxDownWidth = (int)((float)contentBounds.height() * 0.7f);
        int maxTopHeight = (int)((float)contentBounds.height() * textHeightRatio);
        this.defaultWidth = DrawUtils.searchTextSize(tempPaint, this.sizeLabel, (float)maxTopWidth, maxDownWidth);
        this.defaultWidth *= this.labelSizeRatio;
        this.hanjaWidth = DrawUtils.searchTextSize(tempPaint, "한자", (float)maxTopWidth, maxTopHeight);
        this.symbolWidth = 0f;
        this.topLabelWidth = 0f;
        this.symbolKeyWidth = 0f;
        this.counterWidth = 0f;
        this.searchWidth = 0f;
        this.dotWidth = 0f;
        KeyDefinition key = findKeyByCode(124);
        if (key != null) {
            contentBounds = key.getContentBounds();
            this.topLabelWidth = DrawUtils.searchTextSize(tempPaint, key.label, (float)contentBounds.width() * 0.97f, (int)((float)contentBounds.height() * 0.85f));
        }
        key = findKeyByCode(130);
        if (key != null) {
            contentBounds = key.getContentBounds();
            this.symbolKeyWidth = DrawUtils.searchTextSize(tempPaint, key.label, (float)contentBounds.width() * 0.8f, (int)((float)contentBounds.height() * 0.8f));
        }
        // Key 136 writes the same field as key 130, so when both are visible, the size fitted for
        // 136 is the one kept.
        key = findKeyByCode(136);
        if (key != null) {
            contentBounds = key.getContentBounds();
            this.symbolKeyWidth = DrawUtils.searchTextSize(tempPaint, key.label, (float)contentBounds.width() * 0.8f, (int)((float)contentBounds.height() * 0.8f));
        }
        key = findKeyByCode(127);
        if (key != null) {
            contentBounds = key.getContentBounds();
            this.counterWidth = DrawUtils.searchTextSize(tempPaint, "8/10", (float)contentBounds.width() * 0.8f, (float)contentBounds.height() * 0.6f);
        }
        key = findKeyByCode(123);
        if (key != null) {
            contentBounds = key.getContentBounds();
            int mainLabelMaxWidth = (int)((float)contentBounds.width() * textWidthRatio);
            int mainLabelMaxHeight = (int)((float)contentBounds.height() * 0.7f);
            int hanjaMaxWidth = (int)((float)contentBounds.height() * textHeightRatio);
            this.dotWidth = DrawUtils.searchTextSize(tempPaint, ".", mainLabelMaxWidth, mainLabelMaxHeight);
            this.symbolWidth = DrawUtils.searchTextSize(tempPaint, "A", mainLabelMaxWidth, hanjaMaxWidth);
        }
        key = findKeyByCode(KeyEvent.KEYCODE_ENTER);
        if (key != null) {
            contentBounds = key.getContentBounds();
            this.searchWidth = DrawUtils.searchTextSize(tempPaint, "SEARCH ", (int)((float)contentBounds.width() * textWidthRatio), (int)((float)contentBounds.height() * 0.7f));
        }
        DrawUtils.recyclePaint(tempPaint);
    }

    /**
     * The special key codes get the sizes measureLabels stored. Every other key gets its own
     * fitted size. Any result of 0 falls back to defaultWidth, so key 124 with no visible match
     * draws at the default size.
     */
    public float getFittedWidth(KeyDefinition key) {
        float fitted;
        if (key.keyCode == 124) {
            fitted = this.topLabelWidth;
        } else if (key.keyCode == 130) {
            fitted = this.symbolKeyWidth;
        } else if (key.keyCode == 136) {
            fitted = this.symbolKeyWidth;
        } else if (key.keyCode == 127) {
            fitted = this.counterWidth;
        } else if (key.keyCode == 123) {
            fitted = this.dotWidth;
        } else if (key.keyCode == KeyEvent.KEYCODE_ENTER) {
            fitted = this.searchWidth;
        } else {
            fitted = key.getFittedTextSize();
        }
        return fitted == 0f ? this.defaultWidth : fitted;
    }

    public float getSecondaryLabelWidth(KeyDefinition key) {
        return key.keyCode == 123 ? this.symbolWidth : this.hanjaWidth;
    }

    /**
     * Cached until reloadDisplayName clears it. The language's display name is preferred over the
     * layout's own name.
     */
    public String getDisplayLabel() {
        if (this.cachedName == null) {
            LanguageInfo langInfo = this.getLanguageSetting();
            if (langInfo != null) {
                this.cachedName = langInfo.getDisplayName();
            } else {
                this.cachedName = this.getDisplayName();
            }
        }
        return this.cachedName;
    }

    /**
     * When force is set or no language is known, the label is computed once and cached. The
     * shifted flag of that first call decides between the native abbreviation and the language
     * name until reloadDisplayName clears the cache. Otherwise the native abbreviation is returned
     * whatever shifted is.
     */
    public String getLabelText(boolean shifted, boolean force) {
        LanguageInfo langInfo = this.getLanguageSetting();
        if (force || langInfo == null) {
            if (this.cachedLabel == null) {
                if (langInfo != null) {
                    this.cachedLabel = shifted ? langInfo.getNativeAbbr() : langInfo.name;
                } else {
                    this.cachedLabel = this.getDisplayName();
                }
            }
            return this.cachedLabel;
        }
        return langInfo.getNativeAbbr();
    }

    /**
     * Only a found language is cached. A null result, whether from a missing entry or an
     * exception, is looked up again on the next call.
     */
    protected LanguageInfo getLanguageSetting() {
        if (this.languageSetting == null) {
            try {
                LanguageList languageList = LanguageList.getInstance();
                if (languageList.hasLanguage((CharSequence) this.languageCode)) {
                    this.languageSetting = languageList.findLanguage((CharSequence) this.languageCode);
                } else {
                    this.languageSetting = null;
                }
            } catch (Exception e) {
                this.languageSetting = null;
            }
        }
        return this.languageSetting;
    }

    public boolean isLanguageAvailable() {
        if (this.languageCode == null) {
            return false;
        }
        return LanguageList.getInstance().hasLanguage((CharSequence) this.languageCode);
    }

    /**
     * Returns the fallback when the name has fewer than three underscore parts or is null.
     */
    protected static String getThirdPart(String layoutName, String fallback) {
        try {
            return layoutName.split("_")[2];
        } catch (Exception e) {
            return fallback;
        }
    }

    public static String getSecondPart(String layoutName, String fallback) {
        try {
            return layoutName.split("_")[1];
        } catch (Exception e) {
            return fallback;
        }
    }
}
