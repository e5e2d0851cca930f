/*
 * Wraps each given package name in its own Bundle under the "packageName" key and adds it to a
 * private list.
 */
package com.ralnelia.gkbd.ui;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class PackageBundles {
	private List<Bundle> bundles = new ArrayList<Bundle>();
	public void addPackage( String name ){
		Bundle bundle = new Bundle();
		bundle.putString( "packageName", name );
		bundles.add( bundle );
	}
}
