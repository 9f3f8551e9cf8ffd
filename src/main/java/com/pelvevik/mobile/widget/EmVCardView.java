/*
 * Draws one string inside a light gray rounded rectangle, wrapping it at the view width minus the
 * left margin on both sides. After drawing, it sets its own layout height to fit the number of
 * lines. For VCARD type the string is prefixed with the own-sign label; for GROUP type it is drawn
 * as given. Nothing is drawn while the text is null.
 */
package com.pelvevik.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.EmSystemFunction;

public class EmVCardView extends View {
	Context context;
	
	private Paint paint = new Paint();
	private Paint paintText = new Paint();
	
	public enum VIEWTYPE {VCARD, GROUP};
	VIEWTYPE type;
	
	// 宽度
	private float width = 434;
	// 说明文字左边距
	private float distanceX = 19;
	// 文字大小
	private float textsize = 21;
	// 说明文字top
	private float yOffset = 15;
	// 首行文字的额外下移距离
	private float heightLine = 20;
	// 圆角尺寸
	private float round = 8;

	// 每行文字显示的最大宽度
	private static float LINE_LENGTH = 396;

	class TEXTLINE {
		int start;
		int end;
	};

	// 说明文字
	private String sText;

	public EmVCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		width = attrs.getAttributeFloatValue(
				"http://com.pelvevik.mobile.widget", "width", 434);
		distanceX = attrs.getAttributeFloatValue(
				"http://com.pelvevik.mobile.widget", "distanceX", 19);
		textsize = attrs.getAttributeFloatValue(
				"http://com.pelvevik.mobile.widget", "textsize", 21);
		yOffset = attrs.getAttributeFloatValue(
				"http://com.pelvevik.mobile.widget", "yOffset", 15);
		heightLine = attrs.getAttributeFloatValue(
				"http://com.pelvevik.mobile.widget", "heightLine", 20);
		round = attrs.getAttributeFloatValue(
				"http://com.pelvevik.mobile.widget", "round", 8);

		// 得到手机的分辨率dpi
		int density = EmSystemFunction.getdensityDpi();
		// All sizes are given for 240 dpi; at 320 dpi, a width of 434 becomes about 578.7.
		width = width * density / 240;
		distanceX = distanceX * density / 240;
		textsize = textsize * density / 240;
		yOffset = yOffset * density / 240;
		heightLine = heightLine * density / 240;
		round = round * density / 240;

		// LINE_LENGTH is static and set again by each constructor, so all instances wrap at the
		// width of the most recently built one; the default of 396 equals 434 - 2 * 19.
		LINE_LENGTH = width - 2 * distanceX;
	}
	
	public void setViewType(VIEWTYPE type) {
		this.type = type;
	}

	public void setText(String text) {
		sText = text;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		paint.setColor(0xffeeeeee);
		paint.setStyle(Paint.Style.FILL);

		paintText.setTextSize(textsize);
		paintText.setStyle(Paint.Style.FILL);
		paintText.setTextAlign(Paint.Align.LEFT);
		paintText.setAntiAlias(true);

		if (sText != null) {
			String strShow = null;
			if (type == VIEWTYPE.VCARD) {
				strShow = context.getString(R.string.ownsign)+" : "+sText;
			} else if(type == VIEWTYPE.GROUP) {
				strShow = sText;
			}

			CharSequence seqShow = strShow;

			float xOffset = distanceX;
			// This local shadows the field: the first baseline sits heightLine below the top
			// padding, and each later line sits textsize lower.
			float yOffset = this.yOffset + heightLine;

			// Holds up to 1000 character widths and 100 wrapped lines.
			float[] widths = new float[1000];
			int ret = paintText.getTextWidths(strShow, widths);

			TEXTLINE[] line = new TEXTLINE[100];

			int index = 0;
			int rolwidth = 0;

			line[0] = new TEXTLINE();
			line[0].start = 0;
			// Greedy wrap: when the running int width passes LINE_LENGTH, character i moves to a
			// new line and the running width restarts at its width.
			for (int i = 0; i < ret; i++) {
				rolwidth += (int) widths[i];

				if (rolwidth > LINE_LENGTH) {
					line[index].end = i;

					index++;
					line[index] = new TEXTLINE();
					line[index].start = i;
					rolwidth = (int) widths[i];
				}
			}

			if (rolwidth != 0) {
				line[index].end = ret;
			}

			// Top padding, plus textsize per line, plus the same padding at the bottom; at 240 dpi
			// with defaults, two lines give 15 + 42 + 15 = 72.
			float viewHeight = this.yOffset + this.textsize
					* (index + 1) + this.yOffset;
			// 绘制圆角
			RectF oval = new RectF(0, 0, this.width, viewHeight);
			canvas.drawRoundRect(oval, round, round, paint);

			for (int i = 0; i <= index; i++) {
				CharSequence textshow = seqShow.subSequence(line[i].start,
						line[i].end);
				String sString = textshow.toString();

				canvas.drawText(sString, xOffset, yOffset, paintText);

				yOffset += this.textsize;
			};

			// 重新设置控件的高度
			RelativeLayout.LayoutParams voParams = (RelativeLayout.LayoutParams) getLayoutParams();
			// The height is applied from onDraw; setLayoutParams requests a new layout, which
			// leads to another draw pass.
			voParams.height = (int) viewHeight;// 控件的强制高度
			setLayoutParams(voParams);
		}
	}
}
