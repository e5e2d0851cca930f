/*
 * Builds an alert dialog around a single EditText for entering a string, with OK and Cancel
 * buttons. show() creates the field on first use and fills it with any text set earlier. It then
 * shows the dialog with the soft keyboard forced visible and posts a FocusHandler message that,
 * 200 ms later, selects the field's text and focuses it. OK hands getText() to the
 * ConfirmListener. The text size is computed once from the screen and shared by every instance.
 */
package com.ralnelia.gkbd.view.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.util.DrawUtils;

import org.xmlpull.v1.XmlPullParser;

public class EditTextDialog extends AlertDialog.Builder {
	public static interface ConfirmListener {
		public void onConfirm(EditTextDialog dlg, String inputText);
	}
	
	private ConfirmListener listener;
	
	private EditText editText;
	
	private int inputType;
	
	private String text;
	
	/**
	 * Runs on the looper of the thread that creates the dialog, and keeps a reference to this
	 * dialog for the delayed focus message.
	 */
	FocusHandler focusHandler = new FocusHandler(this);
	
	private Context context;
	
	private Object tag;
	
	/**
	 * This field is static, so the first instance computes the size and later instances reuse it.
	 * A value of 0 means it has not been computed yet.
	 */
	private static float textSizePx;
	
	public EditTextDialog(Context context, int inputType, ConfirmListener listener) {
		super(context);
		
		this.context = context;
		this.inputType = inputType;
		this.listener = listener;
		this.text = null;
		
		computeTextSize();
	}
	
	/**
	 * Before show() this only stores the text for getContentView to apply. Once the field exists,
	 * it is updated directly, with null shown as an empty field.
	 */
	public void setText(String text) {
		this.text = text;
		if (editText != null) {
			String t = (this.text == null) ? "" : this.text;
			editText.setText(t);
		}
	}
	
	public int getInputType() {
		return inputType;
	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public Object getTag() {
		return tag;
	}

	@Override
	public AlertDialog show() {
		// The field is built once and reused, so text typed earlier survives repeated calls to
		// show().
		setView(getContentView(context));
		
		setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (EditTextDialog.this.listener != null) {
					EditTextDialog.this.listener.onConfirm(EditTextDialog.this, getText());
				}
			}
		});
		
		setNegativeButton(android.R.string.cancel, null);
		
		create();
		// The dialog is shown before the window is adjusted, because the soft input mode is set on
		// the dialog that super.show() returns.
		AlertDialog dialog = super.show();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		// focus the edit text once the dialog is up
		focusHandler.sendEmptyMessageDelayed(0, 200);
		
		return dialog;
	}

	/**
	 * Looks up the layout named def_edit_text and walks its XML events until it reaches an
	 * EditText start tag, whose attributes are used to style the new field. Reaching the end of
	 * the document builds the field with no attributes. Any failure falls back to a plain
	 * EditText, so this method never returns null.
	 */
	private EditText createEditText(Context context) {
		EditText et = null;
		
		Resources r = context.getResources(); 
		try {
			int id = r.getIdentifier("def_edit_text", "layout", context.getPackageName()); 
			XmlPullParser p = context.getResources().getXml(id);
			int eventType = 0;
			while (true) {
                try {
                	eventType = p.next();
				}
                catch (Exception e) {
					e.printStackTrace();
				}

            	AttributeSet as = null;
				if (eventType == XmlPullParser.START_TAG && p.getName().equals("EditText")) {
					as = Xml.asAttributeSet(p);
				}
            	else if (eventType == XmlPullParser.END_DOCUMENT) {
            		// no EditText tag found: build it without attributes
				}
            	else {
            		// Other events, such as the root tag, text or end tags, are skipped until an
            		// EditText start tag or the end of the document is reached.
            		continue;
            	}
                
                et = new EditText(context, as);
                break;
            }
		}
		catch (Exception e) {
		}
		
		if (et == null) {
			et = new EditText(context);
		}
		
		return et;
	}
	
	/**
	 * Creates and styles the field on the first call only. Later calls return the same view.
	 */
	private View getContentView(Context context) {
		if (editText == null) {
			editText = createEditText(context);
			if (editText != null) {
				String t = (this.text == null) ? "" : this.text;
				editText.setText(t);
				editText.setBackgroundColor(Color.WHITE);
				editText.setTextColor(Color.BLACK);
				editText.setTextSize(textSizePx);
				editText.setCursorVisible(true);
			}
		}

		return editText;
	}
	
	/**
	 * Returns null before the field exists, or if reading it throws.
	 */
	public String getText() {
		try {
			return editText.getText().toString();
		}
		catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * Fits the sample string into 60% of the short screen side and 80% of 1/26 of the long side.
	 * On a 1080×1920 screen these limits are 648 px wide and 1920 / 26 × 0.8 ≈ 59 px high.
	 */
	private void computeTextSize() {
		if (textSizePx != 0) {
			return;
		}
		
		Paint p = new Paint();
		
		Rect rc = DisplayInfo.getInstance(context).getScreenRect();
		float screenWidth = Math.min(rc.width(), rc.height());
		float screenHeight = Math.max(rc.width(), rc.height());
		
		float textWidth = screenWidth * 0.6f;
		float maxTextHeight = screenHeight / 26.0f;
		
		textSizePx = DrawUtils.searchTextSize(p, "ONE_HAND_MODE", textWidth, maxTextHeight * 0.8f);
		// The size is stored in sp because the single-argument TextView.setTextSize takes sp
		// units.
		textSizePx = DimenUtils.pxToSp(textSizePx);
	}
	
	static class FocusHandler extends Handler {
        EditTextDialog owner;

        public FocusHandler(EditTextDialog o) {
            owner = o;
        }

        @Override
        public void handleMessage(Message msg) {
            // The message does nothing if the field has not been built yet.
            if (owner != null && owner.editText != null) {
            	EditText theEdit = owner.editText;
            	theEdit.setSelectAllOnFocus(true);
            	theEdit.requestFocus();
            }
        }
    }
}
