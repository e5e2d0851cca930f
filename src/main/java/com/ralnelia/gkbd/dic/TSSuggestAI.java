/*
 * Drives a SuggestEngine object held by an int handle. setInput loads a language pack's dictionary
 * and situation streams into it. getSuggestions asks it for candidates from the previous word and
 * the current prefix, and addWordSequence records what the user typed. Those edits set a dirty
 * flag, and the next setInput saves the user and AI dictionaries on a SaveThread before switching.
 * As a situation listener it forwards SituationManager's flag indices to the engine, and
 * findLastBoundary splits text into words using a table of letter ranges.
 */
package com.ralnelia.gkbd.dic;

import android.content.Context;

import com.ralnelia.gkbd.language.LanguagePack;
import com.ralnelia.gkbd.util.FileUtils;
import com.ralnelia.gkbd.util.StringUtils;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Suggest word from native library
 * JNI Wrapper class 
 */
public class TSSuggestAI implements SituationManager.SituationListener {
    protected static TSSuggestAI instance = null;
    
    protected Context context;

    private byte[] streamBuffer;
    private char[] candidateBuffer;
    private char[] prevBuffer;
    private char[] curBuffer;
    
    private String[] recentWords;
    private String lastWord;
    private String lastInput;
    private boolean dirty;    
    /**
     * Static and shared by every instance; getSuggestions clears and refills it and returns this
     * same object, so a result stays valid only until the next call.
     */
    private static CandidateList candidates;
    
    /**
     * 0 means no engine object yet; every native call passes this handle.
     */
    private int nativeHandle;
    
    public static TSSuggestAI getInstance(Context context) {
        if(instance == null) {
            instance = new TSSuggestAI(context);
        }
		// Runs on every call, so a handle still at 0 is created again.
		instance.ensureNativeHandle();
		return instance;
	}
    
    protected TSSuggestAI(Context context) {
    	this.context = context;
    	
        this.nativeHandle = 0;
    	if (candidates == null) {
    		candidates = new CandidateList();
    	} else {
    		candidates.clear();
    	}
        
        this.streamBuffer = new byte[0x106000];
        this.candidateBuffer = new char[0x1F01];
        // Room for 31 chars; getSuggestions rejects prefixes longer than 25.
        this.prevBuffer = new char[31];
        this.curBuffer = new char[31];
        
        ensureNativeHandle();
        
        try {
            SituationManager tm = SituationManager.refreshInstance();
            tm.setListener(this);
        } catch (Exception e) {
        }
    }
    
    protected void ensureNativeHandle() {
    	if (nativeHandle == 0) {
    		nativeHandle = nativeCreateObject(FileUtils.getFilesDirPath(context));
    		
    		// register as situation listener for the new native object
        	try {
                SituationManager tm = SituationManager.refreshInstance();
                tm.setListener(this);
            } catch (Exception e) {
            }
    	}
    }
    
    @Override
    public void onSituationChanged(int[] situationIds) {
        try {
            if (situationIds != null && nativeHandle != 0) {
                nativeSetCurrentSitucation(
                        nativeHandle, 
                        situationIds, 
                        situationIds.length);
            }
        } catch (Exception e) {
        }
    }
        
    public boolean setInput(LanguagePack pack) {
        // save previous language dictionary
        startSaveThread(nativeHandle); 
        
        if (pack == null) return false;
    	String inputCode = pack.langCode;
    	if (lastInput != null &&
    		inputCode.equals(lastInput)) {
    		return true;
    	}
    	lastInput = inputCode;
    	dirty = false;
    	
    	boolean ret;
    	try {
	        InputStream dicStream = pack.getDicStream();
	        InputStream csStream = pack.getCaseStream();
	        ret = loadStreams(dicStream, csStream); 
    	} catch (Exception e) {
    		// try load empty dictionary
			try {
				// Falls back to resetting and flushing the engine with no data fed in.
				ret = loadStreams(null, null);
			} catch (Exception e2) {
				ret = false;
			}
    	}
    	try {
    	    SituationManager tm = SituationManager.refreshInstance();
            tm.setListener(this);
        } catch (Exception e) {
        }
    	
	    pack.close();	    
        return ret;
    }
    
