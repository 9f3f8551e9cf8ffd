/*
 * setListView and setTextView attach the list to move and the floating text view; while a finger
 * is down or moving, onTouchEvent turns its height into a letter and sets touching, which onDraw
 * shows as a shaded background.
 */
package com.pelvevik.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * Letter index bar beside a list whose adapter is a SectionIndexer. Touching a letter shows it in
 * the floating text view and selects the row that getPositionForSection(letter) gives.
 */
public class SideBarFriend extends View {

	/** The letters drawn from top to bottom; '#' holds the names that start with no letter. */
	private static final char[] LETTERS = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
			'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '#' };

	private ListView list;
	private TextView mDialogText;
	private Paint paint;
	private boolean touching = false;

	public SideBarFriend(Context context) {
		super(context);
		init();
	}

	public SideBarFriend(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SideBarFriend(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFF666666);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListView(ListView listView) {
		list = listView;
	}

	public void setTextView(TextView textView) {
		mDialogText = textView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			touching = true;
			// Slots share the height evenly: height 540 and y 100 give 100 × 27 / 540 = 5, the
			// letter 'F'; the clamp below covers a finger slid past either end.
			int idx = (int) (event.getY() * LETTERS.length / Math.max(getHeight(), 1));
			if (idx < 0) {
				idx = 0;
			} else if (idx >= LETTERS.length) {
				idx = LETTERS.length - 1;
			}
			char letter = LETTERS[idx];
			if (mDialogText != null) {
				mDialogText.setVisibility(View.VISIBLE);
				mDialogText.setText(String.valueOf(letter));
			}
			SectionIndexer indexer = getIndexer();
			if (indexer != null) {
				// The char widens to its code, e.g. 'A' to 65, as the section number; a negative
				// answer leaves the list still. list is set here, as getIndexer returns null
				// without it.
				int position = indexer.getPositionForSection(letter);
				if (position >= 0) {
					list.setSelection(position);
				}
			}
		} else {
			touching = false;
			if (mDialogText != null) {
				mDialogText.setVisibility(View.INVISIBLE);
			}
		}
		invalidate();
		// Returning true keeps the moves and the final up coming to this view.
		return true;
	}

	/** The list's adapter as a SectionIndexer, looking through a header wrapper; null if none. */
	private SectionIndexer getIndexer() {
		if (list == null) {
			return null;
		}
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (touching) {
			canvas.drawColor(0x40000000);
		} else {
			canvas.drawColor(Color.TRANSPARENT);
		}
		float itemHeight = (float) getHeight() / LETTERS.length;
		// Text takes 80% of a slot's height or of the bar's width, whichever is smaller, so
		// letters fit both ways.
		paint.setTextSize(Math.min(itemHeight * 0.8f, getWidth() * 0.8f));
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			// Each letter sits centred in its slot.
			float y = itemHeight * i + (itemHeight - paint.ascent() - paint.descent()) / 2f;
			// ascent is negative, so a 20 px slot with ascent -15 and descent 4 puts the baseline
			// (20 + 15 - 4) / 2 = 15.5 px below the slot's top.
			canvas.drawText(String.valueOf(LETTERS[i]), x, y, paint);
		}
	}
}
