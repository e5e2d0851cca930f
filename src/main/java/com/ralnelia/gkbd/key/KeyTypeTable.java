/*
 * Process-wide table of key type names read from the "type" array of the keytype_def JSON; a
 * name's index is the type value KeyDefinition stores.
 */
package com.ralnelia.gkbd.key;

import android.content.Context;

import com.ralnelia.gkbd.util.JsonLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyTypeTable {

    protected static KeyTypeTable instance = null;

    /**
     * Loads only on the first call; later calls return the same table whatever context is passed,
     * and getInstance returns null until one succeeds.
     */
    public static KeyTypeTable loadInstance( Context context ) throws Exception {
        if ( instance == null ) {
            JSONObject data = JsonLoader.loadJsonFromContext( context, "keytype_def" );
            instance = new KeyTypeTable( data );
        }
        return instance;
    }

    public static KeyTypeTable getInstance() {
        return instance;
    }

    String[] types;
    private KeyTypeTable( JSONObject jo ) throws JSONException {
        JSONArray kt = jo.getJSONArray( "type" );
        types = new String[ kt.length() ];
        for (int i = 0, max = types.length; i < max; i++) {
            types[ i ] = kt.getString( i );
        }
    }

    /**
     * Case-insensitive linear search; a null or unknown name returns defType.
     */
    public int indexOfType( String type, int defType ) {
        try {
            for (int i = 0, max = types.length; i < max; i++) {
                if ( types[i].equalsIgnoreCase(type) ) {
                    return i;
                }
            }
            return defType;
        } catch ( Exception e ) {
            return defType;
        }
    }

    /**
     * An index outside the table returns defType instead of throwing.
     */
    public String getType( int index, String defType ) {
        try {
            return types[ index ];
        } catch ( Exception e ) {
            return defType;
        }
    }

    public int getTypeCount() {
        try {
            return types.length;
        } catch ( Exception e ) {
            return 0;
        }
    }

}
