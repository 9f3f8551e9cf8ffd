/*
 * Breadcrumb bar built inside an inflated LinearLayout. initView adds one crumb per record: the
 * first record appears both as a gray head at index 0 and as the red current crumb at index 1.
 * Each later record turns the previous arrow and text gray and appends a red tail arrow, red text
 * and red trailing arrow. Tapping a crumb removes the children from its preceding arrow onward and
 * adds that crumb back as the red current one. CurrentIndex tracks the current crumb so that later
 * additions continue after it.
 */
package com.pelvevik.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevik.mobile.R;

import java.util.ArrayList;

public class NavigationLayout extends RelativeLayout implements View.OnClickListener {

	/**
	 * Colour codes used by createText and createArrow to choose backgrounds.
	 */
	public static final int RED = 0;
	public static final int GRAY = 1;
	private static final String TAG = NavigationLayout.class.getSimpleName();
	LayoutInflater inflater;

	Context mContext;
	/**
	 * Children are in the order head text, arrow, text 1, arrow, text 2 and so on, ending with one
	 * trailing arrow. Text k sits at child 2k.
	 */
	LinearLayout ll;

	public NavigationLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public NavigationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public NavigationLayout(Context context) {
		super(context);
		mContext = context;
		init();
	}

	/**
	 * 初始化，加载navigation布局
	 */
	private void init() {
		inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.department_navigation_layout, null);
		ll = (LinearLayout) v.findViewById(R.id.ll);
		addView(v);
	}

	/**
	 * 创建红色背景文字条目
	 */
	private View createRedText(String txt, int index) {
		return createText(txt, RED,index);
	}

	/**
	 * 创建灰色背景文字条目
	 */
	private View createGrayText(String txt, int index) {
		return createText(txt, GRAY,index);
	}

	/**
	 * 创建灰色背景箭头
	 */
	private View createGrayArrow() {
		return createArrow(GRAY, false);
	}

	/**
	 * 创建红色尾部背景箭头
	 */
	private View createRedTailArrow() {
		return createArrow(RED, true);
	}

	/**
	 * 创建红色背景箭头
	 */
	private View createRedArrow() {
		return createArrow(RED, false);
	}

	/**
	 * 创建箭头
	 * 
	 * @param ifTail
	 *            是否为尾部箭头
	 */
	private View createArrow(int color, boolean ifTail) {
		ImageView imageView = (ImageView) inflater.inflate(R.layout.arrow_item,
				null);
		if (color == GRAY) {
			imageView.setBackgroundResource(R.drawable.arrow_gray);
		} else {
			if (ifTail) {
				imageView.setBackgroundResource(R.drawable.arrow_red_tail);
			} else {
				imageView.setBackgroundResource(R.drawable.arrow_red);
			}
		}
		return imageView;
	}

	/**
	 * 创建文字条目
	 * 
	 * @param txt
	 *            文本
	 * @param color
	 *            背景颜色（RED 或 GRAY）
	 */
	private View createText(String txt, int color, int index) {
		TextView textView = (TextView) inflater.inflate(R.layout.text_item,
				null);
		textView.setText(txt);
		// 1 is the value of GRAY; any other value gets the red background.
		if (color == 1) {
			textView.setBackgroundResource(R.drawable.gray_bg);
		} else {
			textView.setBackgroundResource(R.drawable.red_bg);
		}
		// The tag carries the crumb's index so that onClick knows how much of the bar to cut.
		ClickItem item = new ClickItem();
		item.index = index;
		item.txt = txt;
		textView.setTag(item);
		textView.setOnClickListener(this);
		return textView;
	}

	private class ClickItem {
		private int index;
		private String txt;
	}

	@Override
	public void onClick(View v) {
		ClickItem item = (ClickItem) v.getTag();
		if (item != null) {
			int index = item.index;
			// Crumb k is preceded by its arrow at child 2k-1. For example, tapping crumb 1 in a
			// 6-child bar removes children 1 to 5, and three children are then added back, giving
			// 4.
			int startIndex = index * 2 - 1;
			int count = ll.getChildCount();
			// Slots after the collected children stay null.
			View[] view1 = new View[count];
			int j = 0;
			// The bar is left unchanged when the index equals the child count.
			if (index == count) {

			} else {
				// Tapping the head clears the bar and adds back only a gray head at index 0.
				if (index == 0) {
					ll.removeAllViews();
				} else {
					for (int i = startIndex; i <= count; i++) {
						view1[j] = ll.getChildAt(i);
						j++;
					}

					for (View v1 : view1) {
						ll.removeView(v1);
					}
				}
				if (index == 0) {
					ll.addView(createGrayText(item.txt, index));
				} else {
					ll.addView(createRedTailArrow());
					ll.addView(createRedText(item.txt, index));
					ll.addView(createRedArrow());
				}
				// The next addItem continues after the tapped crumb.
				CurrentIndex = index;
			}

		}
	}

	private int CurrentIndex = 0;

	private void addItem(String txt) {
		if (CurrentIndex == 0) {
			// The head is added only when the bar is empty, so a head left by a tap on index 0 is
			// reused.
			if (ll.getChildCount() == 0) {
				ll.addView(createGrayText(txt, CurrentIndex));
			}
			CurrentIndex++;
			ll.addView(createRedTailArrow());
			ll.addView(createRedText(txt, CurrentIndex));
			ll.addView(createRedArrow());
		} else {
			CurrentIndex++;
			int count = ll.getChildCount();
			// count-3 is the previous tail arrow and count-2 the previous current text; both are
			// turned gray, and the trailing arrow at count-1 is removed before the new crumb is
			// added.
			ll.getChildAt(count - 3).setBackgroundResource(R.drawable.arrow_gray);
			ll.getChildAt(count - 2).setBackgroundResource(R.drawable.gray_bg);
			ll.removeView(ll.getChildAt(count-1));
			ll.addView(createRedTailArrow());
			ll.addView(createRedText(txt, CurrentIndex));
			ll.addView(createRedArrow());
			
			
		}
	}

	/**
	 * Records are appended in list order; calling this again adds to the existing bar.
	 */
	public void initView(ArrayList<EmBreadView.Record> mRecords) {
		
		for (EmBreadView.Record r : mRecords) {
			addItem(r.name);
		}
	}
}
