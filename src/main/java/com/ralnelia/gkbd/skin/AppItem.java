/*
 * Describes one downloadable skin app and loads its icon lazily. loadIcon starts at most one
 * background download at a time and returns whatever icon is cached. When the download finishes,
 * setBitmap swaps in the new bitmap and notifies the most recent listener. openStore and uninstall
 * hand the package to the system through activity intents.
 */
package com.ralnelia.gkbd.skin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import com.ralnelia.gkbd.DeviceInfoText;
import com.ralnelia.gkbd.loader.SkinLoader;

public class AppItem
{
	public String packageName;
	public String title;
	public String description;

	public String name;
	public boolean featured;
	public boolean installed;

	public String url;
	public boolean enabled;
 	public String storeUrl; // googlePlay Store Url
	
	private Bitmap bitmap;
	private Drawable icon;

	public int index = 0;
	/**
	 * Recycles the previous bitmap before replacing it, so no drawable built on the old bitmap may
	 * be drawn afterwards; clearing loadTask lets a later loadIcon start a new download.
	 */
	private void setBitmap(Bitmap bitmap) {
		if (this.bitmap != null)
		{
			this.bitmap.recycle();
			icon = null;
		}

		this.bitmap = bitmap;
		if (this.bitmap != null)
		{
			icon = new BitmapDrawable(this.bitmap);
		}

		// Runs on the main thread from onPostExecute, so the listener is called on the main thread.
		if (listener != null)
		{
			listener.onIconLoaded(this);
		}

		loadTask = null;
	}

	public interface IconListener
	{
		void onIconLoaded(AppItem item);
	}
	
	IconListener listener;
	IconLoadTask loadTask;

	public void clearListener()
	{
		listener = null;
	}

	/**
	 * Returns null while no icon is cached, and each call made during a download replaces the
	 * listener, so only the last caller is notified. If the download yields no bitmap, setBitmap
	 * never runs and loadTask stays set, so later calls start no new download.
	 */
	public Drawable loadIcon(IconListener listener)
	{
		if (icon == null)
		{
			this.listener = listener;

			if (loadTask == null)
			{
				loadTask = new IconLoadTask(this);
				loadTask.execute(null, null, null);
			}
		}

		return icon;
	}

	/**
	 * A task that is still running calls setBitmap when it finishes, with the listener already
	 * cleared.
	 */
	public void release()
	{
		listener = null;
		if (bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}

		icon = null;
	}

	private static class IconLoadTask extends AsyncTask<Void, Void, Void>
	{
		AppItem item;
		Bitmap result;

		public IconLoadTask(AppItem item)
		{
			this.item = item;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Runs off the main thread; any exception is printed and leaves result null.
				Bitmap bm = SkinLoader.downloadSkinIcon(item);
				if (bm != null)
				{
					result = bm;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused)
		{
			if (result != null)
			{
				item.setBitmap(result);
			}
		}
	}

	public static void uninstallPackage(Context ctx, String packageName)
	{
		Uri packageURI = Uri.fromParts("package", packageName, null);

		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		// NEW_TASK is needed because ctx may not be an Activity.
		uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		ctx.startActivity(uninstallIntent);
	}

	public void uninstall(Context ctx)
	{
		uninstallPackage(ctx, packageName);
	}

	public void openStore(Context ctx)
    {
		String userKey = SkinLoader.getUserKey(ctx);
        String url;

        // A non-empty user key takes priority and selects the SkinLoader URL; otherwise a
        // non-empty storeUrl is used, and the market URL built from packageName comes last.
        if (userKey != null && userKey.length() > 0)
        {
            url = SkinLoader.getSkinApkUrl(this, userKey);
        }
		else if (this.storeUrl != null && this.storeUrl.length() > 0)
		{
			url = this.storeUrl;
		}
        else
        {
			url = DeviceInfoText.getMarketUrl(this.packageName);
        }

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);

        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setData(uri);
        ctx.startActivity(installIntent);
    }
}
