/*
 * Hands out reusable Rect holders to avoid allocation: a lazily built singleton starts with 40
 * PooledRects, obtain pops the last one and sets its bounds, and recycle pushes one back. Both
 * guard the list by synchronizing on it.
 */
package com.ralnelia.gkbd.util.cache;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 *  새로 Rect를 할당하지 않고 확보하고 있는 Rect를 사용하는 static pool.
 */
public class RectPool 
{
	private static RectPool instance;
	private ArrayList<PooledRect> pool;
	
	public static RectPool getInstance() {
		if (instance == null) {
			instance = new RectPool();
		}
		return instance;
	}

	private RectPool()
	{
		pool = new ArrayList<PooledRect>();
		for (int i = 0; i < 40; i++) {
			PooledRect r = new PooledRect();
			pool.add(r);
		}
	}
	
	
	/**
	 * obtain()으로 가져온 rect를 반환한다. pr = null 이면 무시.
	 * @param pr
	 */
	public void recycle(PooledRect pr)
	{
		if (pr == null) return;
		synchronized (pool) {
			// contains compares by identity, so recycling the same object twice keeps only one
			// copy and the repeat is silently dropped.
			if (!pool.contains(pr)) {
				pool.add(pr);
			} else {
				try {
					throw new Exception("Duplicate recyle");
				} catch (Exception e) {
					
				}
			}
		}
	}

	public PooledRect obtainEmpty() 
	{
		return obtain(0,0,0,0);
	}
	
	
	public PooledRect obtain(int left, int top, int right, int bottom)
	{
		PooledRect r;
		synchronized (pool) {
			int poolSize = pool.size();
			// Once the pool is empty, fresh holders are allocated, and recycling them later grows
			// the pool past 40.
			if (poolSize == 0) {
				r = new PooledRect(left, top, right, bottom);
			}
			else {
				r = pool.get(poolSize-1);
				pool.remove(poolSize-1);
				r.setBounds(left, top, right, bottom);
			}
		}
		
		return r;
	}
	
	
	
	public PooledRect obtainFrom(Rect r) 
	{
		if (r == null) return obtain(0,0,0,0);		
		
		return obtain(r.left, r.top, r.right, r.bottom);
	}
}
