/*
 * Holds one preference definition as key, type and value strings, plus an option list that is
 * created on the first addOption call.
 */
package com.ralnelia.gkbd.pref;

import java.util.ArrayList;

public class PrefItem
{
	public String key;
	public String type;
	public String value;

	public ArrayList<PrefOption> options;

	public void addOption(String optValue, String label)
	{
		if (options == null)
		{
			options = new ArrayList<PrefOption>();
		}

		options.add(new PrefOption(optValue, label));
	}
}
