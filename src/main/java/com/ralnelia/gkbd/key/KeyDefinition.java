/*
 * Holds one keyboard key: its label and shift label, key code, type, flags, layout boxes and an
 * optional list of long-press keys, which are themselves KeyDefinition objects. A key is filled
 * either from a label, where the code is looked up through TSKeyCode, or from a JSON object, which
 * also needs KeyTypeTable to be loaded. Both paths end in applyTypeDefaults, which may raise the
 * type or set flags by key code. setBounds and setMargins feed updateBounds, which derives the
 * content and hint boxes that fitTextSize uses. The shifted and plain long-key counts are cached
 * and recomputed after every change to the long-key array.
 */
package com.ralnelia.gkbd.key;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.util.RectUtils;
import com.ralnelia.gkbd.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyDefinition {

    /**
     * Type values; a type loaded from JSON is instead the index of its name in KeyTypeTable, so
     * table index 0 and TYPE_NORMAL coincide.
     */
    public static final int TYPE_NORMAL = 0x00;
    public static final int TYPE_SPECIAL = 0x01;
    public static final int TYPE_BUTTON = 0x02;

    public int type = TYPE_NORMAL;

    /**
     * False when the type fell back to TYPE_NORMAL from a missing or unknown name.
     */
    public boolean hasType;

    public boolean isEnabled() {
        return enabled;
    }

    private boolean enabled = true;
    public int keyCode;
    public String label;
    public String shiftLabel;
    public String name;

    /**
     * Two keys match when their key codes are equal and their labels are equal, two null labels
     * counting as equal; shift labels, type and bounds are ignored.
     */
    public boolean isSameKey( KeyDefinition comp ) {
        if ( comp == null ) return false;
        if ( keyCode != comp.keyCode ) return false;
        if ( label == null && comp.label == null ) return true;
        if ( label == null || comp.label == null ) return false;
        return label.equals( comp.label );
    }

    /**
     * Returns a new key filled by copyTo, including fresh copies of the long keys.
     */
    public static KeyDefinition copy( KeyDefinition src ) {
        KeyDefinition dst = new KeyDefinition();
        copyTo( src, dst );
        return dst;
    }

    private static void copyLongKeys( KeyDefinition src, KeyDefinition dst ) {
        int len = 0;
        // Reuses the destination array only when its length already matches; every slot gets a
        // fresh copy, so the two keys never share long-key objects.
        if ( src.longKeys != null && (len = src.longKeys.length) > 0 ) {
            if ( dst.longKeys == null || dst.longKeys.length != len ) {
                dst.longKeys = new KeyDefinition[ len ];
            }
            for ( int i=0; i < len; i++ ) {
                dst.longKeys[ i ] = KeyDefinition.copy( src.longKeys[ i ] );
            }
        }
        // An empty or null source array leaves the destination with no long keys.
        if ( len < 1 ) dst.longKeys = null;
    }

    /**
     * Copies every field except name; the margins RectF is assigned, not copied, so both keys
     * point at the same object afterwards.
     */
    public static void copyTo( KeyDefinition src, KeyDefinition dst ) {
        dst.image = src.image;
        dst.autoRepeat = src.autoRepeat;
        dst.slidable = src.slidable;
        dst.drawAtAutomata = src.drawAtAutomata;
        dst.enabled = src.enabled;
        dst.bounds = RectUtils.copyRect( src.bounds, dst.bounds );
        dst.contentBounds = RectUtils.copyRect( src.contentBounds, dst.contentBounds );
        dst.hintBounds = RectUtils.copyRect( src.hintBounds, dst.hintBounds );
        dst.type = src.type;
        dst.hasType = src.hasType;
        dst.keyCode = src.keyCode;
        dst.fitFontRatio = src.fitFontRatio;
        dst.fittedTextSize = src.fittedTextSize;
        dst.label = src.label;
        dst.shiftLabel = src.shiftLabel;
        dst.layoutWeight = src.layoutWeight;
        dst.spanCount = src.spanCount;
        dst.widthRatio =  src.widthRatio;
        dst.margins = src.margins;
        dst.longPressible = src.longPressible;
        copyLongKeys( src, dst );
        // Counts are recomputed from the copied long keys rather than taken from src, so they
        // match dst's array.
        dst.shiftLongCount = dst.countLongKeys( true );
        dst.plainLongCount = dst.countLongKeys( false );
    }

    /**
     * Replaces any long keys with ones built from count labels starting at start; buildLongKeys
     * decides which labels are skipped.
     */
    public void setLongLabels( String[] labels, int start, int count ) {
        longKeys = null;
        buildLongKeys( labels, start, count );
    }

    /**
     * A null label leaves the key unchanged; a null shift label becomes the upper-cased label.
     */
    public void setLabel( String label, String shiftLabel ) {
        if ( label == null ) return;
        String sl = (shiftLabel == null) ? StringUtils.toUpper( label ) : shiftLabel;
        this.label = label;
        this.shiftLabel = sl;
        // Refits the text size only for keys that use fitted fonts; this needs content bounds from
        // setBounds, otherwise fitTextSize ends with a size of 0.
        if ( fitFontRatio > 0.0f ) {
            Paint paint = DrawUtils.obtainPaint( (Typeface) null );
            fitTextSize( paint, DisplayInfo.getInstance().isLandscape() );
            DrawUtils.recyclePaint( paint );
        }
    }

    /**
     * Turns each char in the range into a one-character label; start+count must lie within
     * longChars or this loop throws, since the error handling is inside buildLongKeys.
     */
    public void setLongChars( char[] longChars, int start, int count ) {
        longKeys = null;
        String[] selChars = new String[ count ];
        for ( int i=0; i<count; i++ ) {
            selChars[ i ] = String.valueOf( longChars[ start + i ] );
        }
        buildLongKeys( selChars, 0, count );
    }

    /**
     * Drops empty labels; an out-of-range index or null label throws inside the try, is printed
     * and skipped, so the rest still load. For example {"a", "", "b"} yields two long keys, and an
     * empty result sets longKeys to null.
     */
    public void buildLongKeys( String[] labels, int start, int len ) {
        int llen = 0;
        List< KeyDefinition > longKeyList = new ArrayList< KeyDefinition >();
        for ( int i=0; i<len; i++ ) {
            try {
                String lbl = labels[start + i];
                if ( lbl.length() > 0) {
                    longKeyList.add( new KeyDefinition( lbl ) );
                }
            }catch( Exception e ) {
                e.printStackTrace();
            }
        }
        if ( (llen = longKeyList.size()) > 0) {
            // Keeps the existing array when its length matches, overwriting every slot.
            if ( this.longKeys == null || this.longKeys.length != llen) {
                this.longKeys = new KeyDefinition[ llen ];
            }
            for ( int i=0; i<llen; i++ ) {
                this.longKeys[ i ] = longKeyList.get( i );
            }
        } else {
            this.longKeys = null;
        }
        shiftLongCount = countLongKeys( true );
        plainLongCount = countLongKeys( false );
    }

    public KeyDefinition() {

    }

    /**
     * The key code is looked up from the label, so multi-character labels resolve only once
     * TSKeyCode.loadKeyNames has run; otherwise the code is 0.
     */
    public KeyDefinition( String label ) {
        this();
        this.label = label;
        this.shiftLabel = StringUtils.toUpper( this.label );
        keyCode = TSKeyCode.keyCodeOf( this.label );
        applyTypeDefaults();
    }

    public KeyDefinition( JSONObject jo ) {
        this();
        loadFromJson( jo );
    }

    /**
     * Returns every field to its declared default, so a reused key loaded by loadFromJson starts
     * blank.
     */
    public void reset() {
        type = TYPE_NORMAL;
        enabled = true;
        bounds = null;
        contentBounds = null;
        hintBounds = null;
        fitFontRatio = 0;
        fittedTextSize = 0.0f;
        margins = null;
        longPressible = false;
        shiftLongCount = 0;
        plainLongCount = 0;
        autoRepeat = false;
        longKeys = null;
        keyCode = 0; label = null; shiftLabel = null;
        name = null; layoutWeight = 0; spanCount = 0; widthRatio = 0;
        hasType = false;
        image = null;
        slidable = false;
        drawAtAutomata = false;
    }

    /**
     * Needs KeyTypeTable.loadInstance to have run first, because getInstance returns null until
     * then and indexOfType is called on it.
     */
    public void loadFromJson( JSONObject jo ) {
        reset();
        KeyTypeTable ktt = KeyTypeTable.getInstance();
        String w, t;
        image = JsonLoader.getString( jo, "image", null );
        // enabled stays true when the "diabled" value is absent or is exactly "false"; any other
        // text disables the key.
        enabled = JsonLoader.getString( jo, "diabled", "false" ).equals( "false" );
        autoRepeat = JsonLoader.getBoolean( jo, "autorepeat", false );
        slidable = JsonLoader.getBoolean( jo, "slidable", false );
        drawAtAutomata = JsonLoader.getBoolean( jo, "drawatautomata", false );
        label = JsonLoader.getString( jo, "label", "" );
        shiftLabel = JsonLoader.getString( jo, "shift", null );
        w = JsonLoader.getString( jo, "width", null );
        t = JsonLoader.getString( jo, "type", null );
        // A missing or unknown type name gives -1, which falls back to TYPE_NORMAL with hasType
        // false.
        type = ktt.indexOfType( t, -1 );
        if ( type < 0 ) {
            type = TYPE_NORMAL;
            hasType = false;
        } else {
            hasType = true;
        }
        widthRatio = DimenUtils.parseFloatLoose( w );
        longPressible = JsonLoader.getBoolean( jo, "longpressible", false );
        if ( shiftLabel == null ) { shiftLabel = StringUtils.toUpper( label ); }
        String keyName = JsonLoader.getString( jo, "code", null );
        // Without a "code" entry the code comes from the label's first character, e.g. label "ab"
        // gives the code of 'a'; an empty label keeps code 0.
        if ( keyName == null ) {
            if ( label != null && label.length() > 0 ) {
                keyCode = TSKeyCode.keyCodeOfChar( label.charAt( 0 ) );
            }
        } else {
            keyCode = TSKeyCode.keyCodeOf( keyName );
        }
        // fitfont is a percentage, e.g. 60 becomes a ratio of 0.6; 0 leaves fitting off.
        fitFontRatio = JsonLoader.getInt(jo, "fitfont", 0 ) / 100.0f;
        if ( keyCode == 124 ) {
            fitFontRatio = 0.6f;
        }
        longKeys = null;
        // A missing "long" array or any bad element throws, and the whole long-key list is
        // dropped.
        try {
            JSONArray l = jo.getJSONArray( "long" );
            this.longKeys = new KeyDefinition[ l.length() ];
            int max = this.longKeys.length;
            for ( int i=0; i<max; i++ ) {
                this.longKeys[ i ] = new KeyDefinition( l.getJSONObject( i ) );
            }
        }catch( Exception e ) {
            longKeys = null;
        }
        shiftLongCount = countLongKeys( true );
        plainLongCount = countLongKeys( false );
        // Runs last so type promotion and the code-based font ratio see the final key code.
        applyTypeDefaults();
    }

    /**
     * Acts only on key code 124: turning voice on adds one long key, looked up by name, when there
     * are none and voice input is enabled; turning it off drops every long key, including ones
     * loaded from JSON.
     */
    public void setVoiceLongKey( boolean voice ) {
        if ( keyCode != 124 ) {
            return;
        }
        if ( voice && longKeys == null ) {
            DisplayInfo info = DisplayInfo.getInstance();
            if ( info != null && info.isVoiceInputEnabled() ) {
                JSONObject jv = null;
                try {
                    jv = new JSONObject( "{ \"label\":\"\", \"code\":\"KEYCODE_USER_GOTOVOICE\"\t}" );
                } catch (Exception e) {
                }
                // The new long key has an empty label, so it is counted only if its name resolves
                // to a code of 1 or more.
                if (jv != null) {
                    this.longKeys = new KeyDefinition[1];
                    this.longKeys[0] = new KeyDefinition( jv );
                }
            }
        } else if ( !voice && longKeys != null ) {
            // free
            longKeys = null;
        }
        shiftLongCount = countLongKeys( true );
        plainLongCount = countLongKeys( false );
    }

    private KeyDefinition[] longKeys;	// Long pressed keys
    private RectF margins;		// Drawing margins in key bounds
    private Rect contentBounds;	// Content bounds
    private Rect bounds;		// Layout boundary
    private Rect hintBounds;	// Rect of hint image and character
    /**
     * Share of the content box used when fitting the label: it scales the width in landscape and
     * the height in portrait; 0 disables fitting.
     */
    private float fitFontRatio;
    /**
     * Result of the last fitTextSize; 0 means no fitted size.
     */
    private float fittedTextSize;
    public int layoutWeight;
    public int spanCount;
    public float widthRatio;
    public String image;
    public boolean slidable;
    public boolean drawAtAutomata;

    public Rect getBounds() { return bounds; }
    public Rect getContentBounds() { return contentBounds; }
    public Rect getHintBounds() { return hintBounds; }

// long pressed

    private boolean longPressible;
    private boolean autoRepeat;
    /**
     * Cached results of countLongKeys for shifted and plain labels; getLongCount reads these, so
     * every change to longKeys must recompute them.
     */
    private int shiftLongCount;
    private int plainLongCount;

    /**
     * The type is changed only while it is TYPE_NORMAL, so a key loaded with a non-zero table type
     * keeps it.
     */
    private void applyTypeDefaults() {
        if ( keyCode == 129 ) {
            fitFontRatio = 0.9f;
        }
        if ( keyCode == KeyEvent.KEYCODE_DEL ) {
            autoRepeat = true;
        }
        if ( type == TYPE_NORMAL ) {
            switch( this.keyCode ) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    this.type = TYPE_BUTTON;
                    break;
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DEL:
                case KeyEvent.KEYCODE_MOVE_HOME:
                case KeyEvent.KEYCODE_MOVE_END:
                case 124:
                case 129:
                case 130:
                case 136:
                    this.type = TYPE_SPECIAL;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reuses the existing Rect, then derives the content and hint bounds from it.
     */
    public void setBounds( int left, int top, int right, int bottom ) {
        if ( bounds == null ) {
            bounds = new Rect( left, top, right, bottom );
        } else {
            bounds.set( left, top, right, bottom );
        }
        updateBounds();
    }

    public void setMargins( RectF margins, boolean hintOnlyChar, boolean keepRatioOfHintBounds ) {
        // hintOnlyChar overrides keepRatioOfHintBounds; the margins are copied into this key's own
        // RectF.
        if ( hintOnlyChar ) keepRatioOfHintBounds = false;
        if ( this.margins == null ) {
            this.margins = new RectF( margins );
        }
        else {
            this.margins.set( margins );
        }
        if ( keepRatioOfHintBounds ) {
            // Left and right margins shrink to two thirds, e.g. 12 px becomes 8; top and bottom
            // stay.
            float fr = 0.66666667f;
            this.margins.left *= fr;
            this.margins.right *= fr;
        }
        updateBounds();
    }

    /**
     * Portrait limits the label height to fitFontRatio of the content height and allows the full
     * width; landscape does the reverse. For a ratio of 0.6 and a 100x80 portrait box the search
     * area is 100x48. Null content bounds make the call throw, leaving a size of 0.
     */
    public void fitTextSize( Paint paint, boolean isLand ) {
        fittedTextSize = 0;
        try {
            if ( fitFontRatio > 0.0f ) {
                float fw = fitFontRatio, fh = fitFontRatio;
                if ( isLand ) {
                    fh = 1.0f;
                } else {
                    fw = 1.0f;
                }
                fittedTextSize = DrawUtils.searchTextSize( paint,
                        label,
                        contentBounds.width() * fw,
                        contentBounds.height() * fh );

            }
        } catch ( Exception e ) {
            fittedTextSize = 0;
        }
    }

    public float getFittedTextSize() { return fittedTextSize; }

    public boolean isAutoRepeat() { return autoRepeat; }

    private void updateBounds() {
        // Content bounds are the layout bounds inset by the margins, each margin truncated to
        // whole pixels.
        contentBounds = RectUtils.copyRect( bounds, contentBounds );
        if ( margins != null ) {
            contentBounds.left = bounds.left + (int)margins.left;
            contentBounds.right = bounds.right - (int)margins.right;
            contentBounds.top = bounds.top + (int)margins.top;
            contentBounds.bottom = bounds.bottom - (int)margins.bottom;
        }
        boolean isLand = DisplayInfo.getInstance().isLandscape();
        // The hint box sits at the top right of the content box: 50 percent of its height in
        // landscape or 34 percent in portrait, and half its width. For a 100x60 portrait box at
        // the origin this gives left 50 and bottom 20.
        float per = isLand ? 50.0f : 34.0f;
        hintBounds = RectUtils.copyRect( contentBounds, hintBounds );
        hintBounds.bottom = hintBounds.top + (int)((contentBounds.height() * per) / 100.0f);
        hintBounds.left = hintBounds.right - (int)((contentBounds.width() * 50.0f) / 100.0f);
        if ( !isLand ) {
            // In portrait, key code 124 loses 20 percent of its content height at top and bottom
            // after the hint box is set, so the hint still uses the full height; a height of 60
            // shrinks by 12 on each side.
            if ( this.keyCode == 124 ) {
                int reduceY = (int)(contentBounds.height() * 0.2f);
                contentBounds.top += reduceY;
                contentBounds.bottom -= reduceY;
            }
        }
    }

    public boolean contains( int x, int y ) {
        if ( bounds == null ) { return false; }
        // Bounds are half-open: the left and top edges are inside, the right and bottom edges
        // outside; a key with no bounds contains nothing.
        return (x >= bounds.left && x < bounds.right &&
                y >= bounds.top && y < bounds.bottom);
    }

// Long key functions

    public boolean hasLongKeys( boolean shifted ) {
        // A long-pressible key reports long keys even when it has none.
        if ( longPressible )
            return true;
        return getLongCount( shifted ) > 0;
    }

    public KeyDefinition getLongKey( int index, boolean shifted ){
        if ( index < 0 || longKeys == null ) return null;
        // The limit is the count for the shift state, not the array length, so keys past the first
        // empty entry are never returned.
        if ( index >= getLongCount( shifted ) ) return null;
        return longKeys[ index ];
    }

    public void clearLongKeys() {
        longKeys = null;
        shiftLongCount = countLongKeys( true );
        plainLongCount = countLongKeys( false );
    }

    public int getLongCount( boolean shifted ) {
        return shifted ? shiftLongCount : plainLongCount;
    }

    /**
     * Counts entries up to the first one with an empty label for this shift state and a key code
     * below 1; e.g. labels "a", "", "b" with the middle code 0 give 1.
     */
    private int countLongKeys( boolean shifted ) {
        if ( this.longKeys == null ) return 0;
        int max = this.longKeys.length;
        for ( int i=0; i<max; i++ ) {
            KeyDefinition key = this.longKeys[ i ];
            String label = (shifted ? key.shiftLabel : key.label );
            if ( (label == null || label.length() < 1) && key.keyCode < 1 ) {
                return i;
            }
        }
        return max;
    }
}
