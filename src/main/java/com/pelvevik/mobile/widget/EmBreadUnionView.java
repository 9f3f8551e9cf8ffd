/*
 * Draws a horizontal breadcrumb bar: a root label, then an arrow and a name for each Node in the
 * static namelist. The pieces are first laid out as Record spans in a virtual x coordinate and
 * then painted onto the view. onDraw either rebuilds the spans when bRefresh is set, or, in scroll
 * mode, shifts currentend by breadoffset and paints the window that ends at currentend. Each
 * painted name leaves a clickItem rectangle; onTouch hit-tests these to highlight a press and, on
 * release over the same rectangle, trims namelist back to the tapped node and reports it to
 * EmMainActivity. Drags and flings feed breadoffset through onScroll and a 30 ms Runnable loop
 * posted on a Handler, with most state held in static fields shared by these callbacks and by
 * other classes.
 */
package com.pelvevik.mobile.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.bean.Node;
import com.pelvevik.mobile.util.EmSystemFunction;
import com.pelvevik.mobile.util.IndividualSetting;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as its own touch, focus and click listener, its own gesture listener and its own Runnable
 * for the fling animation, so every input path ends in setting static flags and calling
 * invalidate().
 */
public class EmBreadUnionView extends View implements View.OnFocusChangeListener, View.OnTouchListener,
		View.OnClickListener, GestureDetector.OnGestureListener, Runnable  {
	/**
	 * Set to the most recently constructed view, in the constructor.
	 */
	public static EmBreadUnionView instance;
	/**
	 * When true, the next onDraw rebuilds recordlist from namelist; when false it reuses
	 * recordlist and scrolls by breadoffset.
	 */
	public static boolean bRefresh = false;
	/**
	 * Layout spans in virtual x: index 0 is the root label, then arrow spans (name null) and
	 * node-name spans alternate, each starting at the previous span's end; the scroll branch of
	 * onDraw reads this list without rebuilding it.
	 */
	public static ArrayList<Record> recordlist = new ArrayList<EmBreadUnionView.Record>();
	/**
	 * The Record under the current press; it is drawn with the white paint and cleared on release,
	 * on scroll or on focus loss.
	 */
	Record recordDown;

    public static ArrayList<Node> namelist = new ArrayList<Node>();
    /**
     * Hit areas for the names drawn in the last onDraw that rebuilt them; onTouch scans them in
     * list order.
     */
    public static ArrayList<clickItem> clickItems = new ArrayList<clickItem>();
    /**
     * The Rect pressed on ACTION_DOWN; ACTION_UP navigates only when it lands in this same Rect
     * object.
     */
    public Rect oldrt=null;
    public static boolean bToLeft = false;
    public static boolean bToRight = false;
    /**
     * When false, onDraw keeps the existing clickItems and adds none; press and focus handlers set
     * it false so the highlight redraw keeps the Rect identities that oldrt relies on.
     */
    public static boolean clearclickitems = true;
    /**
     * Pixels to move currentend by on the next scroll-mode draw; a positive value moves toward the
     * end of the path.
     */
    public static int breadoffset = 0;
    /**
     * Virtual x of the path point shown at the right margin; scroll mode keeps it between the
     * usable width and the end of the last span.
     */
    public static int currentend = 0;
    private static int FLING_MIN_DISTANCE = 50;
    private static int FLING_MIN_VELOCITY = 0;
    private static int DISTANCE = 17;
    private static int ARROW = 11;
    private static int LEFT_DISTANCE = 26;
    private static int RIGHT_DISTANCE = 26;
    /**
     * Width of one arrow span: gap, arrow, gap. With the defaults at 240 dpi it is 17+11+17 = 45.
     */
    private static int ARROW_DISTANCE = DISTANCE+ARROW+DISTANCE;
    
    private int offset; 
    private float acceleration;
    private long currenttime;
    private long endtime;
    
    /**
     * Horizontal span [start, end] in virtual pixels of one breadcrumb piece; name stays null for
     * an arrow span.
     */
    class Record implements Comparable<Record>{
    	public String name;
    	public int start,end;
		/**
		 * Returns 0 only when start, end and name all match, and 1 otherwise, so it signals
		 * equality but gives no ordering.
		 */
		@Override
		public int compareTo(Record another) {
			if(another.start == start && another.end == end && another.name.equals(name))
			{
				return 0;
			}
			return 1;
		}
    };
    
    /**
     * Screen hit area for one drawn name, with its label and the Record it came from; rt spans the
     * full view height.
     */
    class clickItem{
    	String name;
    	Rect  rt;
    	Record record;
    };
    
    /**
     * Arrow and background bitmaps are decoded once per view; the background's height sets the
     * height of the band drawn in onDraw.
     */
    Bitmap bitmapArrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrowbread);
	Bitmap bitmapBg = BitmapFactory.decodeResource(getResources(), R.drawable.breadbg);
    private Context context;
    
    private Paint paint = new Paint();
    private Paint paintdown = new Paint();
    GestureDetector mGestureDetector;
    public EmBreadUnionView( Context context, AttributeSet attrs ) {
		super( context, attrs );
        this.context = context;
        // Sizes come from attributes in the widget's own namespace, with the given defaults, and
        // are stored in static fields, so every instance uses the values of the one built last.
        FLING_MIN_DISTANCE = attrs.getAttributeIntValue("http://com.pelvevik.mobile.widget","fling",50);
        DISTANCE = attrs.getAttributeIntValue("http://com.pelvevik.mobile.widget","distance",17);
        ARROW = attrs.getAttributeIntValue("http://com.pelvevik.mobile.widget","arrow",11);
        LEFT_DISTANCE = attrs.getAttributeIntValue("http://com.pelvevik.mobile.widget","interval",26);
        int pi = EmSystemFunction.getdensityDpi();
        // Scales from a 240 dpi baseline with truncating integer math: at 160 dpi DISTANCE 17
        // becomes 2720/240 = 11 and ARROW 11 becomes 7.
        FLING_MIN_DISTANCE = FLING_MIN_DISTANCE * pi/240;
        DISTANCE = DISTANCE * pi/240;
        ARROW = ARROW * pi/240;
        LEFT_DISTANCE = LEFT_DISTANCE * pi/240;
        // The right margin always mirrors the scaled left margin.
        RIGHT_DISTANCE = LEFT_DISTANCE;
        float temp = attrs.getAttributeFloatValue("http://com.pelvevik.mobile.widget","textsize",23);
        temp = pi*temp/240;
        // Recomputed here because the static initializer used the unscaled values.
        ARROW_DISTANCE = DISTANCE+ARROW+DISTANCE;
        // Routes detected gestures to this view's own onFling and onScroll methods.
        mGestureDetector = new GestureDetector(this);
		setOnTouchListener(this);
		setOnClickListener(this);
		setLongClickable(true);

		// Both paints share size and alignment; paint draws normal names in light gray and
		// paintdown draws the pressed one in white.
		paint.setTextSize(temp);
		paint.setColor(0xffe2e2e2);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		
		paintdown.setTextSize(temp);
		paintdown.setColor(0xffffffff);
		paintdown.setStyle(Paint.Style.FILL);
		paintdown.setTextAlign(Paint.Align.LEFT);
		paintdown.setAntiAlias(true);
		
		EmBreadUnionView.instance = this;
        setOnFocusChangeListener(this);
		drawable = context.getResources().getDrawable(R.drawable.breadbg);
	}
	
	/**
	 * Losing focus during a press drops the highlight and redraws from the current recordlist
	 * without rebuilding click areas; the flag it clears is EmBreadView's own refresh flag, not
	 * this class's.
	 */
	public void onFocusChange(View v, boolean hasFocus) { 
		if(!hasFocus && recordDown != null)
		{
        	recordDown = null;
        	clearclickitems = false;
        	EmBreadView.bRefresh = false;
        	invalidate(); 
		}
    }
	
	private Handler handler = new Handler();
	Drawable drawable ;
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw( canvas );
    	// Click areas are rebuilt on every draw unless a press-only redraw asked to keep them.
    	if(clearclickitems)
    	{
    		clickItems.clear();
    	}
    	int breadheight = getHeight();
    	int breadwidth = getWidth();
    	// Usable width between the two margins; this is the smallest value scroll mode lets
    	// currentend take.
    	int breadvaildwidth = getWidth() - LEFT_DISTANCE - RIGHT_DISTANCE;
    	int widthArrow = bitmapArrow.getWidth();
    	int heightArrow = bitmapArrow.getHeight();
    	Paint.FontMetrics fm = paint.getFontMetrics();
    	// The text baseline sits textheight above the bottom edge.
    	double textheight = Math.ceil(fm.descent - fm.ascent);
    	int widthE = EmSystemFunction.getWidthPixs();
    	int H = bitmapBg.getHeight();
    	// The background spans the screen width reported by EmSystemFunction, not the view width.
    	drawable.setBounds(0, 0, widthE, H);
    	drawable.draw(canvas);
    	
    	//if bRefresh is true, the records are rebuilt from namelist
    	if(bRefresh)
    	{
    		// Example: a root width of 40, ARROW_DISTANCE 45 and names A (20 px) and B (30 px)
    		// give spans [0,40], arrow [40,85], A [85,105], arrow [105,150], B [150,180].
    		recordlist.clear();
    		int offsetx = 0, i=0;
    		{
    			//add union as the first record to indicate tree root node
   				Record rootrecord = new Record();
   				rootrecord.start = 0;
   				rootrecord.end = (int)paint.measureText(context.getString(R.string.union));
   				rootrecord.name = context.getString(R.string.union);
   				recordlist.add(rootrecord);
   				offsetx+=(int)paint.measureText(context.getString(R.string.union));

   				for (Node info : namelist) {
   					{//add arrow as one record to inidcate the sub path of the union tree
   						Record onerecord = new Record();
   						onerecord.start = offsetx;
   						onerecord.end = offsetx + ARROW_DISTANCE;
   						recordlist.add(onerecord);
   						offsetx += ARROW_DISTANCE;
   					}
   					
   					//add node name as the other record
   					Record onerecord = new Record();
   					onerecord.start = offsetx;
   					onerecord.end = offsetx + (int)paint.measureText(info.getName());
   					onerecord.name = info.getName();
   					recordlist.add(onerecord);
   					offsetx+=(int)paint.measureText(info.getName());
   				}
			}
    		
    		//calculate whether all the bread tree can be drawn on the screen
    		Record laststep = recordlist.get(recordlist.size()-1);
    		// A rebuilt path resets the scroll window so that the path's end is the point at the
    		// right margin.
    		currentend = laststep.end;
    		bToRight = false;
			int drawxoffset = 0;
			// The path fits when its whole width plus the left margin ends before the right
			// margin; in the example with width 300 and margins 26: 180+26 = 206 <= 274.
			if(laststep.end+LEFT_DISTANCE<=breadwidth-RIGHT_DISTANCE){
				drawxoffset+=LEFT_DISTANCE;
				{
					//record click item for tree root node union
					if(clearclickitems)
					{
						clickItem temp = new clickItem();
		   				temp.rt = new Rect(drawxoffset,0,drawxoffset+(int)paint.measureText(context.getString(R.string.union)),breadheight);
		   				temp.name = context.getString(R.string.union);
		   				// i indexes recordlist in step with drawing: 0 for the root, then 2, 4,
		   				// ... for names, skipping the arrow spans.
		   				temp.record = recordlist.get(i);
		   				clickItems.add(temp);
					}
					
					//draw union as the tree root
					if(recordDown!=null && recordDown==recordlist.get(i))
					{
						canvas.drawText(context.getString(R.string.union), drawxoffset, (float)(breadheight-textheight), paintdown);
					}
					else {
						canvas.drawText(context.getString(R.string.union), drawxoffset, (float)(breadheight-textheight), paint);
					}
				}
				
				// Each arrow is drawn in the gap after the previous name; the name then starts
				// DISTANCE plus the arrow width further on, and DISTANCE is added after it,
				// mirroring the gap-arrow-gap span width.
				i+=2;drawxoffset+=(int)paint.measureText(context.getString(R.string.union))+DISTANCE;
   				
   				for (Node info : namelist) {
   					//scan the tree node and recording the click area and drawing
   					String serial = info.getName();
   					
   					{
   						clickItem temp = null;
   						
   						//draw the arrow between the tree nodes
   						//arrow is drawn ahead of the tree node string
   						canvas.drawBitmap(bitmapArrow, drawxoffset, (breadheight - heightArrow)/2, null);
   						drawxoffset+=DISTANCE+widthArrow;
   						if(clearclickitems)
   	   					{
   	   						temp = new clickItem();
   	   						temp.rt = new Rect(drawxoffset,0,drawxoffset+(int)paint.measureText(serial),breadheight);
   	   	   					temp.name = serial;
   	   	   					temp.record = recordlist.get(i);
   	   	   					clickItems.add(temp);
   	   					}
   						
   						//draw tree node path in the gray(non-clicked) and the white(clicked) color
   						if(recordDown!=null && recordDown==recordlist.get(i))
   						{
   							canvas.drawText(serial, drawxoffset, (float)(breadheight-textheight), paintdown);
   						}
   						else {
   							canvas.drawText(serial, drawxoffset, (float)(breadheight-textheight), paint);
						}
   					}
   					i+=2;
   					drawxoffset+=(int)paint.measureText(serial)+DISTANCE;
   				}
   				bToLeft = false;
   				bToRight = false;
   				return;
			}
			
			//the tree does not fit, draw it from the right end backwards
			if(IndividualSetting.getInstance().getBreadTip())
			{
				// An overflowing path turns the bread tip setting off if it is on.
				IndividualSetting.getInstance().setBreadTip(false);
			}
			
			//start from the last record
			i=recordlist.size()-1;
			Record currentrecord = recordlist.get(i);
			bToLeft = false;
			bToRight = true;
			currentend = currentrecord.end;
			// Walks the spans from last to first, placing each so its right side touches the
			// previous one's left side, starting at the right margin.
			drawxoffset = breadwidth-RIGHT_DISTANCE;
			while(currentrecord!=null){
				// Screen x where this span would start if drawn whole.
				int nextdrawxoffset=drawxoffset-(currentrecord.end-currentrecord.start);
				//record reaches the left boundary
				if(nextdrawxoffset<=LEFT_DISTANCE){
					if(currentrecord.name==null){
						//arrow is drawn partly, completely or not at all
						if(drawxoffset-LEFT_DISTANCE>DISTANCE)
						{
							// With space = drawxoffset - LEFT_DISTANCE, space inside the leading
							// gap draws nothing; between gap and gap plus arrow, only the arrow's
							// right slice, space - DISTANCE wide, is cropped and placed at the
							// margin.
							if(drawxoffset-LEFT_DISTANCE>DISTANCE && drawxoffset-LEFT_DISTANCE<DISTANCE+widthArrow)
							{
								//only the right part of the arrow fits
								Bitmap newbitmap = Bitmap.createBitmap(bitmapArrow, ARROW-(drawxoffset-LEFT_DISTANCE-DISTANCE), 0, drawxoffset-LEFT_DISTANCE-DISTANCE, heightArrow);
								canvas.drawBitmap(newbitmap, LEFT_DISTANCE, (breadheight - heightArrow)/2, null);
								return;
							}
							else if(drawxoffset-LEFT_DISTANCE>=DISTANCE+widthArrow){
								//the whole arrow fits
								canvas.drawBitmap(bitmapArrow, drawxoffset-(DISTANCE+widthArrow), (breadheight - heightArrow)/2, null);
								return;
							}
						}
						else {
							return;
						}
					}
					else {
						//tree node is cut on the left and prefixed with ...
						int baseseriallen = (int)paint.measureText("...");
	    				String toshow = currentrecord.name;
	    				float[] widths = new float[currentrecord.name.length()];
						int charscount = paint.getTextWidths(currentrecord.name, widths);
				    	// Example: drawxoffset 60, margin 26, "..." 12 px, a name of five 10 px
				    	// chars: tails of 1, 2 and 3 chars leave 38, 28 and 18; at 18 < 26 the two
				    	// chars after that one are kept as "..."+tail and drawn at 60 minus its
				    	// measured width, if that is still >= 26.
				    	for (int j = charscount-1,print=0; j>=0;j--) {
				    		print+=(int)widths[j];
				    		if(drawxoffset-(print+baseseriallen)<LEFT_DISTANCE){
								toshow = "..."+toshow.subSequence(j+1, charscount).toString();
								if(drawxoffset-(int)paint.measureText(toshow)>=LEFT_DISTANCE)
	   							{
	   								//save the click area
	   								if(clearclickitems)
	   				    			{
		   								clickItem temp = new clickItem();
		   				    			temp.rt = new Rect(drawxoffset-(int)paint.measureText(toshow),0,drawxoffset,breadheight);
		   				    			temp.name = currentrecord.name;
		   				    			temp.record = currentrecord;
		   				    			clickItems.add(temp);
	   				    			}
	   								
	   				    			canvas.drawText(toshow, drawxoffset-(int)paint.measureText(toshow), (float)(breadheight-textheight), paint);
	   							}
				    			return;
							}
						}
					}
				}
				else {
					//tree node: draw it and save the click area; arrow: just draw it
					if(currentrecord.name!=null){
						// A whole name records its click area and is drawn in the normal paint.
						if(clearclickitems)
						{
		   					clickItem temp = new clickItem();
		   	   				temp.rt = new Rect(nextdrawxoffset,0,nextdrawxoffset+(int)paint.measureText(currentrecord.name),breadheight);
		   	   				temp.name = currentrecord.name;
		   	   				temp.record = currentrecord;
		   	   				clickItems.add(temp);
						}
						
   						canvas.drawText(currentrecord.name, nextdrawxoffset, (float)(breadheight-textheight), paint);
					}
					else {
						// An arrow sits DISTANCE into its span.
						int toshowx = nextdrawxoffset+DISTANCE;
						canvas.drawBitmap(bitmapArrow, toshowx, (breadheight - heightArrow)/2, null);
					}
				}
				drawxoffset = nextdrawxoffset;
				currentrecord = recordlist.get(--i);
			}
    	}
    	else 
		{
    		//scrolling: move currentend by breadoffset and redraw
    		currentend += breadoffset;
    		Record last = recordlist.get(recordlist.size()-1);
    		// Clamps first at the path end, then at the usable width, so a path shorter than the
    		// view ends at the usable width and is drawn left-aligned.
    		if(last.end < currentend)
    		{
    			currentend = last.end;
    			bToRight = false;
    		}
    		if(currentend<=breadvaildwidth)
    		{
    			currentend = breadvaildwidth;
    			bToLeft = false;
    		}

			// After the clamp this holds only when currentend equals the usable width, which puts
			// the start of the path at the left margin; spans are then drawn left to right.
			if(currentend<=breadvaildwidth)
			{
				currentend = breadvaildwidth;
				Record currentrecord;
				int drawxoffset = LEFT_DISTANCE;
				Iterator<Record> it = recordlist.iterator();
				currentrecord = it.next();
				while(currentrecord!=null){
					if(currentrecord.name!=null){
		            	//tree node over right boundary: cut it and append ...
		            	if((int)paint.measureText(currentrecord.name)+drawxoffset>breadwidth-RIGHT_DISTANCE){
		            		int baseseriallen = (int)paint.measureText("...");
		    				String toshow = currentrecord.name;
		    				float[] widths = new float[currentrecord.name.length()];
		    				int charscount = paint.getTextWidths(currentrecord.name, widths);
		    				for (int i = 0,print=0; i<=charscount-1;i++) {
		    					print+=(int)widths[i];
		    					if(drawxoffset + print + baseseriallen > breadwidth-RIGHT_DISTANCE){
		    						toshow = toshow.subSequence(0, i).toString() + "...";
		    						if((int)paint.measureText(toshow)+drawxoffset<=breadwidth-RIGHT_DISTANCE)
		    						{
		    							int toshowx = drawxoffset;
		    							if(clearclickitems)
		    		        			{
		    								clickItem temp = new clickItem();
		    		            			temp.rt = new Rect(toshowx,0,(int)paint.measureText(toshow)+toshowx,breadheight);
		    		            			temp.name = currentrecord.name;
		    		            			temp.record = currentrecord;
		    		            			clickItems.add(temp);
		    		        			}
		    					
		    							if(recordDown!=null && recordDown==currentrecord)
										{
											canvas.drawText(toshow, toshowx, (float)(breadheight-textheight), paintdown);
										}
										else {
											canvas.drawText(toshow, toshowx, (float)(breadheight-textheight), paint);
										}
		    						}
		    	            		breadoffset = 0;
		            				return;
		    					}
		    				}
		            	}
		            	else {
		            		//tree node normal display
		                	int toshowx = drawxoffset;
			            	if(clearclickitems)
			            	{
				                clickItem temp = new clickItem();
				                temp.rt = new Rect(toshowx,0,(int)paint.measureText(currentrecord.name)+toshowx,breadheight);
				                temp.name = currentrecord.name;
				                temp.record = currentrecord;
				                clickItems.add(temp);
			            	}

			            	
			            	if(recordDown!=null && recordDown==currentrecord)
							{
								canvas.drawText(currentrecord.name, toshowx, (float)(breadheight-textheight), paintdown);
							}
							else {
								canvas.drawText(currentrecord.name, toshowx, (float)(breadheight-textheight), paint);
							}
			            	
			                drawxoffset+=(int)paint.measureText(currentrecord.name);
						}
					}
					else {
		            	//arrow between the tree nodes, stop when it does not fit completely
		            	int toshowx = drawxoffset;
		            	// The room left before the right margin decides the arrow: at most
		            	// DISTANCE draws nothing; less than gap plus arrow crops the arrow's left
		            	// slice; less than a full span draws the whole arrow; each of these stops
		            	// drawing and clears breadoffset.
		            	if(breadwidth-RIGHT_DISTANCE-drawxoffset<=DISTANCE)
		            	{
		            		breadoffset = 0;
		            		break;
		            	}
		            	else if(breadwidth-RIGHT_DISTANCE-drawxoffset>DISTANCE && breadwidth-RIGHT_DISTANCE-drawxoffset<DISTANCE+widthArrow)
						{
		            		//only the left part of the arrow fits
		            		int notshow = (breadwidth-RIGHT_DISTANCE-drawxoffset-DISTANCE);
							Bitmap newbitmap = Bitmap.createBitmap(bitmapArrow, 0, 0, notshow, heightArrow);
							canvas.drawBitmap(newbitmap, toshowx+DISTANCE, (breadheight - heightArrow)/2, null);
							breadoffset = 0;
							break;
						}
						else if(breadwidth-RIGHT_DISTANCE-drawxoffset>=DISTANCE+widthArrow 
								&& breadwidth-RIGHT_DISTANCE-drawxoffset<DISTANCE+widthArrow+DISTANCE)
						{
							canvas.drawBitmap(bitmapArrow, toshowx+DISTANCE, (breadheight - heightArrow)/2, null);
							breadoffset = 0;
							break;
						}
						else {
							int toshowx2 = toshowx+DISTANCE;
							canvas.drawBitmap(bitmapArrow, toshowx2, (breadheight - heightArrow)/2, null);
							// Drawing continues past an arrow only when its whole span fits.
							drawxoffset+=currentrecord.end-currentrecord.start;
						}
					}
					if(it.hasNext()==false)
					{
						return;
					}
					currentrecord = it.next();
				}
			}
			else {		
				//find the record containing currentend
				Record currentrecord = null;
				int i = 0;
				// Finds the first span whose inclusive range holds currentend, so on a shared
				// boundary the earlier span wins, and i ends at its index; with the earlier
				// example, currentend 100 lands in A [85,105] at index 2.
				for (Record record : recordlist)
				{
					if(currentend>=record.start && currentend<=record.end )
					{
						currentrecord = record;
						break;
					}
					i++;
				}
				
				int drawxoffset = breadwidth-RIGHT_DISTANCE;
				// This span is placed so that its visible part ends at the right margin.
				int toshowx = drawxoffset-(currentrecord.end-currentrecord.start);
				//tree node is shown on the screen(partly or completely)
				if(currentrecord.name!=null){
					// When currentend falls inside a name, the head whose width plus "..." stays
					// within currentend - start is kept and right-aligned at the margin; for A at
					// [85,105] and currentend 100, that leaves 15 px.
					if(currentend < currentrecord.end)
					{
		            	int baseseriallen = (int)paint.measureText("...");
		            	String toshow = currentrecord.name;
		            	float[] widths = new float[currentrecord.name.length()];
		            	int charscount = paint.getTextWidths(currentrecord.name, widths);
		            	for (int j = 0,print=0; j<=charscount-1;j++) {
		            		print+=(int)widths[j];
		            		if(currentrecord.start+print + baseseriallen > currentend){
		            			toshow = toshow.subSequence(0, j).toString() + "...";
		            			toshowx = drawxoffset-(int)paint.measureText(toshow);
		            			if(clearclickitems)
		            			{
		            				clickItem temp = new clickItem();
		            				temp.rt = new Rect(toshowx,0,(int)paint.measureText(toshow)+toshowx,breadheight);
		            				temp.name = currentrecord.name;
		            				temp.record = currentrecord;
		        					clickItems.add(temp);
		            			}
		            	
		            			if(recordDown!=null && recordDown==currentrecord)
								{
									canvas.drawText(toshow, toshowx, (float)(breadheight-textheight), paintdown);
								}
								else {
									canvas.drawText(toshow, toshowx, (float)(breadheight-textheight), paint);
								}
		            			break;
		            		}
		            	}
					}
					else {
						if(clearclickitems)
						{
							clickItem temp = new clickItem();
							temp.rt = new Rect(toshowx,0,(int)paint.measureText(currentrecord.name)+toshowx,breadheight);
							temp.name = currentrecord.name;
							temp.record = currentrecord;
		        			clickItems.add(temp);
						}
						
						if(recordDown!=null && recordDown==currentrecord)
						{
							canvas.drawText(currentrecord.name, toshowx, (float)(breadheight-textheight), paintdown);
						}
						else {
							canvas.drawText(currentrecord.name, toshowx, (float)(breadheight-textheight), paint);
						}
					}
				}
				else {
					// For an arrow, currentend - start is the visible part of the span: inside the
					// leading gap nothing shows, otherwise either the arrow's left slice,
					// currentend - start - DISTANCE wide, or the whole arrow is drawn.
					if(currentend>currentrecord.start+DISTANCE){
						int toshowx2 = 0;
						if(currentend>currentrecord.start+DISTANCE && currentend<currentrecord.end-DISTANCE)
						{
							Bitmap newbitmap = Bitmap.createBitmap(bitmapArrow, 0, 0, currentend - (currentrecord.start+DISTANCE), heightArrow);
							toshowx2 = drawxoffset - (currentend - (currentrecord.start+DISTANCE));
							canvas.drawBitmap(newbitmap, toshowx2, (breadheight - heightArrow)/2, null);
						}
						else if(currentend>=currentrecord.end-DISTANCE)
						{
							toshowx2 = drawxoffset - (currentend-currentrecord.start-(DISTANCE+widthArrow));
							canvas.drawBitmap(bitmapArrow, toshowx2, (breadheight - heightArrow)/2, null);
						}
					}
					// Screen x of this arrow span's start, so the span before it is laid out to
					// its left.
					toshowx = drawxoffset-(currentend-currentrecord.start);
				}
				drawxoffset = toshowx;
				
				// Index 0 is the root label, so nothing lies further left.
				if(i>0)
				{
					currentrecord = recordlist.get(--i);
				}
				else {
					breadoffset = 0;
					return;
				}
				
				// Same right-to-left walk as the rebuild branch, except that a span counts as
				// crossing the margin only when its start falls strictly left of it, and the
				// pressed name is drawn in white.
				while(currentrecord!=null){
					toshowx = drawxoffset-(currentrecord.end-currentrecord.start);
					if(toshowx<LEFT_DISTANCE)
					{
						if(currentrecord.name==null){
			            	if(drawxoffset-LEFT_DISTANCE>DISTANCE)
			            	{
			            		if(drawxoffset-LEFT_DISTANCE>DISTANCE && drawxoffset-LEFT_DISTANCE<DISTANCE+widthArrow)
								{
									Bitmap newbitmap = Bitmap.createBitmap(bitmapArrow, ARROW-(drawxoffset-LEFT_DISTANCE-DISTANCE), 0, drawxoffset-LEFT_DISTANCE-DISTANCE, heightArrow);
									canvas.drawBitmap(newbitmap, LEFT_DISTANCE, (breadheight - heightArrow)/2, null);
								}
			            		else if(drawxoffset-LEFT_DISTANCE>=DISTANCE+widthArrow){
			            			canvas.drawBitmap(bitmapArrow, drawxoffset-(DISTANCE+widthArrow), (breadheight - heightArrow)/2, null);
			            		}
			            	}
			            	breadoffset = 0;
							break;
						}
						else{
	            			int baseseriallen = (int)paint.measureText("...");
		    				String toshow = currentrecord.name;
		    				
		    				float[] widths = new float[currentrecord.name.length()];
							int charscount = paint.getTextWidths(currentrecord.name, widths);
		    				for (int j = charscount-1,print=0; j>=0;j--) {
					    		print+=(int)widths[j];
					    		if(drawxoffset-(print+baseseriallen)<LEFT_DISTANCE){
									toshow = "..."+toshow.subSequence(j+1, charscount).toString();
									if(drawxoffset-(int)paint.measureText(toshow)>=LEFT_DISTANCE)
		    		            	{
		    							int toshowx2 = drawxoffset-(int)paint.measureText(toshow);
		    							if(clearclickitems)
		            					{
		    								clickItem temp = new clickItem();
			                				temp.rt = new Rect(toshowx2,0,drawxoffset,breadheight);
			                				temp.name = currentrecord.name;
			                				temp.record = currentrecord;
					             			clickItems.add(temp);
		            					}
		    							
		    							if(recordDown!=null && recordDown==currentrecord)
		    							{
		    								canvas.drawText(toshow, toshowx2, (float)(breadheight-textheight), paintdown);
		    							}
		    							else {
		    								canvas.drawText(toshow, toshowx2, (float)(breadheight-textheight), paint);
		    							}
		    		            	}
		    		            	breadoffset = 0;
		    		            	return;
								}
							}
						}
					}
					else {
		            	if(currentrecord.name!=null)
		            	{
		            		{
		        				int toshowx2 = toshowx;
			            		if(clearclickitems)
			                	{
				            		clickItem temp = new clickItem();
				            		temp.rt = new Rect(toshowx2,0,(int)paint.measureText(currentrecord.name)+toshowx2,breadheight);
				            		temp.name = currentrecord.name;
				            		temp.record = currentrecord;
				        			clickItems.add(temp);
			                	}

			            		if(recordDown!=null && recordDown==currentrecord)
								{
									canvas.drawText(currentrecord.name, toshowx2, (float)(breadheight-textheight), paintdown);
								}
								else {
									canvas.drawText(currentrecord.name, toshowx2, (float)(breadheight-textheight), paint);
								}
		            		}
						}
		            	else {
		            		int toshowx2 = toshowx+DISTANCE;
		            		canvas.drawBitmap(bitmapArrow, toshowx2, (breadheight - heightArrow)/2, null);
						}
					}
					drawxoffset = toshowx;
					// Stops after the first span has been placed.
					if(--i<0)
					{
						breadoffset = 0;
						break;
					}
					currentrecord = recordlist.get(i);
				}
			}
		}
    }
    

	/**
	 * A DOWN on a name highlights it, and an UP on the same Rect object navigates by trimming
	 * namelist to the tapped node; events not consumed by navigation then go to the gesture
	 * detector.
	 */
	public boolean onTouch(View v, MotionEvent event) {
    	int x = (int)event.getX();
    	int y = (int)event.getY();

    	//get the click item & corresponding click area to process
    	clickItem ClickItem = null;
    	// Only the first item containing the point is acted on; each branch breaks after it.
    	for (clickItem item : clickItems) {
    		Rect rt = item.rt;
    		if(event.getAction() == MotionEvent.ACTION_UP) 
    		{
        		if(rt.contains(x, y))
        		{
        			ClickItem = item;
        			// Identity check: the pressed Rect survives until release only if no draw
        			// rebuilt clickItems in between, so a drag that scrolled the bar cancels the
        			// tap.
        			if(rt == oldrt)
        			{
        				// Holds the lock on EmMainActivity.itemsunion while reading or changing
        				// namelist.
        				synchronized (EmMainActivity.itemsunion) {
		        			
        					// The item's name is compared by reference with the freshly fetched
        					// root label; on a match the path is emptied and the current node is
        					// reset to null.
        					if(ClickItem.name == context.getString(R.string.union))
		        			{
        						//click on union: clear the path back to the root
        						namelist.clear();
				           		recordDown = null;
				           		EmMainActivity.setCurrentUnionNode(null);
				           		return false;
		        			}
		            	}
        				
        				
        				synchronized (EmMainActivity.itemsunion) {
		        			int count = namelist.size()-1;
		        			// Searches from the end and makes the matching node the last one; with
		        			// names A, B, C, a tap on B removes C and reports B as the current
		        			// node.
		        			for (int i = count; i>=0; i--) {
		        				Node info = namelist.get(i);
		        				if(info.getName() == ClickItem.name)
		        				{
		        					for (int j = count; j>i; j--) {
		        						namelist.remove(j);
		        					}
				            		
				            		recordDown = null;
				            		EmMainActivity.setCurrentUnionNode(namelist.get(i));
		        					return false;
		        				}
							}
		            	}
        			}
    				// A release inside the item that does not match the press, or that finds no
    				// node, forgets the press.
    				oldrt = null;
    				break;
        		}
    		}else if(event.getAction() == MotionEvent.ACTION_DOWN)
    		{
        		// A press remembers the Rect and its Record, then redraws with the highlight while
        		// keeping the same click areas.
        		if(rt.contains(x, y))
        		{
        			oldrt = rt;
        			recordDown = item.record;
        			
        	    	clearclickitems = false;
        	    	bRefresh = false;
        	    	invalidate();
        			
        			break;
        		}
    		}
		}
    	// Any release with a highlight clears it without rebuilding click areas.
    	if(event.getAction() == MotionEvent.ACTION_UP) 
    	{
    		if(recordDown != null)
    		{
	        	recordDown = null;
	        	clearclickitems = false;
	        	bRefresh = false;
	        	invalidate();
    		}
    	}

    	return mGestureDetector.onTouchEvent(event);
    	
    }
    
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
        // A fling past FLING_MIN_DISTANCE in either direction starts the same animation; the sign
        // of path sets the direction, and a leftward fling gives a positive offset that moves
        // currentend toward the path end.
        if( e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
        	   endtime = e2.getEventTime() - e1.getEventTime();
        	   // Cancels any running animation so that ticks never stack.
        	   handler.removeCallbacks(EmBreadUnionView.this);
        	   currenttime = 0;
        	   acceleration = (0-velocityX)/endtime;
        	   float path = e1.getX() - e2.getX() ;
        	   float start = path/endtime;
        	   // The offset per 30 ms tick is the gesture's average speed: 300 px in 200 ms is 1.5
        	   // px/ms, or 45 px per tick; run() then fires at 30, 60 ... 210 ms, seven ticks,
        	   // about 315 px in all.
        	   offset =(int)(start*30); 
        	   handler.postDelayed(EmBreadUnionView.this, 30);
        }else if(e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY){
 		       endtime = e2.getEventTime() - e1.getEventTime();
 		       handler.removeCallbacks(EmBreadUnionView.this);
     		   currenttime = 0;
     		   acceleration = (0-velocityX)/endtime;
         	   float path = e1.getX() - e2.getX() ;
         	   float start = path/endtime;
         	   offset =(int)(start*30); 
        	   handler.postDelayed(EmBreadUnionView.this, 30);
        }
		return false;
	}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// A drag stops a running fling.
		handler.removeCallbacks(EmBreadUnionView.this);
		
		// While a press is highlighted, the first scroll event only clears it; later events move
		// the bar.
		if(recordDown != null)
		{
			recordDown = null;
			clearclickitems = false;
			bRefresh = false;
			invalidate();
		}
		else {
			// The distance is measured from the last event, so each redraw moves currentend by
			// the drag since the previous move.
			breadoffset = (int)distanceX;
			clearclickitems = true;
			bRefresh = false;
			invalidate();
		}
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	/**
	 * Animation tick: applies the fixed offset, rebuilds click areas for the moved layout and
	 * reschedules itself every 30 ms until the elapsed ticks pass the fling's duration.
	 */
	public void run() {
    	  currenttime += 30;
    	  breadoffset = offset;
    	  clearclickitems = true;
    	  bRefresh = false;
		  invalidate();
		  if( currenttime > endtime)
		  {
			 handler.removeCallbacks(EmBreadUnionView.this);	  
		  }else {
			 handler.postDelayed(this, 30);
		  }
		
	}

	@Override
	public void onClick(View v) {
		
	}

}
