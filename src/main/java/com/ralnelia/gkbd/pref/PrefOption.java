/*
 * Pairs a stored option value with its display label, which may name a string resource.
 */
package com.ralnelia.gkbd.pref;

import android.content.Context;

import com.ralnelia.gkbd.util.ResourceResolver;

public class PrefOption
{
	public String value;
	private String label;	

	public PrefOption(String value, String label)
	{
		this.value = value;
		this.label = label;		
	}

	public String resolveLabel(Context ctx)
	{
		if ((label != null) && (ctx != null) && (label.indexOf("@string/") >= 0))
		{
			ResourceResolver rr = ResourceResolver.getInstance(ctx);
			return rr.getStringByName(label, label);
		}
		return label;
	}
}
