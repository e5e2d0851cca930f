/*
 * Looks up hanja candidates for a text through HanjaDictionary, falling back to shorter suffixes
 * of the text until one matches. The result is split into fixed-length candidates in the shared
 * HanjaCandidates instance, with meanings added only for single-character lookups.
 */
package com.ralnelia.gkbd.automata.hanja;

public class TSKoreanHanja {
    private static String nativeGetHanzaEx(String text) {
        return HanjaDictionary.getHanja(text);
    }
    private static String nativeGetHanzaMean(char hanja, char mean) {
        return HanjaDictionary.getMeaning(hanja, mean);
    }
	
	public static HanjaCandidates lookupHanja(CharSequence text) {
		int len = text.length();
		String textStr = text.toString();
		String correspond = null;
		
	    // Drops one leading character per try. For example, a 3-character text is tried whole,
	    // then as its last 2 characters, then as its last 1. If nothing matches, len ends at 0,
	    // correspond is null or empty, and the method returns null before the division below.
	    while(len > 0) {
	    	correspond = nativeGetHanzaEx(textStr);
	    	if(correspond != null && correspond.length() > 0)
	    		break;
	    	
	    	textStr = textStr.substring(1);
	    	len--;
	    }
		
	    if(correspond == null || correspond.length() <= 0)
	    	return null;

    	String hanjaSeg;
	    // The dictionary result holds the candidates joined end to end, each len characters long.
	    // For example, len 2 with a 6-character result gives 3 candidates.
	    int count = correspond.length() / len;
	    
	    if(count < 1)
	    	return null;
	    
	    // The shared instance is reused, so this call replaces any earlier result.
	    HanjaCandidates result = HanjaCandidates.getInstance();	    
	    
	    result.setText(textStr);
	    
	    int pos = 0;
	    int newPos = 0;
	    int i = 0;
	    String extra;
	    
	    while(i < count) {
	    	newPos = pos + len;
	    	hanjaSeg = correspond.substring(pos, newPos);
	    	extra = null;
	    	
	    	// Single-character lookups get a meaning for each candidate, using "" when none is
	    	// found. Longer lookups pass null, so their entries have no meanings.
	    	if(len == 1) {
	    		extra = nativeGetHanzaMean(correspond.charAt(pos), textStr.charAt(0));
	    		if(extra == null)
	    			extra = "";
	    	}
	    	
	    	result.addEntry(hanjaSeg, extra);
	    	i++;
	    	pos = newPos;
	    }
	    
		return result;
	}
}