    private boolean loadStreams(InputStream dicStream, InputStream csStream) {
    	dirty = false;
        boolean ret = false;
		try {
			// The reset must come first so that earlier dictionary data is dropped. The dictionary
			// stream, then the situation stream, is fed in chunks of at most 0x106000 bytes, and
			// the flush result is returned, or false on any exception.
			nativeResetDicStream(nativeHandle);
			byte[] buffer = (streamBuffer != null) ? streamBuffer : new byte[0x106000];
			
			if (dicStream != null) {
				int readBytes;
				// Feed dictionary file content in chunks
				while ((readBytes = dicStream.read(buffer, 0, 0x106000)) > 0) {
					nativeAddDicStream(
						nativeHandle, 
						buffer, 
						readBytes);
				}
			}
			if (csStream != null) {
				int readBytes;
				// Feed case/situation stream in chunks
				while ((readBytes = csStream.read(buffer, 0, 0x106000)) > 0) {
					nativeAddSituStream(
						nativeHandle, 
						buffer, 
						readBytes);
				}
			}  
			ret = nativeFlushDicStream(nativeHandle);
		} catch (Exception e) {
		}
        return ret;
    }
          
    // User dictionary data control
    public void clearUserDictionary() {
    	// Marks dirty so the next setInput saves the cleared dictionary.
    	dirty = true;
    	nativeClearUserDic(nativeHandle);
    }
    
    public void clearAiDictionary() {
    	dirty = true;
    	nativeClearAiDic(nativeHandle);
    }
    
    public void enableUserDictionary(boolean enable) {
    	nativeEnableUserDic(nativeHandle, enable);
    }
    
    public void enableAiDictionary(boolean enable) {
    	nativeEnableAiDic(nativeHandle, enable);
    }
    
    public synchronized CandidateList getSuggestions(CharSequence prefixes) {
        candidates.clear();
        int prefixLen = 0;
        if (prefixes != null) {
        	prefixLen = prefixes.length();
        }
        // Returns null for prefixes over 25 chars, when both the prefix and the last recorded word
        // are empty, or when the engine yields nothing.
        if (prefixLen > 25) return null;

        int lastLen = (lastWord != null) ? lastWord.length() : 0;
        if (prefixLen < 1 && lastLen < 1) return null;
        StringUtils.copyToCharArray(lastWord, prevBuffer);
        
        StringUtils.copyToCharArray(prefixes, curBuffer);
        // Zeroing first means anything past the engine's output reads as 0, where parseCandidates
        // stops, instead of leftovers from an earlier call.
        for (int i=0; i<candidateBuffer.length; i++)
            candidateBuffer[i] = 0;
        
        int wordLen = nativeGetSuggestV3( 
        		nativeHandle,
                prevBuffer, 
                curBuffer, 
                candidateBuffer,
                candidateBuffer.length);
        
        if (wordLen > 0) {
            candidates.parseCandidates(candidateBuffer);            
            return (candidates.getCount() > 0) ? candidates : null;
        }
            
        return null;
    }

    public void addWordSequence(CharSequence prevWord) {
        if (lastWord == null) {
            lastWord = "";
        }
        if (recentWords == null) {
            recentWords = new String[2];
        }

        // Only a change in the trimmed word acts. If both the old and new words are non-empty, the
        // pair goes to the engine; otherwise a non-empty new word is added alone to the user
        // dictionary. E.g. from empty, "hi" adds "hi", then "you" adds the pair ("hi", "you"). A
        // repeated "you" does nothing, and blank input resets lastWord to empty with no engine
        // call.
        String trim = prevWord.toString().trim();
        if (!lastWord.equals(trim)) {
            recentWords[0] = lastWord.toString(); 
            lastWord = trim;
            recentWords[1] = trim.toString();
            
            if (recentWords[0].length() > 0 &&
            	recentWords[1].length() > 0 ) {
            	nativeAddWordSequnce(
                        nativeHandle,
                		recentWords[0], 
                		recentWords[1]);
                 
                dirty = true;
            } else if (trim.length() > 0) { 
            	nativeAddWordToUserDB(
        		nativeHandle,
        		trim);
                dirty = true;
            }
        }
    }
    
