/*
 * Edits the replacement text of one stored emoticon row, identified by the "emoid" extra. start
 * finishes any instance still held in the static current before launching a new one. onCreate and
 * onResume each load the row from FqusDatabase and copy its text into the field through
 * ensureContainer. Save writes the field back with saveRow and then sends message type 0.
 */
package com.ralnelia.input.koreanlite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ralnelia.gkbd.automata.CursorRow;
import com.ralnelia.gkbd.database.FqusDatabase;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.view.customview.TSTextButton;

public class TSEmoticonEditActivity extends TSActivity
{

	/**
	 * Set in onCreate, onResume, ensureContainer and the save click, so start can close the editor
	 * that is already open.
	 */
	private static TSEmoticonEditActivity current;// SINGLETON
	private EditText labelField;
	private CursorRow emoticon;

	public static void start(Context from, int emoid)
	{
		if (current != null)
		{
			try
			{
				current.finish();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			current = null;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(from, TSEmoticonEditActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("emoid", emoid);
		from.startActivity(intent);
		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		current = this;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.emoticon_edit_activity);

		labelField = (EditText) findViewById(R.id.et_label);

		TSTextButton saveBtn = (TSTextButton) findViewById(R.id.btn_save);

		saveBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				current = TSEmoticonEditActivity.this;
				// emoticon is loaded only when emoid is non-zero; without it this line has no row
				// to write to.
				emoticon.replacement = labelField.getText().toString();
				FqusDatabase db = FqusDatabase.getInstance(TSEmoticonEditActivity.this);
				db.saveRow(emoticon);
				db.close();

				// Type 0 is the value onMessage handles by finishing this activity.
				sendMessage(0, 100);
			}
		});

		Intent launchIntent = getIntent();
		int emoid = launchIntent.getIntExtra("emoid", 0);
		// 0 is the default used when the extra is missing, in which case no row is loaded and the
		// field is left untouched.
		if (emoid != 0)
		{
			FqusDatabase db = FqusDatabase.getInstance(this);
			emoticon = db.loadRow(emoid);
			db.close();

			ensureContainer();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		current = this;
		super.onResume();

		Intent launchIntent = getIntent();
		// The row is reloaded on every resume, so the field is reset from the database and unsaved
		// typing is replaced.
		int emoid = launchIntent.getIntExtra("emoid", 0);
		if (emoid != 0)
		{
			FqusDatabase db = FqusDatabase.getInstance(this);
			emoticon = db.loadRow(emoid);
			db.close();

			ensureContainer();
		}
	}

	public void ensureContainer()
	{
		labelField.setText(emoticon.replacement);
		current = this;
		// Sets the private IME option string "emoid" on this field, which an input method can read
		// from the editor info.
		labelField.setPrivateImeOptions("emoid");
		// Moves the cursor to the end of the loaded text; empty text skips this.
		if (emoticon.replacement.length() > 0) labelField.setSelection(emoticon.replacement.length());
	}

	@Override
	public void onMessage(int msgType, Object object)
	{
		if (msgType == 0) this.finish();
	}
}
