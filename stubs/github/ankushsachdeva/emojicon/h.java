// Stand-in for the emojicon library (github.ankushsachdeva.emojicon): small emoji picker popup.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Emoji picker shown over the keyboard: a scrolling grid of emoji, and below it a close button
 * and a backspace button. It does not take focus, so the editor keeps its input connection.
 */
public class h extends PopupWindow {
	/**
	 * Called when the backspace button is tapped.
	 */
	public interface b {
		void a(View v);
	}

	private static final int COLUMNS = 8;
	// U+1F600 .. U+1F64F
	private static final int FIRST_EMOJI = 0x1F600;
	private static final int EMOJI_COUNT = 80;

	private View rootView;
	private github.ankushsachdeva.emojicon.b.a clickListener;
	private b backspaceListener;

	public h(View rootView, Context ctx) {
		super(ctx);
		this.rootView = rootView;

		LinearLayout content = new LinearLayout(ctx);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));

		GridLayout grid = new GridLayout(ctx);
		grid.setColumnCount(COLUMNS);
		for (int i = 0; i < EMOJI_COUNT; i++) {
			final String emoji = new String(Character.toChars(FIRST_EMOJI + i));
			TextView cell = new TextView(ctx);
			cell.setText(emoji);
			cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
			cell.setTextColor(Color.BLACK);
			cell.setGravity(Gravity.CENTER);
			cell.setPadding(0, 8, 0, 8);
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickListener != null)
						clickListener.a(new github.ankushsachdeva.emojicon.a.a(emoji));
				}
			});
			GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
					GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
			lp.width = 0;
			grid.addView(cell, lp);
		}

		ScrollView scroll = new ScrollView(ctx);
		scroll.addView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		LinearLayout buttons = new LinearLayout(ctx);
		buttons.setOrientation(LinearLayout.HORIZONTAL);

		TextView close = newButton(ctx, "ABC");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		buttons.addView(close, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		TextView backspace = newButton(ctx, "\u232B");
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (backspaceListener != null)
					backspaceListener.a(v);
			}
		});
		buttons.addView(backspace, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		content.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(content);
		int width = rootView.getWidth();
		int height = rootView.getHeight();
		setWidth(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(false);
	}

	private static TextView newButton(Context ctx, String text) {
		TextView button = new TextView(ctx);
		button.setText(text);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		button.setTextColor(Color.WHITE);
		button.setBackgroundColor(Color.rgb(0x55, 0x55, 0x55));
		button.setGravity(Gravity.CENTER);
		button.setPadding(0, 16, 0, 16);
		return button;
	}

	/**
	 * Shows the picker at the bottom of the root view's window.
	 */
	public void a() {
		showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
	}

	public void a(github.ankushsachdeva.emojicon.b.a l) {
		clickListener = l;
	}

	public void a(b l) {
		backspaceListener = l;
	}
}