    /**
     * Ranges must stay ascending and non-overlapping, since isBoundaryChar decides at the first
     * range whose end is not below the char.
     */
    private final static char[][] charRanges = new char[][]{
    		{0x30,      0x39},	// ASCII Number
    		{0x41,      0x5a},	// ASCII alphabet
    		{0x61,      0x7a},	// ascii alphabet
    		{0xc0,      0xff},	// 00c0 ~ 00ff Latin - Supplement
    		{0x100,     0x24f},	// 0100 ~ 024f Latin - Extended-A, Latin - Extended-B
    		{0x370,     0x7bf},	// 0370 ~ 07bf Greek, Cyrillic, Armenian, Hebrew, Arabic, Syriac, Thaana
    		{0x7c0,     0x85f},	// 07c0 ~ 085f NKo, Samaritan, Mandaic
    		{0x8a0,     0x13ff}, // 08a0 ~ 13ff Arabic Ext-A, Indic scripts, Thai, Lao, Tibetan, Myanmar, Georgian, Hangul Jamo, Ethiopic, Cherokee
    		{0x1680,    0x18af}, // 1680 ~ 18af Ogham, Runic, Tagalog, Hanunoo, Khmer, Mongolian..
    		{0x1900,    0x19df}, // 1900 ~ 19df Limbu, Tai Le, New Tai Lue
    		{0x1a00,    0x1aaf}, // Buginese, Tai Tham
    		{0x1b00,    0x1c7f}, // ~ Lepcha, Ol Chiki..
    		{0x1cc0,    0x206f}, // Sundanese Supplement ~ General Punctuation
    		{0x2c00,    0x2dff}, //Glagolitic,Coptic,Tifinagh..
    		{0x3040,    0x31bf}, //CJK.. Hiragana,Katakana, BoPo, Hangul Jamo
    		{0x31f0,    0x31ff}, //Katakana Ext
    		{0xa000,    0xa9df}, //yi,vai,cyrilic, hangul Ext-A, Bamum...
    		{0xaa00,    0xd7ff}, //CHam, ..., Hangul Syllables
    		{0xfb00,    0xfdff}, //Alphabetic Presentation forms, Arabic A..
    		{0xfe70,    0xfeff}, //Arabic B
    		
    		};
    
    /**
     * Scans from the end and returns the index of the last boundary char, or the first index of
     * the last pair of adjacent Hangul jamo. It returns -1 if there is neither, including for
     * empty text. E.g. "ab cd" gives 2, and jamo at 3 and 4 after letters give 3.
     */
    public static int findLastBoundary(String lang, CharSequence text) {
        int len = text.length();
        if (len == 0) return -1;
        boolean prevHangul = false;
		for (int i = len-1; i >=0; i--) {
		    char c = text.charAt(i);
		    if(isBoundaryChar(lang, c)) {
		        return i;
		    }
		    boolean isHangul = isHangulJamo(c);
		    if (isHangul && prevHangul) return i;
		    prevHangul = isHangul;
		}
        return -1;
	}
    
    /**
     * Walks the ranges in order: a char below a range's start lies in a gap and is a boundary, a
     * char inside it is not, and anything past the last range is a boundary. For "ko", the middle
     * dot, which falls in a gap, counts as a letter. E.g. space 0x20 is below 0x30, so true; 'A'
     * 0x41 is inside 0x41 to 0x5a, so false.
     */
    public static boolean isBoundaryChar(String lang, char c) {
        if (c == '\u00b7' && "ko".equalsIgnoreCase(lang)) return false;
        for(int i=0, n=charRanges.length; i<n; i++) {
            if (c < charRanges[i][0]) return true;
            if (c <= charRanges[i][1]) return false;
        }
        return true;
    }
    
    // class for saving dictionary
    static class SaveThread extends Thread {
    	private int handle;
		private TSSuggestAI owner;
        	public SaveThread(TSSuggestAI owner, int handle) {
        		this.handle = handle;
        		this.owner = owner;
        	}
        	@Override
        	public void run() { 
        		nativeSaveUserDic(handle);
        		nativeSaveAiDic(handle);
        		if (owner != null) {
        			owner.onSaveFinished(this, String.valueOf(handle));
        		}
        	}
        }
    
