/*
 * Shows one label from FqusDatabase with its sentences and lets the user rename the label and add,
 * edit or delete sentences. updateTitle reloads the title and the sentence list into items, which
 * the list view reads through the ItemProvider methods; ensureContainer reruns it and refreshes
 * the list after each change. One EditTextDialog class serves all three edits, told apart by input
 * type 0 for the label, 1 for an existing sentence and 2 for a new one. onConfirm dispatches on
 * that type to write the database.
 */
package com.ralnelia.input.koreanlite;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnelia.gkbd.database.FqusDatabase;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.label.TextRange;
import com.ralnelia.gkbd.view.customview.TSImageButton;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.customview.TSTextButton;
import com.ralnelia.gkbd.view.customview.listcells.TSFQUSListItemSentence;
import com.ralnelia.gkbd.view.popup.EditTextDialog;

import java.util.ArrayList;

public class TSFQUSEditActivity extends TSActivity implements TSSimpleListView.ItemProvider, TSSimpleListView.ListController,
		TSFQUSListItemSentence.SentenceCallback, EditTextDialog.ConfirmListener {

	TextView labelText;
	TSTextButton editButton;
	TSSimpleListView listView;
	TSImageButton addButton;
	/**
	 * Read from the "labelid" extra, defaulting to 1 in onCreate and to the current value in
	 * onResume.
	 */
	int labelId;
	ArrayList<TextRange> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fqus_edit_activity);

		Intent parent = getIntent();
		labelId = parent.getIntExtra("labelid", 1);

		labelText = (TextView) findViewById(R.id.label_text);
		editButton = (TSTextButton) findViewById(R.id.btn_edit);

		listView = (TSSimpleListView) findViewById(R.id.list_view);

		addButton = (TSImageButton) findViewById(R.id.btn_add_new);

		updateTitle();

		listView.bind(this, this);

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// input type 0: edit the label title
				EditTextDialog edit = new EditTextDialog(TSFQUSEditActivity.this, 0, TSFQUSEditActivity.this);
				edit.setTitle(R.string.title_fqus_label);
				edit.setText(labelText.getText().toString());
				edit.show();
			}
		});

		Resources res = this.getResources();
		Drawable[] addDrawable = new Drawable[2];
		addDrawable[0] = res.getDrawable(R.drawable.btn_fqus_add);
		addDrawable[1] = res.getDrawable(R.drawable.btn_fqus_add_over);

		addButton.setImages(addDrawable[0], addDrawable[1]);
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAddDialog();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent parent = getIntent();
		labelId = parent.getIntExtra("labelid", labelId);

		updateTitle();

		listView.refresh();
	}

	public void ensureContainer() {
		updateTitle();
		listView.refresh();
	}

	protected void updateTitle() {
		String res = "";
		// Cleared first so that if loading fails the list shows no rows rather than the previous
		// label's sentences.
		items = null;

		FqusDatabase db = null;
		try {
			db = FqusDatabase.getInstance(this);
			res = db.readLabel(labelId);
			items = db.getSentences(labelId);
			db.close();
			db = null;
		} catch (Exception e) {
		} finally {
			try {
				db.close();
			} catch (Exception e) {
			}
		}

		if (labelText != null) {
			labelText.setText(res);
		}
	}

	@Override
	public boolean isEnabled2(final TSSimpleListView lv, final int pos) {
		return true;
	}

	@Override
	public void onScrollStateChanged2(final TSSimpleListView lv, final int pos) {
	}

	@Override
	public void onMessage(final int type, final Object obj) {
	}

	@Override
	public void onItemClick2(TSSimpleListView lv, int pos) {
		TextRange item = (TextRange) getItem2(lv, pos);
		this.onFirstAction(item);
	}

	@Override
	public int getCount2(TSSimpleListView lv) {
		try {
			// A null items list throws here and is caught, so the count is 0.
			return items.size();
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	public Object getItem2(TSSimpleListView lv, int pos) {
		try {
			// A null list or an out-of-range position gives null instead of throwing.
			return items.get(pos);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public View getView2(TSSimpleListView lv, int pos, View cv) {
		TextRange item = (TextRange) getItem2(lv, pos);
		TSFQUSListItemSentence cell = null;

		// Reuses the recycled view when it is already a sentence cell; only newly inflated cells
		// get the callback, once.
		if (cv instanceof TSFQUSListItemSentence) cell = (TSFQUSListItemSentence) cv;
		else {
			cell = TSFQUSListItemSentence.inflate(this);
			cell.setCallback(this);
		}
		cell.setItem(item);

		return cell;
	}

	@Override
	public int getDividerColor(TSSimpleListView lv) {
		// Opaque grey in ARGB form.
		return 0xffafafaf;
	}

	@Override
	public int getDividerHeight(TSSimpleListView lv) {
		return 1;
	}

	@Override
	public void onFirstAction(TextRange item) {
		// input type 1: edit an existing sentence
		EditTextDialog edit = new EditTextDialog(TSFQUSEditActivity.this, 1, this);
		// The tag carries the item so that onConfirm can update it in place rather than create a
		// new one.
		edit.setTag(item);
		edit.setTitle(this.labelText.getText().toString());
		edit.setText(item.text);
		edit.show();
	}

	@Override
	public void onSecondAction(TextRange item) {
		FqusDatabase db = FqusDatabase.getInstance(this);
		try {
			// On a delete failure the reload is skipped, but the database is still closed below.
			db.deleteItem(item);

			ensureContainer();
		} catch (Exception e2) {
		}
		try {
			db.close();
		} catch (Exception e2) {
		}
		db = null;
	}

	public void showAddDialog() {
		// input type 2: add a new sentence
		EditTextDialog edit = new EditTextDialog(TSFQUSEditActivity.this, 2, this);
		edit.setTitle(labelText.getText().toString());
		edit.show();
	}

	@Override
	public void onConfirm(EditTextDialog dlg, String string) {
		FqusDatabase db = FqusDatabase.getInstance(this);
		try {
			switch (dlg.getInputType()) {
			case 0:
				// label title
				if (string == null || string.length() < 1) {
					showToast(R.string.fqus_alert_string_size_zero);
					break;
				}
				db.updateLabel(labelId, string);
				if (labelText != null) {
					labelText.setText(string);
				}
				break;
			case 1:
			case 2:
				// edited or new sentence
				if (string == null || string.length() < 1) {
					showToast(R.string.fqus_alert_string_size_zero);
					break;
				}
				TextRange found = null;
				found = (TextRange) dlg.getTag();
				// With no item attached to the dialog, as from showAddDialog, a new TextRange is
				// built for this label.
				if (found == null) {
					found = new TextRange();
					found.rangeEnd = labelId; // holds the owning label id
				}
				found.text = string;
				// The same saveItem call stores both an edited sentence and a new one; the list is
				// then reloaded from the database.
				db.saveItem(found);

				ensureContainer();
				break;
			}
		} catch (Exception e2) {
		}
		// Runs after any outcome of the switch, including a swallowed exception, so the instance
		// opened above is always closed.
		try {
			db.close();
		} catch (Exception e2) {
		}
		db = null;

	}

	protected void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}
}
