/*
 * Draws a scrolling chat transcript as speech bubbles and lets the user long-press a bubble to
 * copy its text. addMessage, addMessages and clearChatItems change the shared Items list under its
 * own lock and then post a message to uiHandler. On the UI thread, uiHandler measures the total
 * height with the same layout rules onDraw uses, resizes the view through its LinearLayout params,
 * arms bNeedScroll and invalidates. onDraw then paints every item, records each bubble's rectangle
 * in mapCopy, and scrolls the attached ScrollView once. dispatchTouchEvent schedules
 * mLongPressRunnable, which calls onLongClick, which looks up the touched rectangle in mapCopy and
 * opens EmCopyActivity.
 */
package com.pelvevik.mobile.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pelvevik.mobile.activity.EmCopyActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EmContactChatView extends View implements View.OnLongClickListener{

	/**
	 * Layout constants in pixels. They are static and public, so every instance shares them and a
	 * change made from outside affects all chat views.
	 */
	static public int xOffset = 20;
	static public int yOffset = 15;
	static public int bottom  = 10;
	static public int margin  = 10;
	static public int minlength  = 160;
	static public int maxlength  = 365;
	/**
	 * Derived once, when the class is initialised: 160 - 2*10 = 140, and textmaxlength is 365 - 20
	 * = 345. Changing minlength or maxlength later does not update these two values.
	 */
	static public int textminlength = minlength - 2 * margin;
	static public int textmaxlength = maxlength - 2 * margin;
	static public int TAG_UP = 15;
	static public int TAG_DOWN = 5;
	/**
	 * Set through setScrollView. onDraw calls scrollTo on it once content grows past height, so it
	 * must be set before messages arrive.
	 */
	ScrollView sv;
    /**
     * LOCAL bubbles are drawn on the left with paintLocalBg. PEER bubbles are drawn on the right
     * with paintPeerBg. PROMOTE items are drawn as centred plain text with no bubble.
     */
    public enum  ROLE { LOCAL, PEER, PROMOTE }
    /**
     * Rebuilt on every onDraw. It maps each bubble's on-screen rectangle to the item text without
     * the sender prefix, and onLongClick reads it to find what was pressed.
     */
    Map<Rect, String>  mapCopy = new HashMap<Rect, String>();
    /**
     * Set by uiHandler after each relayout and cleared by onDraw once it has scrolled, so each
     * content change causes at most one automatic scroll.
     */
    boolean bNeedScroll = false;
    /**
     * While true, onDraw never auto-scrolls, even when bNeedScroll is set.
     */
    public boolean bhistory = false;
    
    /**
     * Counts long-press runnables still pending. Each ACTION_DOWN adds one and each run removes
     * one, so only the runnable from the latest touch sees a value of zero or less.
     */
    private int mCounter;
    private boolean isReleased;
    private boolean isMoved;
    /**
     * Position of the last ACTION_DOWN in view coordinates. These are the same coordinates the
     * bubble rectangles in mapCopy use, so onLongClick can hit-test with them directly.
     */
    private int mLastMotionX;
    private int mLastMotionY;
           
    /**
     * One chat entry. A non-null somebody makes the view prefix the text with "somebody: ". Fields
     * a constructor does not set stay null or 0.
     */
    public static class ITEMRECORD {
    	public String chatjid;
    	public String somebody;
        public ROLE role;
        public Calendar c;
        public String text;                 // text
        public int contenttype;

        public ITEMRECORD(ROLE r, Calendar calendar, String t){
            this.role = r;
            this.c = calendar;
            this.text = t;
        }
        
        public ITEMRECORD(ROLE r, Calendar calendar, String t, int contenttype, String chatjid){
            this.role = r;
            this.c = calendar;
            this.text = t;
            this.contenttype = contenttype;
            this.chatjid = chatjid;
        }

        public ITEMRECORD(String member, ROLE r,Calendar calendar,String t){
            this.role = r;
            this.c = calendar;
            this.text = t;
            this.somebody = member;
        }
        
        public ITEMRECORD(String member, ROLE r,Calendar calendar,String t, String chatjid){
        	this.chatjid = chatjid;
            this.role = r;
            this.c = calendar;
            this.text = t;
            this.somebody = member;
        }
        
        public ITEMRECORD(String member, ROLE r,Calendar calendar,String t, int contenttype){
            this.role = r;
            this.c = calendar;
            this.text = t;
            this.somebody = member;
            this.contenttype = contenttype;
        }

        public ITEMRECORD(String member, ROLE r,Calendar calendar,String t, int contenttype, String chatjid){
        	this.chatjid = chatjid;
            this.role = r;
            this.c = calendar;
            this.text = t;
            this.somebody = member;
            this.contenttype = contenttype;
        }
    }

    /**
     * A half-open range [start, end) of character indices into the wrapped content string, holding
     * one visual line.
     */
    public static class TEXTLINE {
        int start;
        int end;
    }

    /**
     * Shared between the caller's thread and the UI thread. Every read and write in this class
     * happens inside synchronized (Items).
     */
    ArrayList<ITEMRECORD> Items = new ArrayList<ITEMRECORD>();

    private Paint paintLocalBg = new Paint();
    private Paint paintPeerBg = new Paint();
    private Paint paintTime = new Paint();
    private Paint paintText = new Paint();
    private Paint paintDepartment = new Paint();
    private Paint paintRole = new Paint();
    private Paint paintName = new Paint();

    /**
     * The content height, in pixels, that validheight must exceed before onDraw scrolls the
     * ScrollView.
     */
    int height = 548;

    Context context;

	/**
	 * Handles touches itself and never calls super, so the standard long-click detection does not
	 * run. Long presses come only from mLongPressRunnable, using the state recorded here.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {				
		int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) 
        {
        case MotionEvent.ACTION_MOVE:
            // A move of more than 50 px on either axis from the down point cancels the pending
            // long press. Once set, isMoved stays true until the next ACTION_DOWN.
            if (!isMoved && (Math.abs(mLastMotionX - x) > 50 || Math.abs(mLastMotionY - y) > 50)) 
            {
                isMoved = true;
            }
            break;
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = x;
            mLastMotionY = y;
            // Each touch posts its own runnable, and earlier runnables stay queued. Example: two
            // quick taps raise the count to 2, the first runnable drops it to 1 and does nothing,
            // and only the second one can fire.
            mCounter += 1;
            isReleased = false;
            isMoved = false;
            postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
            break;
        case MotionEvent.ACTION_UP:
            isReleased = true;
            break;  
        }
        
        // Returning true claims the whole gesture, so this view keeps getting MOVE and UP events.
        return true;
	}

    public EmContactChatView(Context con, AttributeSet attrs) {
        super(con, attrs);
        context = con;
        paintLocalBg.setColor(0xffc6fff1);
        paintLocalBg.setStyle(Paint.Style.FILL);
        paintLocalBg.setAntiAlias(true);
        paintPeerBg.setColor(0xfffce5c4);
        paintPeerBg.setStyle(Paint.Style.FILL);
        paintPeerBg.setAntiAlias(true);
        paintTime.setColor(0xff888888);
        paintTime.setStyle(Paint.Style.FILL);
        paintTime.setAntiAlias(true);
        paintTime.setTextSize(16.5f);

        paintText.setColor(0xff333333);
        paintText.setAntiAlias(true);
        paintText.setTextSize(21);

        paintName.setColor(0xffa84200);
        paintName.setAntiAlias(true);
        paintName.setTextSize(21);
        
        // Registers this view as its own long-click listener. performLongClick, triggered from
        // mLongPressRunnable, ends up in onLongClick.
        setLongClickable(true);
        setOnLongClickListener(this);
    }

    /**
     * Lays items out top to bottom. validheight is the running y position, and each block adds
     * yOffset plus its text height. Text is drawn with validheight + textheight as the baseline.
     * uiHandler repeats these increments to size the view, so any layout change here must be
     * mirrored there.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int i ;
        int width = canvas.getWidth();

        Paint.FontMetrics fm = paintTime.getFontMetrics();
        // Line heights are the font's ascent-to-descent span rounded up. They are used both as
        // baseline offsets and as the amount each line advances.
        double timeheight =  Math.ceil(fm.descent - fm.ascent);

        fm = paintText.getFontMetrics();
        double textheight =  Math.ceil(fm.descent - fm.ascent);

        int validheight = 0;
        String showtime = null;
        String header;

        Calendar c = Calendar.getInstance();
        Calendar lasttime = null;
        long days;
        String m,d,h,mi;

        // Makes the first item always get a time header, whatever its timestamp.
        boolean first = true;
        
        // Held for the whole draw pass, so addMessage and the other writers wait and Items cannot
        // change between layout and drawing.
        synchronized (Items)
        {
        	mapCopy.clear();
            for (ITEMRECORD item : Items){
                Calendar time = item.c;

                showtime = null;
                // lasttime is the time of the last header shown, not of the previous item. It
                // moves forward only when a new header is emitted.
                if(lasttime == null){
                    lasttime = (Calendar) time.clone();
                }
                  
                Calendar endtime = (Calendar) lasttime.clone();
                // An item gets a header only if it is more than 5 minutes after the last header.
                // Example: header at 10:00, item at 10:04 gets none, item at 10:06 gets one and
                // becomes the new reference, and then 10:09 gets none.
                endtime.add(Calendar.MINUTE, 5);

                // show a time header when more than 5 minutes passed since the last one
                if (time.compareTo(endtime) > 0 || first )
                {
                    first = false;

                    // Counts whole elapsed 24-hour periods, not calendar days. A message from
                    // 23:00 yesterday, viewed at 08:00, is 9 hours old, so days is 0 and it gets
                    // the same-day prefix. A message 30 hours old gives 1.
                    days = (c.getTime().getTime() - time.getTime().getTime())/(24*60*60*1000);
                    m = "";
                    d = "";
                    h = "";
                    mi= "";

                    // These four blocks zero-pad month, day, hour and minute to two digits.
                    // Calendar.MONTH is zero-based, so 1 is added first. For example, March 5 at
                    // 9:07 becomes "03", "05", "09", "07".
                    if(  time.get(Calendar.MONTH) + 1 < 10 ){
                        m = String.format("0%d" , time.get(Calendar.MONTH) + 1);
                    }else{
                        m = String.format("%d" , time.get(Calendar.MONTH) + 1);
                    }

                    if( time.get(Calendar.DATE) < 10 ){
                        d = String.format("0%d" , time.get(Calendar.DATE));
                    }else{
                        d = String.format("%d" , time.get(Calendar.DATE));
                    }

                    if(time.get(Calendar.HOUR_OF_DAY) < 10){
                        h = String.format("0%d" , time.get(Calendar.HOUR_OF_DAY) );
                    }else{
                        h = String.format("%d" , time.get(Calendar.HOUR_OF_DAY) );
                    }

                    if(time.get(Calendar.MINUTE) < 10){
                        mi = String.format("0%d" , time.get(Calendar.MINUTE) );
                    }else{
                        mi = String.format("%d" , time.get(Calendar.MINUTE) );
                    }

                    // Ages under one day use the first prefix with hh:mm, and ages of one day use
                    // the second prefix. Anything else, including two days or more, shows
                    // year/month/day with hh:mm.
                    if (days == 0){
                        showtime = String.format("今天 %s:%s" , h ,mi);
                    }else if (days >= 1 && days < 2){
                        showtime = String.format("昨天  %s:%s" ,  h,mi);
                    }else{
                        showtime = String.format("%d/%s/%s  %s:%s", time.get(Calendar.YEAR) , m,d , h,mi);
                    }

                    lasttime = (Calendar) time.clone();         
                }

                // Draws the header centred horizontally, then advances validheight past it.
                // Bubbles start below the header.
                if (showtime != null) {
                    int textWidth = (int) paintText.measureText(showtime);
                    canvas.drawText(showtime,
                                    (width - textWidth) / 2.0f,
                                    (float) (yOffset + validheight + timeheight),
                                    paintTime);
                    validheight += yOffset;
                    validheight += timeheight;
                }
                        
		        // Drawn centred in the time paint, with the same advance as a time header. No
		        // rectangle is added to mapCopy, so these lines cannot be long-pressed to copy.
		        if (item.role == ROLE.PROMOTE)
		        {
		        	int textWidth = (int) paintText.measureText(item.text);		        	  
		        	canvas.drawText(item.text,
		        			(width - textWidth) / 2.0f,
		        			(float) (yOffset + validheight + timeheight),
		        			paintTime);
		        	validheight += yOffset;
		        	validheight += timeheight;
		        	continue;
		        }
		              
                // The prefixed content decides the bubble width and the wrapping, so the sender
                // name counts toward the layout thresholds.
                if(item.somebody != null)
                {
                	header = item.somebody + ": ";
                }
                else
                	header = null;
                
                String content;
                if (header == null) {
                	content = item.text;
                }
                else
                {
                	content = header + item.text;
                }

                // Short case: content of 140 px or less gets a fixed 160 px bubble, so short
                // messages all share one minimum width.
                if ( (int) paintText.measureText(content) <= textminlength){
                    validheight += yOffset;

                    if( item.role == ROLE.LOCAL ){
                        // The bubble spans one text line plus bottom px of padding below it. The
                        // same bounds are stored as an integer Rect for hit-testing.
                        RectF oval  = new RectF(xOffset, validheight, xOffset+minlength,  (int) (validheight + textheight)  + bottom);
                        canvas.drawRoundRect(oval, 8, 8, paintLocalBg);
                        Rect rc = new Rect(xOffset, validheight, xOffset+minlength,  (int) (validheight + textheight)  + bottom);
                        mapCopy.put(rc, item.text);
                        
                        // A small triangle that joins the bubble's left edge to x = 0, forming the
                        // tail. It sits 3 to 15 px above the baseline.
                        Path path = new Path();
                        path.moveTo(xOffset, (int) (validheight+textheight) - 8);
                        path.lineTo(xOffset, (int) (validheight+textheight) - 15);
                        path.lineTo(0, (int) (validheight+textheight) - 3);
                        path.close();
                        canvas.drawPath(path, paintLocalBg);

                        // LOCAL bubbles draw the whole content, sender prefix included, in
                        // paintText. Only PEER bubbles colour the name separately.
                        canvas.drawText(content,
                            xOffset + margin,
                            (float) (validheight + textheight),
                            paintText );
                        validheight += textheight;
                    }else{
                        // Mirror of the LOCAL case: the bubble's right edge sits xOffset px in
                        // from the right of the canvas, and the tail reaches the canvas edge.
                        RectF oval  = new RectF(width - xOffset - minlength, validheight,  width - xOffset,  (int) (validheight + textheight)  + bottom);
                        canvas.drawRoundRect(oval, 8, 8, paintPeerBg);
                        Rect rc = new Rect(width - xOffset - minlength, validheight,  width - xOffset,  (int) (validheight + textheight)  + bottom);
                        mapCopy.put(rc, item.text);
                        
                        Path path = new Path();
                        path.moveTo(width - xOffset, (int) (validheight+textheight) - 8);
                        path.lineTo( width - xOffset, (int) (validheight+textheight) - 15);
                        path.lineTo( width, (int) (validheight+textheight) - 3);
                        path.close();
                        canvas.drawPath(path, paintPeerBg);

                        if(header == null)
                        	canvas.drawText(content, 
                        			width - xOffset - minlength + margin, 
                        			(float) (validheight + textheight),
                        			paintText);
                        else
                        {
                        	// The name is drawn in paintName, and the message body starts where
                        	// the name's width in that paint ends, so the two parts sit side by
                        	// side on one baseline.
                        	String name = item.somebody + ": ";
                        	float widthName = paintName.measureText(name);
                        	canvas.drawText(name,
                        			width - xOffset - minlength + margin,
                        			(float) (validheight + textheight),
                        			paintName);
                        	canvas.drawText(item.text,
                        			width - xOffset - minlength + margin + widthName,
                        			(float) (validheight + textheight),
                        			paintText);
                        }
                        validheight += textheight;
                    }
                }else if ( (int) paintText.measureText(content) > textminlength
                        && (int) paintText.measureText(content) < textmaxlength ){
                    // Medium case: 140 < width < 345. The bubble hugs the text, at its measured
                    // width plus margin on each side. Example: text 200 px wide gives a 220 px
                    // bubble.
                    int length = (int) paintText.measureText(content);
                    validheight += yOffset;

                    if(item.role == ROLE.LOCAL){
                        RectF oval  = new RectF(xOffset, validheight, xOffset+ length + margin * 2,  (int) (validheight + textheight) + bottom);
                        canvas.drawRoundRect(oval, 8, 8, paintLocalBg);
                        Rect rc = new Rect(xOffset, validheight, xOffset+ length + margin * 2,  (int) (validheight + textheight) + bottom);
                        mapCopy.put(rc, item.text);
                        
                        Path path = new Path();
                        path.moveTo(xOffset, (int) (validheight+textheight) - 8);
                        path.lineTo(xOffset, (int) (validheight+textheight) - 15);
                        path.lineTo(0, (int) (validheight+textheight) - 3);
                        path.close();
                        canvas.drawPath(path, paintLocalBg);

                        canvas.drawText(content,
                                xOffset + margin,
                                (float) (validheight + textheight),
                                paintText );
                        validheight += textheight;
                    }else{
                        // For PEER bubbles, the left edge is computed back from the right side, so
                        // text drawn at that edge plus margin lines up inside the bubble.
                        RectF oval  = new RectF(width - xOffset - length - margin*2, validheight,  width - xOffset,  (int) (validheight + textheight)  + bottom);
                        canvas.drawRoundRect(oval, 8, 8, paintPeerBg);
                        Rect rc = new Rect(width - xOffset - length - margin*2, validheight,  width - xOffset,  (int) (validheight + textheight)  + bottom);
                        mapCopy.put(rc, item.text);
                        
                        Path path = new Path();
                        path.moveTo(width - xOffset, (int) (validheight+textheight) - 8);
                        path.lineTo( width - xOffset, (int) (validheight+textheight) - 15);
                        path.lineTo( width, (int) (validheight+textheight) - 3);
                        path.close();
                        canvas.drawPath(path, paintPeerBg);

                        if(header == null)
                        	canvas.drawText(content, 
                        			width - xOffset - length - margin, 
                        			(float) (validheight + textheight),
                        			paintText);
                        else
                        {
                        	String name = item.somebody + ": ";
                        	float widthName = paintName.measureText(name);
                        	canvas.drawText(name,
                        			width - xOffset - length - margin,
                        			(float) (validheight + textheight),
                        			paintName);
                        	canvas.drawText(item.text,
                        			width - xOffset - length - margin + widthName,
                        			(float) (validheight + textheight),
                        			paintText);
                        }
                        validheight += textheight;
                    }
                }else{
                    // Wrap case: content of 345 px or more is broken into lines of at most
                    // textmaxlength px, inside a bubble of the full maxlength width.
                    CharSequence seqShow = content;
                    float widths[] = new float[content.length()];
                    int ret = paintText.getTextWidths(content, widths);
                    // ret + 1 slots are always enough, because a new line can start at most once
                    // per character.
                    TEXTLINE line[] = new TEXTLINE[ret + 1];
                    int count = 0;
                    int sum = 0;

                    line[0] = new TEXTLINE();
                    line[0].start = 0;

                    // split the content into lines that fit the bubble width
                    for( i = 0 ;i < ret; i++){
                        sum += (int)widths[i];
                        if (sum > textmaxlength ){
                            line[count].end = i;
                            count++;

                            line[count] = new TEXTLINE();
                            line[count].start = i;

                            // The overflowing character's width is carried into the new line's
                            // sum, so it is counted on the line where it is drawn.
                            sum = (int)widths[i];
                        }
                    }
                    // Closes the final line at the end of the text. It is skipped only when no
                    // width has built up since the last break.
                    if ( sum != 0)
                        line[count].end = ret;

                    validheight += yOffset;

                    if(item.role == ROLE.LOCAL){

                        // Bubble height grows with the line count. count+1 lines, each textheight
                        // tall, plus bottom padding.
                        RectF oval  = new RectF(xOffset, validheight, xOffset+ maxlength,  (int) (validheight + (count+1)*textheight)  + bottom );
                        canvas.drawRoundRect(oval, 8, 8, paintLocalBg);
                        Rect rc = new Rect(xOffset, validheight, xOffset+ maxlength,  (int) (validheight + (count+1)*textheight)  + bottom );
                        mapCopy.put(rc, item.text);
                        
                        Path path = new Path();
                        // The tail is anchored to the first line's baseline, so on multi-line
                        // bubbles it points from the top line.
                        path.moveTo(xOffset, (int) (validheight+textheight) - 8);
                        path.lineTo(xOffset, (int) (validheight+textheight) - 15);
                        path.lineTo(0, (int) (validheight+textheight) - 3);
                        path.close();
                        canvas.drawPath(path, paintLocalBg);

                        // Each line is drawn at the current baseline, then validheight advances
                        // one text height. After the loop it sits below the last line.
                        for( i = 0; i <= count; i++){
                            String s = (String) seqShow.subSequence(line[i].start, line[i].end).toString();
                            canvas.drawText(s,
                                xOffset + margin,
                                (float) (validheight + textheight),
                                paintText );

                            validheight += textheight;
                        }
                    }else{

                        RectF oval  = new RectF(width - xOffset - maxlength, validheight,  width - xOffset,  (int) (validheight + (count+1)*textheight)  + bottom );
                        canvas.drawRoundRect(oval, 8, 8, paintPeerBg);
                        Rect rc = new Rect(width - xOffset - maxlength, validheight,  width - xOffset,  (int) (validheight + (count+1)*textheight)  + bottom );
                        mapCopy.put(rc, item.text);
                        
                        Path path = new Path();
                        path.moveTo(width - xOffset, (int) (validheight+textheight) - 8);
                        path.lineTo( width - xOffset, (int) (validheight+textheight) - 15);
                        path.lineTo( width, (int) (validheight+textheight) - 3);
                        path.close();
                        canvas.drawPath(path, paintPeerBg);

                        // When there is a sender, wrapped lines until the first ':' are treated as
                        // part of the sender's name and drawn in paintName. The line holding the ':' is split
                        // so that everything after it is drawn in paintText. The split assumes a
                        // ": " separator, which is why it skips index + 2.
                        boolean init = (header == null);
                        for( i = 0; i <= count; i++){
                            String s = (String) seqShow.subSequence(line[i].start, line[i].end).toString();
                            // Only the first ':' in the line is looked for. The line where the
                            // name ends is found by this search, not by the known length of the
                            // name.
                            int index = s.indexOf(":");
                            
                            if(!init && index != -1)
                            {
                            	String name = item.somebody + ": ";
                            	int length = s.length();
                            	float widthName = paintName.measureText(name);
                            	canvas.drawText(name,
                            			width - xOffset - maxlength + margin,
                            			(float) (validheight + textheight),
                            			paintName);
                            	// Skips the body draw when nothing follows ": " on this line,
                            	// which happens when the wrap falls right after the separator.
                            	if (index + 2 < length)
                            	{
                            		String text = s.substring(index + 2, length);
                            		canvas.drawText(text,
                            			width - xOffset - maxlength + margin + widthName,
                            			(float) (validheight + textheight),
                            			paintText);
                            	}
                            	
                            	init = true;
                            }
                            else if(init){
                            	// Once the name has been drawn, or when there is no sender, every
                            	// following line is plain message text.
                            	canvas.drawText(s,
                            			width - xOffset - maxlength + margin,
                            			(float) (validheight + textheight),
                            			paintText );
                            }
                            else if(!init){
                            	// Lines before the ':' is found are still part of the name, so
                            	// they are drawn in the name paint.
                            	canvas.drawText(s,
                            			width - xOffset - maxlength + margin,
                            			(float) (validheight + textheight),
                            			paintName );
                            }
                            
                            validheight += textheight;
                            
                        }

                    }
                }

            }
        }

        
        // Auto-scroll happens only when the content is taller than height, a relayout has armed
        // bNeedScroll, and bhistory is false.
        if (validheight > height)
	     {
	     	if (bNeedScroll && bhistory != true)
	     	{
	     		bNeedScroll = false;
	     		
	     		// Scrolls past the measured content. ScrollView clamps the position to its scroll
	     		// range, so this lands at the bottom.
	     		sv.scrollTo(0, validheight + 68);
	     	}
	     	
	     }
    }
    
    public void setScrollView(ScrollView s)
    {
    	sv = s;
    }
    
    /**
     * Safe to call off the UI thread. The list change is locked, and the relayout and redraw are
     * posted to uiHandler rather than done here.
     */
    public void addMessage(ITEMRECORD itemone)
    {
    	synchronized (Items)
        {
    		Items.add(itemone);
    	}
		// This message code is the only case uiHandler handles. The other mutators send the same
		// code.
		Message message = new Message();  
        message.what = 0x0101;  
        uiHandler.sendMessage(message);
    }
    
    /**
     * A null list adds nothing, but still triggers a relayout and redraw.
     */
    public void addMessages(List<ITEMRECORD> items)
    {
    	synchronized (Items)
        {
    		if(items != null)
    		{
    			Items.addAll(items);
    		}
    	}
		Message message = new Message();  
        message.what = 0x0101;  
        uiHandler.sendMessage(message);
    }
    
    /**
     * Emptying the list still posts a relayout. The measured height then drops to a single
     * yOffset.
     */
    public void clearChatItems()
    {
    	synchronized(Items)
    	{
    		Items.clear();
    	}
    	Message message = new Message();  
        message.what = 0x0101;  
        uiHandler.sendMessage(message);
    }
    
    /**
     * Created on the thread that constructs the view, which for a view is the UI thread, so the
     * layout and invalidate calls below run there.
     */
    Handler uiHandler = new Handler(){  

    	  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
            	
            	case 0x0101:
            		 int i ;
            		 // Repeats the vertical measuring done in onDraw, without drawing. testheight
            		 // has to end up equal to where onDraw's validheight finishes, or the view is
            		 // sized wrongly.
            		 Paint.FontMetrics fm = paintTime.getFontMetrics();
            	     
					 double timeheight =  Math.ceil(fm.descent - fm.ascent);
					 
					 fm = paintText.getFontMetrics();
					 double textheight =  Math.ceil(fm.descent - fm.ascent);
					 
					 String showtime = null;
					 String header;
					 
					 int count;
					 int testheight = 0;
					 float widths[];
					 
					 TEXTLINE line[];
					 Calendar c = Calendar.getInstance();
					 Calendar lasttime = null;
					 long days;
					 String m,d,h,mi;
					 boolean first = true;
					 
					 // measure the total height of all items to size the view
					 synchronized (Items)
                     {
					    for (ITEMRECORD item : Items)
					    {
					    	Calendar time = item.c;
		
		                     showtime = null;
		                     if(lasttime == null){
		                         lasttime = (Calendar) time.clone();
		                     }
		                   
		                     Calendar endtime = (Calendar) lasttime.clone();
		                     endtime.add(Calendar.MINUTE, 5);
		
		                     // Same header rule as onDraw: the first item, then any item more than
		                     // 5 minutes after the last header shown. Headers change the height,
		                     // so the rule must match exactly.
		                     if (time.compareTo(endtime) > 0 || first)
		                     {
		                    	 
		                    	 first = false;
		
		                         days = (c.getTime().getTime() - time.getTime().getTime())/(24*60*60*1000);
		                         m = "";
		                         d = "";
		                         h = "";
		                         mi= "";
		
		                         if(  time.get(Calendar.MONTH) + 1 < 10 ){
		                             m = String.format("0%d" , time.get(Calendar.MONTH) + 1);
		                         }else{
		                             m = String.format("%d" , time.get(Calendar.MONTH) + 1);
		                         }
		
		                         if( time.get(Calendar.DATE) < 10 ){
		                             d = String.format("0%d" , time.get(Calendar.DATE));
		                         }else{
		                             d = String.format("%d" , time.get(Calendar.DATE));
		                         }
		
		                         if(time.get(Calendar.HOUR_OF_DAY) < 10){
		                             h = String.format("0%d" , time.get(Calendar.HOUR_OF_DAY) );
		                         }else{
		                             h = String.format("%d" , time.get(Calendar.HOUR_OF_DAY) );
		                         }
		
		                         if(time.get(Calendar.MINUTE) < 10){
		                             mi = String.format("0%d" , time.get(Calendar.MINUTE) );
		                         }else{
		                             mi = String.format("%d" , time.get(Calendar.MINUTE) );
		                         }
		
		                         if (days == 0){
		                             showtime = String.format("今天 %s:%s" , h ,mi);
		                         }else if (days >= 1 && days < 2){
		                             showtime = String.format("昨天  %s:%s" ,  h,mi);
		                         }else{
		                             showtime = String.format("%d/%s/%s  %s:%s", time.get(Calendar.YEAR) , m,d , h,mi);
		                         }
		
		                         lasttime = (Calendar) time.clone();
		                     }
		
					    	 if (showtime != null){
					    		 testheight += yOffset;
					    		 testheight += timeheight;
					    	 }
					    	 
					    	 
					    	 if (item.role == ROLE.PROMOTE)
		        		        {
		        		        	int textWidth = (int) paintText.measureText(item.text);		        	  
		        		        	testheight += yOffset;
		        		        	testheight += timeheight;
		        		        	continue;
		        		        }
		        		              
					    	 if(item.somebody != null)
			                 {
			                 	header = item.somebody + ": ";
			                 }
			                 else
			                 	header = null;
			                
			                 String content;
			                 if (header == null) 
			                 {
			                 	content = item.text;
			                 }
			                 else
			                 {
			                 	content = header + item.text;
			                 }
					    	 
					    	 if ( (int) paintText.measureText(content) <= textminlength)
					    	 {
					    		 testheight += yOffset;
					    		 // Text heights are truncated to int here. onDraw adds the double
					    		 // value into an int, which narrows the result the same way.
					    		 testheight += (int) textheight;
					    	 }
					    	 else if ( (int) paintText.measureText(content) > textminlength
		                             && (int) paintText.measureText(content) < textmaxlength )
		                     {
					    		 testheight += yOffset;
					    		 testheight += (int) textheight;
		                     }
					    	 else{
					    		 
				                 // Re-runs the exact wrapping from onDraw, only to get the line
				                 // count, which sets this item's height.
				                 widths = new float[content.length()];
				                 int ret = paintText.getTextWidths(content, widths);
				                 line = new TEXTLINE[ret + 1];
				                 count = 0;
				                 int sum = 0;
		
				                 line[0] = new TEXTLINE();
				                 line[0].start = 0;
		
				                 for( i = 0 ;i < ret; i++){
				                     sum += (int)widths[i];
				                     if (sum > textmaxlength ){
				                         line[count].end = i;
				                         count++;
		
				                         line[count] = new TEXTLINE();
				                         line[count].start = i;
		
				                         sum = (int)widths[i];
				                     }
				                 }
				                 if ( sum != 0)
				                     line[count].end = ret;
		
				                testheight += yOffset;
					    		// Adds one text height per wrapped line. For example, 3 lines add
					    		// 3 × textheight after the yOffset gap.
					    		testheight += (int) textheight * (count+1);
					    		
					    	 }
					    	 
					    }
					    
					    // One more yOffset of padding below the last item, so the final bubble is
					    // not flush with the bottom.
					    testheight += yOffset;
					    
					    // The cast requires this view's parent to be a LinearLayout. The measured
					    // height is applied as the view's fixed height so the ScrollView can
					    // scroll it.
					    LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) getLayoutParams(); //取控件当前的布局参数
					    linearParams.height = testheight;
					    setLayoutParams(linearParams); //使设置好的布局参数应用到控件
                     }
            	
	        		// Arms a one-time scroll. The invalidate that follows makes onDraw run with
	        		// the new size and consume the flag.
	        		bNeedScroll = true;
	        		invalidate();
	        		
            		break;
            }   
            super.handleMessage(msg);   
        }
    };

	/**
	 * Hit-tests the last down point against the bubbles recorded by the latest onDraw and opens
	 * EmCopyActivity with the first match. Returning true reports the long click as handled even
	 * when no bubble matched.
	 */
	@Override
	public boolean onLongClick(View v) {
        Set<Rect> key = mapCopy.keySet();
        for (Iterator<Rect> it = key.iterator(); it.hasNext();)
        {
          Rect rc = it.next();
          if (rc.contains(mLastMotionX, mLastMotionY))
        	{
        		Intent intentMain = new Intent();
        	   	Bundle bundle = new Bundle(); 
        		// The bundle carries the raw item text under "copytext". The sender prefix is not
        		// included, because mapCopy stores item.text.
        		bundle.putString("copytext", (String)mapCopy.get(rc));
        		intentMain.putExtras(bundle);
        	 	intentMain.setClass(context, EmCopyActivity.class);
        	 	context.startActivity(intentMain);
        	 	break;
            }
         }  
        
		return true;
	}
	/**
	 * Posted on each ACTION_DOWN with the system long-press timeout. It fires only for the most
	 * recent touch, and only if that touch is still held and has not moved past 50 px.
	 */
	private Runnable mLongPressRunnable = new Runnable() {

		@Override
		public void run() {
			mCounter -= 1;
			// mCounter <= 0 means no newer touch has started since this runnable was posted.
			// isReleased and isMoved then rule out a finished tap and a drag.
			if ((mCounter <= 0) && !isReleased && !isMoved) 
			{
				performLongClick();
			}
		}
	};
}