    /**
     * Keyed by the handle as a string so only one save runs per handle; Hashtable's synchronized
     * methods let save threads remove entries concurrently.
     */
    Hashtable<String, SaveThread> saveThreads = new Hashtable<String, SaveThread>();
    
    protected void onSaveFinished(SaveThread task, String handlStr) {
    	if (saveThreads != null &&
			saveThreads.containsKey(handlStr)) {
    		saveThreads.remove(handlStr);
    	}
    }
	 
    private void startSaveThread(int handle) {
    	// Does nothing when nothing changed or there is no engine, and skips while a save for this
    	// handle is still running; dirty ends false on every path.
    	if (dirty == false ||
    		handle == 0) {
			 dirty = false;
			 return;
		}
		 
		if (saveThreads == null) {
			saveThreads = new Hashtable<String, SaveThread>();
		}
		String handleStr = String.valueOf(handle);
		if (saveThreads.containsKey(handleStr)) {
			dirty = false;
			return;
		}
		 
		SaveThread task = new SaveThread(this, nativeHandle);
		saveThreads.put(handleStr, task);
		task.start();
		dirty = false;
    }
	private static boolean isHangulJamo(final char c) {
	    // This range lies inside the 0x3040 to 0x31bf entry of charRanges, so these chars are
	    // never boundaries alone; findLastBoundary splits only between two of them.
	    return (c >= 0x3131 && c <= 0x318e);
	}
	 
    /**
     * The native helpers below each forward their arguments unchanged to the matching
     * SuggestEngine static method.
     */
    private static int nativeCreateObject(String dbPath) {
        return SuggestEngine.createObject(dbPath);
    }
    private static int nativeGetSuggestV3( 
            int nativeHandle,
            char[] previousWord, 
            char[] wordPrefix, 
            char[] candidateWords,
            int size) {
        return SuggestEngine.getSuggest(nativeHandle, previousWord, wordPrefix, candidateWords, size);
    }
    
    private static void nativeResetDicStream(int nativeHandle) {
        SuggestEngine.resetDicStream(nativeHandle);
    }
    private static void nativeAddDicStream(int nativeHandle, byte[] bytes, int bytesSize) {
        SuggestEngine.addDicStream(nativeHandle, bytes, bytesSize);
    }
    private static void nativeAddSituStream(int nativeHandle, byte[] bytes, int bytesSize) {
        SuggestEngine.addSituStream(nativeHandle, bytes, bytesSize);
    }
    private static boolean nativeFlushDicStream(int nativeHandle) {
        return SuggestEngine.flushDicStream(nativeHandle);
    }
    
    // User dictionary control
    private static void nativeClearUserDic(int nativeHandle) {
        SuggestEngine.clearUserDic(nativeHandle);
    }
    private static void nativeClearAiDic(int nativeHandle) {
        SuggestEngine.clearAiDic(nativeHandle);
    }
    private static void nativeEnableUserDic(int nativeHandle, boolean enabled) {
        SuggestEngine.enableUserDic(nativeHandle, enabled);
    }
    private static void nativeEnableAiDic(int nativeHandle, boolean enabled) {
        SuggestEngine.enableAiDic(nativeHandle, enabled);
    }
    
    private static void nativeAddWordSequnce(int nativeHandle, String wordA, String wordB) {
        SuggestEngine.addWordSequence(nativeHandle, wordA, wordB);
    }
    private static void nativeAddWordToUserDB(int nativeHandle, String word) {
        SuggestEngine.addWordToUserDic(nativeHandle, word);
    }
    private static void nativeSaveUserDic(int nativeHandle) {
        SuggestEngine.saveUserDic(nativeHandle);
    }
    private static void nativeSaveAiDic(int nativeHandle) {
        SuggestEngine.saveAiDic(nativeHandle);
    }
    
    private static void nativeSetCurrentSitucation(
            int nativeHandle, int[] situationIds, int numIds) {
        SuggestEngine.setSituations(nativeHandle, situationIds, numIds);
    }
}
