/*
 * Mutable Rect holder that RectPool hands out and reuses; setBounds overwrites the wrapped rect in
 * place instead of allocating.
 */
package com.ralnelia.gkbd.util.cache;

import android.graphics.Rect;

public class PooledRect 
{
	public Rect rect;
	
	public PooledRect() {
		rect = new Rect();
	}
	
	public PooledRect(int left, int top, int right, int bottom)
	{
		rect = new Rect(left, top, right, bottom);
	}
	
	public void setBounds(int left, int top, int right, int bottom) 
	{
		rect.set(left,  top,  right, bottom);
	}
}
