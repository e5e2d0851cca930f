/*
 * Lets the user edit a picture, given by a content URI in the "bitmap" extra, and save it.
 * onResume decodes the image with loadBitmap and hands it to TSImageEditView together with the
 * "forland" extra. Save asks the view to save the image before finishing, and Cancel only
 * finishes. The view's image is set to null on destroy.
 */
package com.ralnelia.input.koreanlite;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.view.customview.TSImageEditView;

import java.io.FileDescriptor;

public class TSPicturePickerActivity extends TSActivity {

	TSImageEditView imageEditView;
	Button saveButton;
	Button cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picturepicker_activity);
		
		imageEditView = (TSImageEditView) findViewById(R.id.picture_edit_view);
		saveButton = (Button) findViewById(R.id.btn_save);
		cancelButton = (Button) findViewById(R.id.btn_cancel);

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The activity finishes only after saveImage; with no view the button does
				// nothing.
				if(imageEditView!=null) {
					imageEditView.saveImage();
					finish();
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	public void onMessage(int what, Object temp) {
	}

	// Retries with a growing sample size until the image can be decoded.
	private Bitmap loadBitmap(Uri uri) {
		Bitmap bitmap = null;
		// Tries sample sizes 2, 4, ... 14, seven attempts at most. With inSampleSize 4 the decode
		// keeps a quarter of the width and height, a sixteenth of the pixels, so later tries need
		// far less memory.
		for (int i=2; i<16; i+=2) {
			AssetFileDescriptor fileDescriptor = null;
			try {
				ContentResolver cr = getContentResolver();
				// The descriptor is reopened on every attempt because each decode reads from it,
				// and it is closed in finally.
				fileDescriptor = cr.openAssetFileDescriptor(uri,"r");
				FileDescriptor fd = fileDescriptor.getFileDescriptor();
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize = i;
				bitmap = BitmapFactory.decodeFileDescriptor(fd,null,opt);
			} catch (OutOfMemoryError e) {
				bitmap = null;
			} catch (Exception e) {
				bitmap = null;
				e.printStackTrace();
			} finally {
				if (fileDescriptor != null) {
					try {
						fileDescriptor.close();
					} catch (Exception e2) {
					}
				}
			}
			if (bitmap != null) {
				return bitmap;
			}
		}
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent i = getIntent();
		
		boolean forLand = i.getBooleanExtra("forland", false);
		String path = i.getStringExtra("bitmap");
		Uri uri = Uri.parse(path);

		// Clears the view first, so if decoding fails the view stays empty instead of showing an
		// earlier image.
		if(imageEditView!=null)
			imageEditView.setImage(null,forLand);
		
		Bitmap bitmap = loadBitmap(uri);
		if(imageEditView!=null && bitmap!=null)
			imageEditView.setImage(bitmap,forLand);

	}

	protected void onDestroy() {
		if(imageEditView!=null)
			imageEditView.setImage(null,false);
		super.onDestroy();
	}
	
}
