/*
 * Lets the user change the ten characters shown on the numeric toolbar and previews the result
 * live. There is one EditText per key, in the order 1 to 9 then 0. onCreate wires the fields and
 * buttons, then updateTitle fills the fields and the preview from SettingsStore and loads the
 * skin. Each text change calls readKeys, which rebuilds the string from the fields and pushes it
 * to the preview. Save persists that string through ensureContainer before finishing, and Cancel
 * finishes without writing.
 */
package com.ralnelia.input.koreanlite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.skin.SkinManager;
import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.view.toolbar.TSNumPadToolbarPreview;

public class TSEditToolbarKeyActivity extends TSActivity implements TextWatcher
{
	/**
	 * Both id arrays follow key order 1..9,0, so index i pairs a field with its label and with
	 * keySequence.charAt(i).
	 */
	private static int[] editTextIds =
	{ R.id.et_num_1, R.id.et_num_2, R.id.et_num_3, R.id.et_num_4, R.id.et_num_5, R.id.et_num_6, R.id.et_num_7, R.id.et_num_8, R.id.et_num_9, R.id.et_num_0, };
	private static int[] textViewIds =
	{ R.id.tv_num_1, R.id.tv_num_2, R.id.tv_num_3, R.id.tv_num_4, R.id.tv_num_5, R.id.tv_num_6, R.id.tv_num_7, R.id.tv_num_8, R.id.tv_num_9, R.id.tv_num_0, };
	private EditText[] editTexts;
	private TextView[] labelViews;
	private Skin skin;
	private TSNumPadToolbarPreview preview;
	/**
	 * The string last loaded from settings; readKeys falls back to its character at the same index
	 * when a field gives nothing usable.
	 */
	private String keySequence;

	public static void start(Context from)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(from, TSEditToolbarKeyActivity.class);
		// NEW_TASK lets this start from a Context that is not an Activity, which would otherwise
		// be rejected by startActivity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		from.startActivity(intent);
		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// setup content view
		setContentView(R.layout.edit_toolbarkey_activity);

		editTexts = new EditText[10];
		labelViews = new TextView[10];

		Button saveBtn = (Button) findViewById(R.id.btn_save);
		Button cancelBtn = (Button) findViewById(R.id.btn_cancel);

		saveBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				ensureContainer();

				TSEditToolbarKeyActivity.this.finish();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				TSEditToolbarKeyActivity.this.finish();
			}
		});

		// setup editTexts, with appropriate settings
		float textSize = 0;
		for (int i = 0; i < 10; ++i)
		{
			editTexts[i] = (EditText) findViewById(editTextIds[i]);
			labelViews[i] = (TextView) findViewById(textViewIds[i]);

			editTexts[i].setFocusable(true);
			editTexts[i].setTag(String.valueOf(i));
			editTexts[i].setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					EditText edittext = (EditText) v;
					if (hasFocus == true)
					{
						CharSequence cs = edittext.getText();
						// Remembers the text held when focus arrives, so that emptying the field
						// and leaving can restore it; setting the same text again and selecting
						// its length places the cursor after the character.
						edittext.setTag(cs);
						edittext.setText(cs);
						if (cs != null) edittext.setSelection(cs.length());
					}
					else
					{
						// lose focus
						CharSequence cs = edittext.getText();
						// An empty field on focus loss reverts to the remembered text, so no key
						// is left blank once the user moves on.
						if (cs == null || cs.length() < 1)
						{
							// restore the text remembered when focus was gained
							cs = (CharSequence) edittext.getTag();
							if (cs != null) edittext.setText(cs);

						}
					}
				}
			});
			editTexts[i].addTextChangedListener(this);

			// setup views
			labelViews[i].setText("" + ((i + 1) % 10) + ".");
			// Derived once from the first field: 80% of its pixel size converted to sp, e.g. 40 px
			// becomes pxToSp(32), then applied to every label and field.
			if (textSize == 0) textSize = DimenUtils.pxToSp(editTexts[i].getTextSize() * 0.80f);
			labelViews[i].setTextSize(textSize);
			editTexts[i].setTextSize(textSize);
		}

		// initialize preview
		preview = (TSNumPadToolbarPreview) findViewById(R.id.preview_toolbar);

		updateTitle();
	}

	private void updateTitle()
	{
		SettingsStore settings = SettingsStore.getInstance(this);

		// Assumes the stored string has at least ten characters; each setText below fires the
		// watcher, so readKeys already runs here with this fresh keySequence and the preview
		// assigned.
		keySequence = settings.getNumpadKeyString();
		for (int i = 0; i < 10; ++i)
			editTexts[i].setText(String.valueOf(keySequence.charAt(i)));

		try
		{
			// The skin is loaded once per activity instance; any exception leaves it null, and the
			// preview is then given null.
			if (skin == null)
			{
				skin = SkinManager.getInstance(this).getSkinOrDefault(settings.getCurrentSkin());
				if (skin == null) skin = SkinManager.getDefaultSkin(this);
				skin.load();
			}
		}
		catch (Exception e)
		{
			skin = null;
		}
		preview.setSkin(skin);
		preview.setString(keySequence);
	}

	@Override
	protected void onDestroy()
	{
		// Releases the skin loaded in updateTitle and clears the reference so it is released only
		// once.
		if (skin != null)
		{
			skin.release();
			skin = null;
		}
		super.onDestroy();
	}

	// readKeys returns the key string, ensureContainer saves it
	private String readKeys()
	{
		// Stays empty if anything throws while building, e.g. keySequence shorter than ten
		// characters.
		String resultString = "";
		try
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 10; ++i)
			{
				CharSequence cs = editTexts[i].getText();
				if (cs == null || cs.length() < 1) sb.append(keySequence.charAt(i));
				else
				{
					String ss = cs.toString().trim();
					// Whitespace-only input counts as empty, and only the first character is kept,
					// so typing "ab" yields 'a'.
					if (ss.length() < 1) sb.append(keySequence.charAt(i));
					else sb.append(ss.charAt(0));
				}
			}
			resultString = sb.toString();
			if (preview != null) preview.setString(sb.toString());
		}
		catch (Exception e)
		{
		}
		return resultString;
	}

	public void ensureContainer()
	{
		// save
		String newKeyString = readKeys();
		SettingsStore settings = SettingsStore.getInstance(this);
		settings.setNumpadKeyString(newKeyString);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onMessage(int msgType, Object object)
	{
	}

	@Override
	public void afterTextChanged(Editable arg0)
	{
		// Both this and onTextChanged call readKeys, so each edit rebuilds the string twice; the
		// return value is dropped, and only the preview update matters here.
		readKeys();
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
	{
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
	{
		readKeys();
	}

}
