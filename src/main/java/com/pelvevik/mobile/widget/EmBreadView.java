/*
 * Draws a horizontal breadcrumb bar: a fixed root label from resources, then an arrow and a name
 * for each Node in the static namelist. It lets the user scroll the bar and tap a crumb to cut the
 * trail back to it, reporting the new current node to EmMainActivity. Layout is kept in recordlist
 * as alternating text and arrow Records in content pixels, rebuilt only when bRefresh is true.
 * Otherwise onDraw scrolls that layout by breadoffset around currentend, the content position
 * shown at the right edge. Each draw may refill clickItems with on-screen rectangles that onTouch
 * hit-tests. Drags feed breadoffset through onScroll, and flings through run, which a Handler
 * reposts every 30 ms; most state is static and so shared by every instance.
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

/**
 * Acts as its own touch, focus, click and gesture listener, and as the Runnable that the Handler
 * reposts to animate a fling.
 */
public class EmBreadView extends View implements
		View.OnFocusChangeListener,
		View.OnTouchListener,
		View.OnClickListener,
		GestureDetector.OnGestureListener, Runnable {
	
	/**
	 * One slot of the laid-out trail in content pixels, from start to end. name holds the text, or
	 * null for an arrow slot; slots alternate text, arrow, text, with the root label at index 0.
	 */
	class Record implements Comparable<Record> {
		public int start;
		public int end;
		public String name;
		
		/**
		 * Returns 0 only when start, end and name all match and 1 in every other case, so it
		 * reports a match but gives no ordering.
		 */
		@Override
		public int compareTo(Record other) {
			if (other.start == this.start && other.end == this.end && other.name.equals(this.name)) {
				return 0;
			} else {
				return 1;
			}
		}
	} 
	
	/**
	 * A hit rectangle in view coordinates for one drawn name, never for an arrow. It holds the
	 * full name even when the drawn text is cut, and the Record it came from.
	 */
	class clickItem {
		Rect rt;
		String name;
		Record record;
	}

	/**
	 * Set by the constructor to the view built most recently.
	 */
	public static EmBreadView instance = null;
	
	/**
	 * When true, the next onDraw rebuilds recordlist from namelist and shows the end of the trail;
	 * this class itself only ever sets it to false.
	 */
	public static boolean bRefresh = false;
	/**
	 * Must have been filled by a refresh draw before a scroll-mode draw reads its first and last
	 * records.
	 */
	public static ArrayList<Record> recordlist = new ArrayList<Record>();
	/**
	 * Nodes after the root label, in order from the root; releasing a tap on a crumb removes every
	 * node after it.
	 */
	public static ArrayList<Node> namelist = new ArrayList<Node>();
	public static ArrayList<clickItem> clickItems = new ArrayList<clickItem>();
	
	/**
	 * Both are cleared when a scroll limit or a fitting layout applies; bToRight is set true only
	 * when a rebuild finds the trail wider than the bar.
	 */
	public static boolean bToLeft = false;
	public static boolean bToRight = false;
	/**
	 * When false, onDraw keeps the previous clickItems. Press-highlight redraws use this so the
	 * Rect stored in oldrt is still in the list when the finger is released.
	 */
	public static boolean clearclickitems = true;
	
	/**
	 * Scroll delta in content pixels, added to currentend on the next scroll-mode draw; a positive
	 * value moves toward the end of the trail.
	 */
	public static int breadoffset = 0;
	/**
	 * Content x shown at the right margin, clamped between the usable width and the end of the
	 * last record.
	 */
	public static int currentend = 0;
    /**
     * Defaults at 240 dpi, overwritten and scaled by the constructor. ARROW_DISTANCE is one arrow
     * slot: a gap, the arrow and a gap, 17 + 11 + 17 = 45 by default.
     */
    private static int FLING_MIN_DISTANCE = 50;
    private static int FLING_MIN_VELOCITY = 0;
    private static int DISTANCE = 17;
    private static int ARROW = 11;
    private static int LEFT_DISTANCE = 26;
    private static int RIGHT_DISTANCE = 26;
    private static int ARROW_DISTANCE = DISTANCE + ARROW + DISTANCE;
	/**
	 * Rect of the crumb under ACTION_DOWN; a release counts as a tap only on this same object.
	 */
	public Rect oldrt = null;
	/**
	 * The arrow is drawn whole or cropped in each slot; the background bitmap only supplies the
	 * bar height.
	 */
	Bitmap bitmapArrow = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrowbread);
	Bitmap bitmapBg = BitmapFactory.decodeResource(this.getResources(), R.drawable.breadbg);
	private Paint paint = new Paint();
	private Paint paintdown = new Paint();
	GestureDetector mGestureDetector;
	private Handler handler = new Handler();
	Drawable drawable;
	/**
	 * Fling glide state: elapsed and total time in ms. offset is the number of pixels moved per 30
	 * ms tick.
	 */
	private long currenttime;
	private long endtime;
	private float acceleration;
	private int offset;
	
	/**
	 * Record pressed and not yet released; while set, its text is drawn with paintdown.
	 */
	Record recordDown;
	private Context context;
	/**
	 * Needs a non-null AttributeSet, as from layout inflation. Each value read is scaled by
	 * densityDpi/240 with integer division: at 160 dpi the default distance of 17 becomes 2720/240
	 * = 11, and text size 23 becomes about 15.3.
	 */
	public EmBreadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		FLING_MIN_DISTANCE = attrs.getAttributeIntValue("http://com.pelvevik.mobile.widget", "fling", 50);
		DISTANCE = attrs.getAttributeIntValue("http://com.pelvevik.mobile.widget", "distance", 17);
		ARROW = attrs.getAttributeIntValue("http://com.pelvevik.mobile.widget", "arrow", 11);
		LEFT_DISTANCE = attrs.getAttributeIntValue("http://com.pelvevik.mobile.widget", "interval", 26);
		int ydpi = EmSystemFunction.getdensityDpi();
		FLING_MIN_DISTANCE = FLING_MIN_DISTANCE * ydpi / 240;
		DISTANCE = DISTANCE * ydpi / 240;
		ARROW = ARROW * ydpi / 240;
		LEFT_DISTANCE = LEFT_DISTANCE * ydpi / 240;
		RIGHT_DISTANCE = LEFT_DISTANCE;
		float textsize = attrs.getAttributeFloatValue("http://com.pelvevik.mobile.widget", "textsize", 23);
		textsize = textsize * ydpi / 240;

		// Recomputed because the static initializer used the unscaled defaults.
		ARROW_DISTANCE = DISTANCE + ARROW + DISTANCE;
		// The view receives its own gesture callbacks; onTouch forwards every event to this
		// detector.
		mGestureDetector = new GestureDetector(this);
		setOnTouchListener(this);
		// Being clickable lets View.onTouchEvent consume the press when onTouch returns false, so
		// the move and up events keep arriving.
		setOnClickListener(this);
		setLongClickable(true); 
		paint.setTextSize(textsize); // 节点字体大小
		paint.setColor(0xFFE2E2E2); // 节点字体颜色
		paint.setStyle(Paint.Style.FILL); // 节点字体设置
		paint.setTextAlign(Paint.Align.LEFT); // 节点字体左对齐
		paint.setAntiAlias(true);

		paintdown.setTextSize(textsize); // 节点字体大小
		paintdown.setColor(0xFFFFFFFF); // 节点字体颜色
		paintdown.setStyle(Paint.Style.FILL); // 节点字体设置
		paintdown.setTextAlign(Paint.Align.LEFT); // 节点字体左对齐
		paintdown.setAntiAlias(true);

		EmBreadView.instance = this;
		this.setOnFocusChangeListener(this);
		drawable = context.getResources().getDrawable(R.drawable.breadbg);
	}
	
	/**
	 * Losing focus drops any press highlight; the redraw keeps the current layout and hit rects.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus == false) {
			if (recordDown != null) {
				recordDown = null;
				clearclickitems = false;
				bRefresh = false;
				invalidate();
			}
		}
	}
	
	/**
	 * With bRefresh set, rebuilds recordlist and either lays everything out from the left when it
	 * fits or right-aligns the end and walks backward. Otherwise it moves currentend by
	 * breadoffset, then draws from the left at the left limit, or right-aligns the record
	 * containing currentend and walks backward.
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (clearclickitems) {
			clickItems.clear();
		}
		int breadheight = this.getHeight();
		int breadwidth = this.getWidth();
		// Width between the side margins. currentend never goes below it, since at that point the
		// start of the trail is already shown.
		int breadvaildwidth = this.getWidth() - LEFT_DISTANCE - RIGHT_DISTANCE;
		int widthArrow = bitmapArrow.getWidth();
		int heightArrow = bitmapArrow.getHeight();
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Text is drawn with its baseline one full line height above the bottom of the view.
		double textheight = Math.ceil(fm.descent - fm.ascent);
		int screenWidth = EmSystemFunction.getWidthPixs();
		int viewHeight = bitmapBg.getHeight();
		// The background spans the screen width and the bitmap's own height, not the view bounds.
		drawable.setBounds(0, 0, screenWidth, viewHeight);
		drawable.draw(canvas);
		
		if (bRefresh) {
			// rebuild the record layout from namelist
			recordlist.clear();
			// The root label occupies 0 to its width; each node then adds an arrow slot of
			// ARROW_DISTANCE and a text slot of its measured width. Example: label 80, slot 45,
			// one 40 px name gives [0,80], [80,125], [125,165].
			int xoffset = 0;
			Record record = new Record();
			record.start = 0;
			record.end = (int) paint.measureText(context.getString(R.string.department));
			record.name = context.getString(R.string.department);
			recordlist.add(record);
			
			xoffset += (int) paint.measureText(context.getString(R.string.department));
			for (Node info : namelist) {
				Record record1 = new Record();
				record1.start = xoffset;
				record1.end = xoffset + ARROW_DISTANCE;
				recordlist.add(record1);
				xoffset += ARROW_DISTANCE;
				
				Record record2 = new Record();
				record2.start = xoffset;
				record2.end = (int) paint.measureText(info.getName()) + xoffset;
				record2.name = info.getName();
				recordlist.add(record2);
				xoffset += (int) paint.measureText(info.getName());
			}
			
			// The root label is always added, so the last record exists; its end is the full
			// content width.
			int recordcount = recordlist.size();
			Record one = recordlist.get(recordcount - 1);
			currentend = one.end;
			bToRight = false;
			int indexrecord = 0;
			// The trail fits when the content plus both margins fits the view: with content 165
			// and margins of 26, a view 217 or wider.
			if (one.end + LEFT_DISTANCE <= breadwidth - RIGHT_DISTANCE) {
				xoffset = LEFT_DISTANCE; 
				if (clearclickitems) {
					clickItem item = new clickItem();
					item.rt = new Rect(xoffset, 0, (int)paint.measureText(context.getString(R.string.department)) + xoffset, breadheight);
					item.name = context.getString(R.string.department);
					item.record = recordlist.get(indexrecord);
					clickItems.add(item);
				}
				// Identity compare against the pressed Record; after a rebuild the list holds new
				// Records, so an old press no longer matches.
				if (recordDown != null && recordDown == recordlist.get(indexrecord)) {
					canvas.drawText(context.getString(R.string.department), xoffset, (float)(breadheight - textheight), paintdown);	
				} else {
					canvas.drawText(context.getString(R.string.department), xoffset, (float)(breadheight - textheight), paint);
				}
				// Skip the arrow record; text records sit at even indexes.
				indexrecord += 2;
				xoffset += (int) paint.measureText(context.getString(R.string.department)) + DISTANCE;
				for (Node node : namelist) {
					String str = node.getName();
					canvas.drawBitmap(bitmapArrow, xoffset, (breadheight - heightArrow)/2, null); 
					// The arrow sits DISTANCE after the previous text, and the next text starts
					// DISTANCE after the arrow bitmap.
					xoffset += DISTANCE + widthArrow;
					if (clearclickitems) {
						clickItem item = new clickItem();
						item.rt = new Rect(xoffset, 0, (int)paint.measureText(str) + xoffset, breadheight);
						item.name = str;
						item.record = recordlist.get(indexrecord);
						clickItems.add(item);
					}
					if (recordDown != null && recordDown == recordlist.get(indexrecord)) {
						canvas.drawText(str, xoffset, (float)(breadheight - textheight), paintdown);	
					} else {
						canvas.drawText(str, xoffset, (float)(breadheight - textheight), paint);
					}
					indexrecord += 2;
					xoffset += (int)paint.measureText(str) + DISTANCE;
				}
				bToLeft = false;
				bToRight = false;
			} else {
				// draw the end
				if (IndividualSetting.getInstance().getBreadTip()) {
					// The tip flag in IndividualSetting is turned off once the trail is found too
					// wide.
					IndividualSetting.getInstance().setBreadTip(false);
				}
				int index = recordcount - 1;
				one = recordlist.get(index);
				bToLeft = false;
				bToRight = true;
				currentend = one.end;
				// Right-aligned walk: each record is placed to end at referxoffset, then
				// referxoffset moves to its left edge, going from the last record toward index 0.
				int referxoffset = breadwidth - RIGHT_DISTANCE;
				while (one != null) {
					xoffset = referxoffset - (one.end - one.start);
					// A record reaching the left margin is the last one drawn: an arrow slot is
					// cropped or skipped, and a name is cut from its front.
					if (xoffset <= LEFT_DISTANCE) {
						if (one.name == null) {
							if (referxoffset - LEFT_DISTANCE > DISTANCE) {
								if (referxoffset - LEFT_DISTANCE > DISTANCE && referxoffset - LEFT_DISTANCE < DISTANCE + widthArrow) {
									// Only part of the arrow fits, so its right-hand columns are
									// cut out. Example: 22 px of room and DISTANCE 17 keep 5
									// columns, starting at column 6 of an 11-column arrow.
									Bitmap b = Bitmap.createBitmap(bitmapArrow, ARROW - (referxoffset - LEFT_DISTANCE - DISTANCE), 0, referxoffset - LEFT_DISTANCE - DISTANCE, heightArrow);
									canvas.drawBitmap(b, LEFT_DISTANCE, (breadheight - heightArrow)/2, null);
									break;
								}
								else if (referxoffset - LEFT_DISTANCE >= DISTANCE + widthArrow) { 
									// The whole arrow fits, ending DISTANCE before referxoffset.
									canvas.drawBitmap(bitmapArrow, referxoffset - (DISTANCE + widthArrow), (breadheight - heightArrow)/2, null);
									break;
								}
							}
							break;
						} else {
							// Keeps the longest tail that fits after "...". Example: 100 px of
							// room, "..." 20 px, eight 15 px characters. Counting from the end,
							// the sixth character makes 90 + 20 > 100, so the last five stay and
							// "..." plus those five (95 px) is drawn.
							int lenTag = (int) paint.measureText("...");
							String str = one.name;
							CharSequence seqShow = str;
							float[] widths = new float[str.length()];
							int ret = paint.getTextWidths(str, widths);
							int sum = 0;
							for (int i = ret -1; i >= 0; i--) {
								sum += (int) widths[i];
								if (referxoffset - (sum + lenTag) < LEFT_DISTANCE) {
									String item = "..." + seqShow.subSequence(i + 1, ret).toString();
									if (referxoffset - (int)paint.measureText(item) >= LEFT_DISTANCE) {
										if (clearclickitems) {
											clickItem citem = new clickItem();
											citem.rt = new Rect(referxoffset - (int)paint.measureText(item), 0, referxoffset, breadheight);
											citem.name = str;
											citem.record = one;
											clickItems.add(citem);
										}
										canvas.drawText(item, referxoffset - (int)paint.measureText(item), (float)(breadheight - textheight), paint);
									}
									// This name is the leftmost visible item, so drawing ends
									// here.
									return;
								}
							}
						}
					} else {
						if (one.name != null) {
							if (clearclickitems) {
								clickItem item = new clickItem();
								item.rt = new Rect(xoffset, 0, (int)paint.measureText(one.name) + xoffset, breadheight);
								item.name = one.name;
								item.record = one;
								clickItems.add(item);
							}
							canvas.drawText(one.name, xoffset, (float)(breadheight - textheight), paint);
						} else {
							// In an arrow slot the bitmap starts one DISTANCE into the slot.
							int xShow = xoffset + DISTANCE;
							canvas.drawBitmap(bitmapArrow, xShow, (breadheight - heightArrow)/2, null);
						}
					}
					index--;
					one = recordlist.get(index);
					referxoffset = xoffset;
				}
			}
		} else {
			// Example of the clamp: usable width 300, content end 500, currentend 480 and
			// breadoffset 40 give 520, which is cut back to 500.
			currentend += breadoffset;
			Record lastone = recordlist.get(recordlist.size() - 1);
			Record record = recordlist.get(0);
			if (lastone.end < currentend) {
				currentend = lastone.end;
				bToRight = false;
			}
			if (currentend <= breadvaildwidth) {
				currentend = breadvaildwidth;
				bToLeft = false;
			}
			int xoffset;
			// Left limit: the start of the trail is visible, so draw from the root label rightward
			// and cut the first name that crosses the right margin.
			if (currentend <= breadvaildwidth) {
				currentend = breadvaildwidth;
				xoffset = LEFT_DISTANCE;
				int count = 0;
				Record one = recordlist.get(count++);
				while (one != null) {
					if (one.name != null) {
						if ((int) paint.measureText(one.name) + xoffset > breadwidth -  RIGHT_DISTANCE) {
							int lenTag = (int) paint.measureText("...");
							String str = one.name;
							CharSequence seqShow = str;
							float[] widths = new float[str.length()];
							int ret = paint.getTextWidths(str, widths);
							int sum = 0;
							// Characters are added from the front; the one at i is the first that
							// overflows with "..." added, so characters 0 to i-1 stay.
							for (int i = 0; i <= ret - 1; i++) {
								sum += (int) widths[i];
								if (xoffset + sum + lenTag > breadwidth -  RIGHT_DISTANCE) {
									String item = seqShow.subSequence(0, i).toString() + "..."; 
									if ((int) paint.measureText(item) + xoffset <= breadwidth - RIGHT_DISTANCE) {
										if (clearclickitems) {
											clickItem citem = new clickItem();
											citem.rt = new Rect(xoffset, 0, (int) paint.measureText(item) + xoffset, breadheight);
											citem.name = one.name;
											citem.record = one;
											clickItems.add(citem);
										}
										if (recordDown != null && recordDown == one) {
											canvas.drawText(item, xoffset, (float)(breadheight - textheight), paintdown);
										} else {
											canvas.drawText(item, xoffset, (float)(breadheight - textheight), paint);
										}
									}
									// Resetting breadoffset stops a later redraw, such as a press
									// highlight, from moving currentend again.
									breadoffset = 0;
									return;
								}
							}
						} else {
							if (clearclickitems) {
								clickItem citem = new clickItem();
								citem.rt = new Rect(xoffset, 0, (int)paint.measureText(one.name) + xoffset, breadheight);
								citem.name = one.name;
								citem.record = one;
								clickItems.add(citem);
							}
							if (recordDown != null && recordDown == one) {
								canvas.drawText(one.name, xoffset, (float)(breadheight - textheight), paintdown);
							} else {
								canvas.drawText(one.name, xoffset, (float)(breadheight - textheight), paint);
							}
							xoffset += (int) paint.measureText(one.name);
						}
					} else {
						// Room left before the right margin decides the arrow. Up to DISTANCE
						// shows nothing; less than DISTANCE plus the arrow width shows its left
						// columns; less than a full slot shows the whole arrow with no name after
						// it.
						if (breadwidth - RIGHT_DISTANCE - xoffset <= DISTANCE) {
							breadoffset = 0;
							return;
						} else if (breadwidth- RIGHT_DISTANCE - xoffset > DISTANCE && breadwidth - RIGHT_DISTANCE - xoffset < DISTANCE + widthArrow) {
							Bitmap b = Bitmap.createBitmap(bitmapArrow, 0, 0, breadwidth - RIGHT_DISTANCE - xoffset - DISTANCE, heightArrow);
							canvas.drawBitmap(b, xoffset + DISTANCE, (breadheight - heightArrow)/2, null);
							breadoffset = 0;
							return;
						} else if (breadwidth - RIGHT_DISTANCE - xoffset >= DISTANCE + widthArrow && breadwidth - RIGHT_DISTANCE - xoffset < DISTANCE + widthArrow + DISTANCE) {
							canvas.drawBitmap(bitmapArrow, xoffset + DISTANCE, (breadheight - heightArrow)/2, null);
							breadoffset = 0;
							return;
						}
						// A whole arrow slot fits, so the walk steps past its layout width.
						canvas.drawBitmap(bitmapArrow, xoffset + DISTANCE, (breadheight - heightArrow)/2, null);
						xoffset += one.end - one.start; 
					}
					if (count >= recordlist.size())
						break;
					one = recordlist.get(count++);
				}
			} else {
				// Between limits: take the first record whose span contains currentend; on a
				// shared boundary the left record wins. It is drawn ending at the right margin,
				// and the walk goes backward from it.
				int iCount = 0;
				Record one = null;
				for (Record item : recordlist) {
					if (currentend >= item.start && currentend <= item.end) {
						one = item;
						break;
					}
					iCount++;		
				}
				
				int referxoffset = breadwidth - RIGHT_DISTANCE;
				xoffset = referxoffset - (one.end - one.start);
				if (one.name != null) {
					// currentend falls inside the name, so only its head up to currentend shows,
					// with "..." added, right-aligned at the margin.
					if (currentend < one.end) {
						int lenTag = (int) paint.measureText("...");
						String str = one.name;
						CharSequence seqShow = str;
						float[] widths = new float[str.length()];
						int ret = paint.getTextWidths(str, widths);
						int sum = 0;
						for (int i = 0; i <= ret - 1; i++) {
							sum += (int) widths[i];
							if (one.start  + sum + lenTag > currentend) {
								String item = seqShow.subSequence(0, i).toString() + "..."; 
								xoffset = referxoffset - (int) paint.measureText(item);
								if (clearclickitems) {
									clickItem citem = new clickItem();
									citem.rt = new Rect(xoffset, 0, (int) paint.measureText(item) + xoffset, breadheight);
									citem.name = one.name;
									citem.record = one;
									clickItems.add(citem);
								}
								if (recordDown != null && recordDown == one) {
									canvas.drawText(item, xoffset, (float)(breadheight - textheight), paintdown);
								} else {
									canvas.drawText(item, xoffset, (float)(breadheight - textheight), paint);
								}
								break;
							}
						}
					} else {
						if (clearclickitems) {
							clickItem item = new clickItem();
							item.rt = new Rect(xoffset, 0, (int)paint.measureText(one.name) + xoffset, breadheight);
							item.name = one.name;
							item.record = one;
							clickItems.add(item);
						}
						if (recordDown != null && recordDown == one) {
							canvas.drawText(one.name, xoffset, (float)(breadheight - textheight), paintdown);
						} else {
							canvas.drawText(one.name, xoffset, (float)(breadheight - textheight), paint);
						}
					}
				} else {
					// Only currentend minus start of this arrow slot is on screen: nothing of the
					// arrow shows within its first DISTANCE, and its left columns show until end
					// minus DISTANCE.
					if (currentend > one.start + DISTANCE) {
						if (currentend > one.start + DISTANCE && currentend < one.end - DISTANCE) {
							Bitmap b = Bitmap.createBitmap(bitmapArrow, 0, 0, currentend - (one.start + DISTANCE),  heightArrow);
							canvas.drawBitmap(b, referxoffset - (currentend - (one.start + DISTANCE)),  (breadheight - heightArrow)/2, null);
						} else if (currentend >= one.end - DISTANCE){
							canvas.drawBitmap(bitmapArrow, referxoffset - (currentend - one.start - (DISTANCE + widthArrow)),  (breadheight - heightArrow)/2, null);
						}
					}
					// Left edge of the visible part of the slot, where the backward walk
					// continues.
					xoffset = referxoffset - (currentend - one.start);
				}
				referxoffset = xoffset;
				// iCount 0 means the root label is at the right margin and nothing lies to its
				// left.
				if (iCount > 0) {
					iCount--;
					one = recordlist.get(iCount);
					while (one != null) {
						xoffset = referxoffset - (one.end - one.start);
						// The same backward walk as in a rebuild, except that a record ending
						// exactly at the left margin is still drawn whole.
						if (xoffset < LEFT_DISTANCE) {
							if (one.name == null) {
								if (referxoffset - LEFT_DISTANCE > DISTANCE) {
									if (referxoffset - LEFT_DISTANCE > DISTANCE && referxoffset - LEFT_DISTANCE < DISTANCE + widthArrow) {
										Bitmap b = Bitmap.createBitmap(bitmapArrow, ARROW - (referxoffset - LEFT_DISTANCE - DISTANCE), 0, referxoffset - LEFT_DISTANCE - DISTANCE, heightArrow);
										canvas.drawBitmap(b, LEFT_DISTANCE, (breadheight - heightArrow)/2, null);
									}
									else if (referxoffset - LEFT_DISTANCE >= DISTANCE + widthArrow) { 
										canvas.drawBitmap(bitmapArrow, referxoffset - (DISTANCE + widthArrow), (breadheight - heightArrow)/2, null);
									}
								}
								breadoffset = 0;
								break;
							} else {
								int lenTag = (int) paint.measureText("...");
								String str = one.name;
								CharSequence seqShow = str;
								float[] widths = new float[str.length()];
								int ret = paint.getTextWidths(str, widths);
								int sum = 0;
								for (int i = ret -1; i >= 0; i--) {
									sum += (int) widths[i];
									if (referxoffset - (sum + lenTag) < LEFT_DISTANCE) {
										String item = "..." + seqShow.subSequence(i + 1, ret).toString();
										if (referxoffset - (int)paint.measureText(item) >= LEFT_DISTANCE) {
											if (clearclickitems) {
												clickItem citem = new clickItem();
												citem.rt = new Rect(referxoffset - (int)paint.measureText(item), 0, referxoffset, breadheight);
												citem.name = one.name;
												citem.record = one;
												clickItems.add(citem);
											}
											if (recordDown != null && recordDown == one) {
												canvas.drawText(item, referxoffset - (int)paint.measureText(item), (float)(breadheight - textheight), paintdown);
											} else {
												canvas.drawText(item, referxoffset - (int)paint.measureText(item), (float)(breadheight - textheight), paint);
											}
										}
										breadoffset = 0;
										return;
									}
								}
							}
						} else {
							if (one.name != null) {
								if (clearclickitems) {
									clickItem item = new clickItem();
									item.rt = new Rect(xoffset, 0, (int)paint.measureText(one.name) + xoffset, breadheight);
									item.name = one.name;
									item.record = one;
									clickItems.add(item);
								}
								if (recordDown != null && recordDown == one) {
									canvas.drawText(one.name, xoffset, (float)(breadheight - textheight), paintdown);	
								} else {
									canvas.drawText(one.name, xoffset, (float)(breadheight - textheight), paint);
								}
							} else {
								int xShow = xoffset + DISTANCE;
								canvas.drawBitmap(bitmapArrow, xShow, (breadheight - heightArrow)/2, null);
							}
						}
						// Stop after index 0, the root label.
						iCount--;
						if (iCount < 0) {
							breadoffset = 0;
							return;
						}
						one = recordlist.get(iCount);
						referxoffset = xoffset;
					}
				} else {
					breadoffset = 0;
				}
			}
		} 
	}

	/**
	 * Press and release are matched through oldrt. ACTION_DOWN on a crumb stores its Rect, marks
	 * its Record pressed and redraws without rebuilding clickItems, so ACTION_UP finds the same
	 * Rect again. A release on another crumb only clears oldrt.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		int count = 0;
		for (clickItem item : clickItems) {
			Rect rt = item.rt;
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (rt.contains(x, y)) {
					if (rt == oldrt) {
						// released on the item that was pressed
						if (item.name == context.getString(R.string.department)) {
							// namelist is changed while holding the lock on EmMainActivity.items.
							// On the root label the trail is emptied and there is no current node;
							// the return skips the gesture detector.
							synchronized (EmMainActivity.items) {
								namelist.clear();
								recordDown = null;
								EmMainActivity.setCurrentNode(null);
								return false;
							}
						}
						synchronized (EmMainActivity.items) {
							count = namelist.size() - 1;
							// Searches from the deepest node, so the last node with that name
							// wins, then removes every node after it. Example: trail A, B, C and a
							// tap on B removes C and makes B current.
							for (int i = count; i >= 0; i--) {
								Node info = namelist.get(i);
								if (info.getName() == item.name) {
									for (int j = count; j > i; j --) {
										namelist.remove(j);
									}
									recordDown = null;
									EmMainActivity.setCurrentNode(namelist.get(i));
									return false;
								}
							}
						}
					}
					oldrt = null;
					break;
				} 
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (rt.contains(x, y)) {
					oldrt = rt;
					recordDown = item.record;
					clearclickitems = false;
					bRefresh = false;
					invalidate();
					break;
				}
			}
		}
		
		// Any release clears the highlight, including a release outside every crumb.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (recordDown != null) {
				recordDown = null;
				clearclickitems = false;
				bRefresh = false;
				invalidate();
			}
		}
		// The detector turns moves into onScroll and onFling; the false these return leaves the
		// view's own touch handling running.
		return mGestureDetector.onTouchEvent(event);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * A horizontal fling longer than FLING_MIN_DISTANCE becomes a glide lasting as long as the
	 * gesture, moving by the gesture's average speed each 30 ms. Example: 300 px in 150 ms is 2
	 * px/ms, so offset is 60; run fires at 30 to 180 ms, six ticks, 360 px.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// right to left
			float a = 0.0f - velocityX;
			endtime = e2.getEventTime() - e1.getEventTime();
			handler.removeCallbacks(this);
			// Cancel any running glide before restarting its clock.
			currenttime = 0;
			acceleration = a / endtime;
			float distance = e1.getX() - e2.getX();
			float speed = distance / endtime;
			offset = (int) (30 * speed);
			handler.postDelayed(this, 30);
		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// left to right
			float a =  0.0f - velocityX;
			endtime = e2.getEventTime() - e1.getEventTime();
			handler.removeCallbacks(this);
			currenttime = 0;
			acceleration = a / endtime;
			// e1 minus e2 is negative here, so offset is negative and the bar glides back toward
			// the root.
			float distance = e1.getX() - e2.getX();
			float speed = distance / endtime;
			offset = (int) (30 * speed);
			handler.postDelayed(this, 30);
		}
		return false;
	}

	/**
	 * Empty; taps are handled in onTouch.
	 */
	public void onLongPress(MotionEvent e) {
		
	}

	/**
	 * The first scroll after a press only cancels the highlight. Later scrolls move the bar by the
	 * drag distance since the previous scroll event.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		handler.removeCallbacks(this);
		if (recordDown != null) {
			recordDown = null;
			clearclickitems = false;
			bRefresh = false;
			invalidate();
		} else {
			breadoffset = (int)distanceX;
			clearclickitems = true;
			bRefresh = false;
			invalidate();
		}
		return false;
	}

	public void onShowPress(MotionEvent e) {
		
	}

	/**
	 * Returns false so the detector does not consume a tap.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * One glide tick: apply offset as a scroll and redraw with fresh hit rects, reposting every 30
	 * ms until the elapsed time passes endtime.
	 */
	public void run() {
		currenttime += 30;
		breadoffset = offset;
		clearclickitems = true;
		bRefresh = false;
		invalidate();
		if (currenttime > endtime ) {
			handler.removeCallbacks(this);
		} else {
			handler.postDelayed(this, 30);
		}
	}

	/**
	 * Empty; clicks are resolved on release in onTouch.
	 */
	public void onClick(View v) {
		
	}
}
