/*
 * Holds up to 256 suggestion strings, each in a RecycledStringBuilder taken from obtain, filled
 * either one word at a time or by splitting a char buffer from the engine on newlines. clear calls
 * recycle on every held builder and resets the count. parseCandidates and copyFrom both call clear
 * first, so a builder got from getCandidate belongs to the list only until the next refill.
 */
package com.ralnelia.gkbd.dic;

import com.ralnelia.gkbd.util.RecycledStringBuilder;

/**
 * CandidateList : the list structure used to store suggested candidate words 
 *
 */
public class CandidateList {
	/**
	 * Number of filled slots; slots at index count and above are null.
	 */
	protected int count;
	protected RecycledStringBuilder[] candidateItems;

	public CandidateList() {
	    count = 0;
	    candidateItems = new RecycledStringBuilder[256];
	}
	/**
	 * Each entry gets its own builder through addCandidate; a null source just leaves this list
	 * empty.
	 */
	public void copyFrom(CandidateList another) {
		this.clear();
		if (another == null) return;
		for (int i =0; i<another.count; i++) {			
			this.addCandidate(another.candidateItems[i]);
		}
	}
	
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("TSDicDandidate Count:" + getCount());
        return sb.toString();
    }
    
    /**
     * Segments end at a newline or a 0 char, and empty ones are skipped; scanning stops at the
     * first 0. For example, "ab\ncd" followed by 0 adds "ab" (0 to 2) and "cd" (3 to 5).
     */
    public void parseCandidates(char[] buffer) {
        clear();
        if (buffer == null) return;
        
        // parse ret strings
        int begin = -1;
        char last = 0;
        for(int i=0;i<buffer.length;i++) {
            last = buffer[i];
            if (last == '\n' || last == 0) {
            	if (begin >= 0 && i - begin >0) {
                    addCandidateRange(buffer, begin, i);
                    begin = -1;
            	}
            	if (last == 0) return;
            } else {
            	if (last == 0) return;
            	if (begin < 0) begin = i;
            }
        }        
	}
    
    /**
     * end is exclusive, and once 256 entries are held, new ones are silently dropped.
     */
    public void addCandidateRange(char[] buffer, int begin, int end) {
        if (count >= 256) return;
    	int len = end - begin;
    	if (buffer == null || len < 1) return;
    	RecycledStringBuilder candidateStr = RecycledStringBuilder.obtain();
    	candidateStr.clear();
    	candidateStr.append(buffer, begin, len);
    	candidateItems[count++] = candidateStr;
    }
    
    public void addCandidate(CharSequence word) {
        if (count >= 256) return;
    	if (word == null || word.length() < 1) return;
    	RecycledStringBuilder candidateStr = RecycledStringBuilder.obtain();
    	candidateStr.assign(word);
    	candidateItems[count] = candidateStr;
    	count++;
    }
    
    public int getCount() {
        return this.count;
    }
    
    public RecycledStringBuilder getCandidate(int index) {
        return candidateItems[index];
    }

    public void clear() {
        for (int i = 0; i < this.count; i++) {
        	if (candidateItems[i] != null) {
        		candidateItems[i].recycle();
        	}
            candidateItems[i] = null;
        }
        this.count = 0;
    }
}
