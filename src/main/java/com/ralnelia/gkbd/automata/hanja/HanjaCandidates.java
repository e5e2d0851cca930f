/*
 * Holds the result of one hanja lookup in a single shared instance: the looked-up text plus
 * parallel lists of candidate words and meanings. setText starts a new result by clearing both
 * lists, addEntry appends entries, and the getters return null or zero rather than failing when
 * the lists are absent or an index is too large.
 */
package com.ralnelia.gkbd.automata.hanja;

import java.util.ArrayList;

public class HanjaCandidates {
	private ArrayList<String> words;
	private ArrayList<String> meanings;
	private String text;
	
	private static HanjaCandidates instance;
	
	public static HanjaCandidates getInstance() {
		if(instance == null) {
			instance = new HanjaCandidates(null);
		}
		
		return instance;
	}
		
	private HanjaCandidates(String text) {
		this.text = text;
		words = null;
		meanings = null;
	}
	
	public void setText(String text) {
		this.text = text;
		
		if(words != null)
			words.clear();
		
		if(meanings != null)
			meanings.clear();
	}
	
	/**
	 * Empty or null words are skipped.
	 */
	public void addEntry(String word, String meaning) {
		if(word == null || word.length() <= 0)
			return;
		
		if(words == null) {
			words = new ArrayList<String>();
		}
		
		words.add(word);
		
		// A meaning is stored only when it is non-null. getMeaning(i) therefore matches getWord(i)
		// only while every entry in a result either has a meaning or lacks one; lookupHanja passes
		// "" or null uniformly for this reason.
		if(meaning != null) {
			if(meanings == null) {
				meanings = new ArrayList<String>();
			}
			
			meanings.add(meaning);
		}		
	}
	
	public String getText() {
		return text;
	}
	
	public int getCount() {
		if(words != null)
			return words.size();
		return 0;
	}
	
	public String getWord(int index) {
		if(words != null && index < words.size())
			return words.get(index);
		return null;
	}
	
	public String getMeaning(int index) {
		if(meanings != null && index < meanings.size())
			return meanings.get(index);
		return null;		
	}
	
}
