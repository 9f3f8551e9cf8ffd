/*
 * Shows a stack of white text messages over a stretched background image, wrapping each message to
 * the background width minus a margin on both sides. addText appends a message, works out the
 * height that all messages need, writes that height and a fixed width into the RelativeLayout
 * params, and redraws. onDraw repeats the same wrapping to place each line. Both methods must wrap
 * in the same way, or the text will not fit the computed height.
 */
package com.pelvevik.mobile.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.EmSystemFunction;

import java.util.ArrayList;

public class EmPromptView extends View {
	Bitmap bitmapBg ;
	
	ArrayList<String> Items = new ArrayList<String>();
	Context context;
	
	/**
	 * Width forced on the layout params by addText; the default is 451 before density scaling.
	 */
	float constwidth;
	float textsize;
	// 说明文字左边距
	public static float distance = 27;
	/**
	 * Background width in pixels; messages wrap at width - 2 * distance.
	 */
	int width;
	
	float heightY;
	int viewheight;
	
	double textheight;
	
	Drawable drawable;
	private Paint paintText = new Paint();
	public EmPromptView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		bitmapBg= BitmapFactory.decodeResource(this.getResources(), R.drawable.alertbg_mid);
		
		this.context=context;
		
		constwidth=attrs.getAttributeFloatValue(
				"http://com.pelvevik.mobile.widget", "width", 451);
		textsize=attrs.getAttributeFloatValue(
				"http://com.pelvevik.mobile.widget", "textsize", 21);
		heightY=attrs.getAttributeFloatValue(
				"http://com.pelvevik.mobile.widget", "heightY", 8);
		// distance is static, so each new instance overwrites the margin used by every other
		// prompt view.
		distance=attrs.getAttributeFloatValue(
				"http://com.pelvevik.mobile.widget", "distanceX", 7);
		
		int density = EmSystemFunction.getdensityDpi();
		
		// Attribute values are given for 240 dpi and scaled by density/240. For example, textsize
		// 21 becomes 42 at 480 dpi and 14 at 160 dpi.
		constwidth=constwidth*density/240;
		textsize=textsize*density/240;
		heightY=heightY*density/240;
		distance=distance*density/240;
				
		paintText.setColor(Color.WHITE);
		paintText.setAntiAlias(true);
		paintText.setTextSize(textsize);
		
		width=bitmapBg.getWidth();
		width=width*density/240;
		
		// Keeps the bitmap's own width when density is under 240; for example, a 300 px bitmap
		// scaled at 160 dpi would give 200, so it is reset to 300.
		if(width<bitmapBg.getWidth())
		{
			width=bitmapBg.getWidth();
		}
		
		Paint.FontMetrics fm = paintText.getFontMetrics();
		// Line height is the rounded-up distance from ascent to descent.
		textheight=Math.ceil(fm.descent - fm.ascent);
		
		drawable=context.getResources().getDrawable(R.drawable.alertbg_mid); 
	}

	public void addText(String text)
	{
		Items.add(text);
		int height=0;
		for(String item:Items)
		{
			float[] widths = new float[5000];

			int ret = paintText.getTextWidths(item, widths);

			EmContactChatView.TEXTLINE[] line = new EmContactChatView.TEXTLINE[5000];

			int index = 0;
			int rolwidth = 0;

			line[0] = new EmContactChatView.TEXTLINE();
			line[0].start = 0;
			for (int i = 0; i < ret; i++) {
				rolwidth += (int) widths[i];

				if (rolwidth > width - 2* distance) {
					line[index].end = i;

					index++;
					line[index] = new EmContactChatView.TEXTLINE();
					line[index].start = i;
					rolwidth = (int) widths[i];
				}
			}

			if (rolwidth != 0) {
				line[index].end = ret;
			}

			// index + 1 lines, each textheight tall.
			height+=index*(int)textheight+(int)textheight;
		}
		
		height+=heightY;
		
		// The cast requires the parent to be a RelativeLayout.
		RelativeLayout.LayoutParams voParams = (RelativeLayout.LayoutParams) getLayoutParams();     
		voParams.height = height;// 控件的强制高度   
		voParams.width = (int)constwidth;// 控件的强制宽度   
		setLayoutParams(voParams);
		
		viewheight=height;
		
		this.invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int yRec = 0;
		
		// Until addText runs, viewheight is 0, so the background is drawn with no height.
		drawable.setBounds(0, 0, width, viewheight); 
		drawable.draw(canvas);   
		
		for (String item : Items) {

			CharSequence seqShow = item;

			float[] widths = new float[5000];
			int ret = paintText.getTextWidths(item, widths);

			EmContactChatView.TEXTLINE[] line = new EmContactChatView.TEXTLINE[5000];

			int index = 0;
			int rolwidth = 0;

			line[0] = new EmContactChatView.TEXTLINE();
			line[0].start = 0;
			for (int i = 0; i < ret; i++) {
				rolwidth += (int) widths[i];

				if (rolwidth > width - 2 * distance) {
					line[index].end = i;

					index++;
					line[index] = new EmContactChatView.TEXTLINE();
					line[index].start = i;
					rolwidth = (int) widths[i];
				}
			}

			if (rolwidth != 0) {
				line[index].end = ret;
			}

			for (int i = 0; i <= index; i++) {
				CharSequence textshow = seqShow.subSequence(line[i].start,
						line[i].end);
				String strShow = textshow.toString();

				// Each line's baseline is one textheight below the bottom of the previous line.
				canvas.drawText(strShow, distance, yRec
						+ (int) textheight, paintText);
				yRec += (int) textheight;
			}
		}
	}

}
