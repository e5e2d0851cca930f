/*
 * Static helpers that convert between key names, characters and Android-style key codes. Names
 * come from the "keycode" array of the keycode_def JSON, where a name's position is its code.
 * Characters map through fixed digit and letter ranges plus the keyPairs table. Lookups that need
 * names fall back to 0 or an "Unknown Key" text until loadKeyNames has succeeded.
 */
package com.ralnelia.gkbd.key;

import android.content.Context;
import android.view.KeyEvent;

import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.util.StringUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TSKeyCode extends KeyEvent {

    protected TSKeyCode() {
        super( 0, 0 );
    }

    private static String[] keyNames = null;
    /**
     * Loads only once; on any failure the table stays null, so a later call can retry.
     */
    public static void loadKeyNames( Context context ) {
        if ( keyNames != null ) return;
        try {
            JSONObject json = JsonLoader.loadJsonFromContext( context, "keycode_def" );
            JSONArray kn = json.getJSONArray( "keycode" );
            keyNames = new String[ kn.length() ];
            int max = keyNames.length;
            for ( int i=0; i<max; i++ ) {
                keyNames[ i ] = kn.getString( i );
            }
        }catch ( Exception e ) {
            keyNames = null;
            e.printStackTrace();
        }
    }

    /**
     * An unloaded table or a code outside it gives "Unknown Key(n)" formatted in the default
     * locale.
     */
    public static String getKeyName( int code ) {
        try {
            return keyNames[ code ];
        }catch ( Exception e ) {
            return String.format( Locale.getDefault(), "Unknown Key(%d)", code );
        }
    }

    public static int getKeyCount() {
        try {
            return keyNames.length;
        }catch ( Exception e ) {
            return 0;
        }
    }

    /**
     * Upper-cases the key first; one character goes to keyCodeOfChar, and a two-character name
     * starting with U expands, e.g. "u5" becomes "KEYCODE_USER_5". Otherwise the name is matched
     * exactly against the table, and no match, no table or an empty key gives 0.
     */
    public static int keyCodeOf( String key ) {
        if ( key == null || key.length() < 1 ) return 0;
        key = StringUtils.toUpper( key );
        int len = key.length();
        if ( len == 1 ) {
            return keyCodeOfChar( key.charAt( 0 ) );
        }
        if ( len == 2 ) {
            if ( key.charAt( 0 ) == 'U' ) {
                key = "KEYCODE_USER_" + key.charAt( 1 );
            }
        }
        try {
            int max = keyNames.length;
            for ( int code=0; code < max; code++ ) {
                if ( keyNames[ code ].equals(key) ) {
                    return code;
                }
            }
        }catch ( Exception e ) {  }
        return 0;
    }

    // Pairs of { character, key code }
    public static final int[][] keyPairs = {
            {42, KeyEvent.KEYCODE_STAR },
            {35, KeyEvent.KEYCODE_POUND },
            {44, KeyEvent.KEYCODE_COMMA },
            {46, KeyEvent.KEYCODE_PERIOD },
            {96, KeyEvent.KEYCODE_GRAVE },
            {45, KeyEvent.KEYCODE_MINUS },
            {61, KeyEvent.KEYCODE_EQUALS },
            {91, KeyEvent.KEYCODE_LEFT_BRACKET },
            {93, KeyEvent.KEYCODE_RIGHT_BRACKET },
            {92, KeyEvent.KEYCODE_BACKSLASH },
            {59, KeyEvent.KEYCODE_SEMICOLON },
            {39, KeyEvent.KEYCODE_APOSTROPHE },
            {47, KeyEvent.KEYCODE_SLASH },
            {43, KeyEvent.KEYCODE_PLUS },
    };

    /**
     * Inverse of keyCodeOfChar for digits, lower-case letters and keyPairs, e.g. code 9 gives '2'
     * and code 31 gives 'c'; unmatched codes give 0.
     */
    public static char charOfKeyCode( int code ) {
        if ( code >= 7 && code <= 16 ) // '0' - '9'
            return (char) ((code + (int) '0') - 7);
        if ( code >= 29 && code <= 54 )	// 'a' - 'z'
            return (char) ((code + (int) 'a') - 29);
        for ( int i=0; i<keyPairs.length; i++ ) {
            if ( code == keyPairs[ i ][ 1 ] ) {
                return (char) keyPairs[ i ][ 0 ];
            }
        }
        return 0;
    }

    /**
     * Upper- and lower-case letters share one code, e.g. 'C' and 'c' both give KEYCODE_A + 2;
     * characters outside the ranges and keyPairs give 0.
     */
    public static int keyCodeOfChar( char ch ) {
        if ( ch >= '0' && ch <= '9' ) // 0 - 9
            return (ch - '0') + KeyEvent.KEYCODE_0;
        if ( ch >= 'a' && ch <= 'z' )	// a - z
            return (ch - 'a') + KeyEvent.KEYCODE_A;
        if ( ch >= 'A' && ch <= 'Z' )
            return (ch - 'A') + KeyEvent.KEYCODE_A;
        for ( int i=0, max=keyPairs.length; i<max; i++ ) {
            if ( ch == keyPairs[ i ][ 0 ] ) {
                return keyPairs[ i ][1];
            }
        }
        return 0;
    }

    /**
     * Checks a fixed set of codes, which is not the same set KeyDefinition.applyTypeDefaults marks
     * as TYPE_SPECIAL.
     */
    public static boolean isSpecialKey( int code ) {
        switch( code ) {
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_MOVE_HOME:
            case KeyEvent.KEYCODE_MOVE_END:
            case 125:
            case 126:
            case 136:
                return true;
            default:
                return false;
        }
    }
}
