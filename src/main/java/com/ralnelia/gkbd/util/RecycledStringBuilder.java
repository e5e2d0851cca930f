/*
 * A reusable character buffer that implements CharSequence, with a shared static pool of
 * instances. obtain takes the most recently released instance, or creates one when the pool is
 * empty, and recycle clears an instance and puts it back. Only pool access is synchronized, while
 * each instance's own methods are not. When an append or insert would overflow, the array grows to
 * the required length plus 50.
 */
package com.ralnelia.gkbd.util;

import java.util.ArrayList;

public class RecycledStringBuilder implements CharSequence {
	static ArrayList<RecycledStringBuilder> pool = new ArrayList<RecycledStringBuilder>();


	public static RecycledStringBuilder obtain() {
		synchronized (pool) {
			int count = pool.size();
			if ( count < 1 ) {
				return new RecycledStringBuilder();
			}
			else {
				RecycledStringBuilder sb = pool.get(count - 1);
				sb.clear();
				pool.remove(count - 1);
				return sb;
			}
		}
	}

	/**
	 * After this call the caller must stop using the instance, since a later obtain may hand it
	 * out again. Recycling the same instance twice puts it into the pool twice.
	 */
	public void recycle() {
		release(this);
	}
	
	protected static void release(RecycledStringBuilder sb) {
		if ( sb == null ) {
			return;
		}
		synchronized (pool) {
			sb.clear();
			pool.add(sb);
		}
	}



	private int count;
	private char[] chars;



	public RecycledStringBuilder() {
		this(50);
	}

	public RecycledStringBuilder(int initialCapacity) {
		chars = new char[initialCapacity];
	}


	public RecycledStringBuilder assign(CharSequence text) {
		if ( text == null ) {
			return this.clear();
		}
		return this.assign(text, 0, text.length());
	}

	public RecycledStringBuilder assign(CharSequence text, int start, int end) {
		this.clear();
		return this.append(text, start, end);
	}

	public RecycledStringBuilder clear() {
		this.count = 0;
		return this;
	}

	/**
	 * Only the first length() characters are compared, so leftover data past count in either array
	 * is ignored.
	 */
	public boolean contentEquals(RecycledStringBuilder target) {
		if ( this == target ) {
			return true;
		}
		
		if ( this.length() != target.length() ) {
			return false;
		}
		
		for ( int i = 0; i < this.count; i++ ) {
			if ( this.chars[i] != target.chars[i] ) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public int length() {
		return count;
	}


	/**
	 * Only lowers count: with length 5, deleteLast(2) leaves 3, and deleteLast(9) leaves 0.
	 */
	public RecycledStringBuilder deleteLast(int charCount) {
		if ( charCount <= 0 ) {
			return this;
		}

		if ( charCount >= this.count ) {
			this.count = 0;
		}
		else {
			this.count -= charCount;
		}
		return this;
	}

	/**
	 * Example: a full 50-char buffer receiving one more char needs 51 and gets a 101-char array,
	 * with the existing content copied over.
	 */
	private void ensureCapacity(int capacity) {
		char[] newChars = new char[capacity + 50];

		int len = this.length();
		if ( len > 0 ) {
			System.arraycopy(this.chars, 0, newChars, 0, len);
		}

		this.chars = newChars;
	}

	@Override
	public char charAt(int index) {
		if ( index < 0 || index >= this.count ) {
			throw new StringIndexOutOfBoundsException(index);
		}
		return this.chars[index];
	}

	public RecycledStringBuilder append(CharSequence text) {
		if ( text == null ) {
			return this;
		}
		return this.append(text, 0, text.length());

	}

	public RecycledStringBuilder append(CharSequence text, int start, int end) {
		if ( text == null ) {
			return this;
		}

		// Bad ranges are ignored silently here, while insert throws for the same cases.
		if ( start < 0 || end < 0 || start > end || end > text.length() ) {
			return this;
		}

		int count = end - start;
		if ( count == 0 ) {
			return this;
		}

		int resultCount = this.count + count;
		if ( resultCount > this.chars.length ) {
			this.ensureCapacity(resultCount);
		}

		for ( int p = start; p < end; p++ ) {
			this.chars[this.count++] = text.charAt(p);
		}
		this.count = resultCount;

		return this;

	}

	/**
	 * No range checks are done here, so bad arguments surface as exceptions from System.arraycopy.
	 */
	public RecycledStringBuilder append(char[] text, int start, int count) {
		int resultCount = this.count + count;
		if ( resultCount > chars.length ) {
			this.ensureCapacity(resultCount);
		}

		System.arraycopy(text, start, this.chars, this.count, count);
		this.count = resultCount;

		return this;
	}

	public RecycledStringBuilder append(char c) {
		int resultCount = this.count + 1;
		if ( resultCount > chars.length ) {
			this.ensureCapacity(resultCount);
		}
		this.chars[this.count++] = c;

		return this;
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		if ( start < 0 || end < start ) {
			throw new IndexOutOfBoundsException();
		}
		int length = length();
		if ( start > length || end > length ) {
			throw new IndexOutOfBoundsException();
		}
		int count = end - start;

		RecycledStringBuilder result = new RecycledStringBuilder();
		if ( count < 0 ) {
			return result;
		}

		// The result is a new instance that does not come from the pool.
		return result.append(this.chars, start, count);
	}

	/**
	 * A null argument inserts the text "null", matching StringBuilder.
	 */
	public RecycledStringBuilder insert(int dstOffset, CharSequence s) {
		if ( s == null ) {
			s = "null";
		}
		return insert(dstOffset, s, 0, s.length());
	}

	public RecycledStringBuilder insert(int dstOffset, CharSequence s,
			int start, int end) {
		if ( s == null ) {
			s = "null";
		}
		if ( dstOffset < 0 || dstOffset > this.length() ) {
			throw new IndexOutOfBoundsException("dstOffset " + dstOffset);
		}
		if ( start < 0 || end < 0 || start > end || end > s.length() ) {
			throw new IndexOutOfBoundsException("start " + start + ", end "
					+ end + ", s.length() " + s.length());
		}
		int count = end - start;
		if ( count == 0 ) {
			return this;
		}
		int resultCount = this.count + count;
		if ( resultCount > chars.length ) {
			this.ensureCapacity(resultCount);
		}

		// System.arraycopy handles overlapping ranges, so the tail shifts right safely. Example:
		// "abcd" with insert(1, "XY") moves "bcd" to index 3, then writes XY, giving "aXYbcd".
		System.arraycopy(this.chars, dstOffset, this.chars,
				dstOffset + count, this.count - dstOffset);
		for ( int p = start; p < end; p++ ) {
			this.chars[dstOffset++] = s.charAt(p);
		}
		this.count = resultCount;

		return this;
	}

	@Override
	public String toString() {
		if ( this.chars == null || this.count < 1 ) {
			return "";
		}
		return new String(this.chars, 0, this.count);
	}
}
