/*
 * Draws a horizontally scrollable breadcrumb trail: a root label followed by an arrow and a name
 * for each Node in the static namelist, with arrows clipped and names cut with "..." at the window
 * edges. onDraw has two modes chosen by bRefresh. A rebuild lays out recordlist in virtual
 * coordinates from 0 and shows the trail either left-aligned or, when it overflows, right-aligned.
 * A scroll pass shifts currentend by breadoffset and draws the records around it. Each pass can
 * refill clickItems with screen rectangles, which onTouch hit-tests to highlight a pressed item
 * and, on a tap, trims namelist and hands the chosen node to the hosting EmConferenceChooseUI.
 * Drags arrive through the GestureDetector as onScroll, and flings start a 30 ms Handler loop in
 * run; the trail and layout state are static fields shared by every instance.
 */
package com.pelvevik.mobile.comference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
 * The view is its own listener for focus, touch, click and gesture callbacks, and its own Runnable
 * for the timed fling steps posted on handler.
 */
public class EmBreadView extends View implements View.OnFocusChangeListener,
        View.OnTouchListener, View.OnClickListener, GestureDetector.OnGestureListener, Runnable
{
    
    /**
     * instance 保存当前实例对象
     * bRefresh 是否需要重绘接口变量
     * recordlist 列表保存所有面包屑元素记录
     * clickItems 列表包含所有可点击元素记录
     * namelist 组织机构节点列表
     * bToleft 移动面包屑时，左移至最右端接口变量
     * bToRight 移动面包屑时，右移至最左端接口变量
     * clearclickitems 所有可点击元素记录刷新记录标志
     * breadoffset 移动面包屑时相对观察窗左移及右移距离
     * currentend 面包屑当前结尾
     * FLING_MIN_DISTANCE,FLING_MIN_VELOCITY 快速滑动最小滑动距离及最小滑动速度接口变量
     * DISTANCE 普通按钮与箭头图片之间的距离
     * ARROW 箭头图片宽度
     * ARROW_DISTANCE 箭头前后横向距离
     * LEFT_DISTANCE 观察窗前端横向距离
     * RIGHT_DISTANCE 观察窗后端横向距离
     * mGestureDetector 手势监听器
     * bitmapArrow 箭头图片
     * bitmapBg 面包屑背景图片
     * paint 按钮普通状态画笔
     * paintdown 按钮按下状态画笔
     */
    public static EmBreadView instance;
    /**
     * When true, the next onDraw rebuilds recordlist from namelist; every redraw requested in this
     * class sets it false first, so only an outside caller can force a rebuild.
     */
    public static boolean bRefresh = false;
    /**
     * Alternates text records (name set) and arrow records (name null), starting with the root
     * label at index 0. Each record's start equals the previous record's end, so the records tile
     * the range from 0 to the last record's end without gaps.
     */
    public static ArrayList<Record> recordlist = new ArrayList<Record>();
    /**
     * Nodes shown after the root label, in trail order; onTouch edits it while holding the lock on
     * EmMainActivity.items.
     */
    public static ArrayList<Node> namelist = new ArrayList<Node>();
    /**
     * Screen-space hit rectangles of the text items drawn in the last pass that rebuilt them;
     * onTouch scans it in list order.
     */
    public static ArrayList<clickItem> clickItems = new ArrayList<clickItem>();
    /**
     * Both flags are only written here: bToRight is set true when a rebuilt trail overflows, and
     * both are cleared when everything fits or when scrolling is clamped at an end.
     */
    public static boolean bToLeft = false;
    public static boolean bToRight = false;
    public static boolean clearclickitems = true;
    /**
     * One-shot horizontal shift in pixels, consumed by the scroll branch of onDraw and reset to 0
     * on most of its exit paths.
     */
    public static int breadoffset = 0;
    /**
     * Virtual x coordinate (in recordlist units) that is drawn at the right edge of the window,
     * nBreadWidth - RIGHT_DISTANCE.
     */
    public static int currentend = 0;

    /**
     * Static and overwritten by each constructor call, so the last view built sets the spacing for
     * all instances; the values shown are the 240 dpi defaults.
     */
    private static int FLING_MIN_DISTANCE = 50;
    private static int FLING_MIN_VELOCITY = 0;
    private static int DISTANCE = 17;
    private static int ARROW = 11;
    private static int LEFT_DISTANCE = 26;
    private static int RIGHT_DISTANCE = 26;
    /**
     * Width of one arrow record: a gap, the arrow, and a second gap. The constructor recomputes it
     * because this initializer only sees the unscaled defaults.
     */
    private static int ARROW_DISTANCE = DISTANCE + ARROW + DISTANCE;
 
    GestureDetector mGestureDetector;
    /**
     * The arrow image is drawn with its real bitmap width, while records are spaced with ARROW, so
     * positions from the two only agree when the image is ARROW pixels wide.
     */
    Bitmap bitmapArrow = BitmapFactory.decodeResource(getResources(),
            R.drawable.arrowbread);
    /**
     * Only the height of this bitmap is read; it sets the height of the background drawable.
     */
    Bitmap bitmapBg = BitmapFactory.decodeResource(getResources(),
            R.drawable.breadbg);
   
    /**
     * Rectangle object hit at ACTION_DOWN. A tap counts only if ACTION_UP lands in the same
     * rectangle object, which is why highlight redraws keep clickItems unchanged.
     */
    public Rect oldrt = null;
    private Paint paint = new Paint();
    private Paint paintdown = new Paint();
    private Context context;
    private Handler handler = new Handler();
    /**
     * Fling animation state: elapsed ms of the step loop, the fling gesture's duration in ms used
     * as the loop's end, and the pixel step applied on each 30 ms tick.
     */
    private long currenttime;
    private long endtime;
    private int offset;
    private float acceleration;
    /**
     * Record drawn with paintdown as the pressed item; cleared on release, on scroll and on focus
     * loss.
     */
    Record recordDown;
    Drawable drawable;
    
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // A fling counts only when the finger travelled more than FLING_MIN_DISTANCE horizontally.
        // Both directions run the same steps; the sign of distance gives the direction of the
        // step.
        if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
            // Fling left
            endtime = e2.getEventTime() - e1.getEventTime();
            // Removing any pending step first keeps a single step chain running even when flings
            // follow each other quickly.
            handler.removeCallbacks(this);
            currenttime = 0;
            acceleration = (0 - velocityX) / endtime;
            float distance = (e1.getX() - e2.getX());
            float speed = distance / endtime;
            // speed is pixels per ms of the gesture, so offset is the distance covered in one 30
            // ms tick. Example: 200 px in 100 ms gives speed 2 and offset 60; run then fires at
            // 30, 60, 90 and 120 ms, stopping after the tick at 120 because 120 > 100, for about
            // 240 px in total.
            offset = (int) (30 * speed);
            handler.postDelayed(this, 30);
        } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
            // Fling right
            endtime = e2.getEventTime() - e1.getEventTime();
            handler.removeCallbacks(this);
            currenttime = 0;
            acceleration = (0 - velocityX) / endtime;
            // For a rightward fling e2 is right of e1, so distance and offset are negative and
            // currentend moves back toward the start of the trail.
            float distance = (e1.getX() - e2.getX());
            float speed = distance / endtime;
            offset = (int) (30 * speed);
            handler.postDelayed(this, 30);
        }
        // Returning false leaves the release to the rest of the touch handling; the scrolling
        // itself is driven by the posted steps.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY)
    {
        // A drag stops any fling still running, so the two cannot fight over breadoffset.
        handler.removeCallbacks(this);
        // If an item is highlighted, the first scroll event only removes the highlight and does
        // not move the trail; the drag moves it from the next event on.
        if (recordDown != null){
            recordDown = null;
            clearclickitems = false;
            bRefresh = false;
            invalidate();
        }else{
            // distanceX is the step since the last scroll event, and onDraw adds it to currentend
            // once. Scrolling moves the items, so their hit rectangles are rebuilt.
            breadoffset = (int) distanceX;
            clearclickitems = true;
            bRefresh = false;
            invalidate();
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * 构造函数，入参包括显示上下文环境及面包屑属性
     */
    public EmBreadView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        // Reads spacing from custom attributes in this namespace, falling back to the defaults.
        // attrs is dereferenced directly, so a null AttributeSet would throw NullPointerException.
        FLING_MIN_DISTANCE = attrs.getAttributeIntValue(
                "http://com.pelvevik.mobile.widget", "fling", 50);
        DISTANCE = attrs.getAttributeIntValue(
                "http://com.pelvevik.mobile.widget", "distance", 17);
        ARROW = attrs.getAttributeIntValue(
                "http://com.pelvevik.mobile.widget", "arrow", 11);
        LEFT_DISTANCE = attrs.getAttributeIntValue(
                "http://com.pelvevik.mobile.widget", "interval", 26);
        int nDpi = EmSystemFunction.getdensityDpi();
        // 属性值按240dpi屏幕密度换算为当前屏幕密度
        FLING_MIN_DISTANCE = FLING_MIN_DISTANCE * nDpi / 240;
        DISTANCE = DISTANCE * nDpi / 240;
        ARROW = ARROW * nDpi / 240;
        LEFT_DISTANCE = LEFT_DISTANCE * nDpi / 240;
        // The right margin always mirrors the left one; there is no separate attribute for it.
        RIGHT_DISTANCE = LEFT_DISTANCE;
        float fTextSize = attrs.getAttributeFloatValue(
                "http://com.pelvevik.mobile.widget", "textsize", 23);
        fTextSize = fTextSize * nDpi / 240;
        // Recomputed here so the arrow record width uses the scaled DISTANCE and ARROW.
        ARROW_DISTANCE = DISTANCE + ARROW + DISTANCE;
        // The detector calls back into this view, and it only sees the events that onTouch
        // forwards to it at its end.
        mGestureDetector = new GestureDetector(this);

        setOnTouchListener(this);
        setOnClickListener(this);
        setLongClickable(true);

        paint.setTextSize(fTextSize);
        // Normal items use a light grey; the pressed item is drawn with paintdown in white, at the
        // same size and alignment so the text does not shift.
        paint.setColor(0xffe2e2e2);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);

        paintdown.setTextSize(fTextSize);
        paintdown.setColor(Color.WHITE);
        paintdown.setStyle(Paint.Style.FILL);
        paintdown.setTextAlign(Paint.Align.LEFT);
        paintdown.setAntiAlias(true);
        // Keeps the most recently built view in the static field, replacing any earlier one.
        instance = this;
        this.setOnFocusChangeListener(this);

        drawable = context.getResources().getDrawable(R.drawable.breadbg);
    }

    /**
     * 解决面包屑按钮点击有可点击背颜色时，失去焦点不能恢复的问题
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Clears a pressed highlight when focus leaves; clearclickitems stays false so the redraw
        // keeps the existing hit rectangles.
        if (!hasFocus && recordDown != null){
            recordDown = null;
            clearclickitems = false;
            bRefresh = false;
            invalidate();
        }
    }

    /**
     * onDraw 绘画面包屑的背景,按钮，箭头图片，功能为：（1）绘画面包屑背景,新面包屑，滑动及准备滑动时.（2）绘画所有面包屑按钮，包括可点击状态，不可点击状态
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // clickItems is rebuilt only while clearclickitems is true. Highlight redraws set it to
        // false so the pressed rectangle stays the same object for the reference test in onTouch.
        // Scrolling, fling steps and a rebuilt trail set it back to true.
        super.onDraw(canvas);
        // A rebuild always recomputes the hit rectangles, whatever the previous pass left in
        // clearclickitems.
        if (bRefresh) {
            clearclickitems = true;
        }
        if (clearclickitems){
            clickItems.clear();
        }
        int nBreadHeight = this.getHeight();
        int nBreadWidth = this.getWidth();
        // Width of the window between the two margins; the scroll branch clamps currentend to at
        // least this value.
        int nvalidwidth = this.getWidth() - LEFT_DISTANCE - RIGHT_DISTANCE;
        int nWidthArrow = bitmapArrow.getWidth();
        int nHeightArrow = bitmapArrow.getHeight();
        Paint.FontMetrics fmPaint = paint.getFontMetrics();
        // Line height from the font metrics (ascent is negative). Text baselines are placed at
        // view height minus this value.
        double nTextHeight = Math.ceil(fmPaint.descent - fmPaint.ascent);

        int nScreen = EmSystemFunction.getWidthPixs();
        int nViewHeight = bitmapBg.getHeight();
        // The background spans the full screen width and the background bitmap's height, not the
        // view's own size.
        drawable.setBounds(0, 0,nScreen,nViewHeight);
        drawable.draw(canvas);
   
        // Rebuild pass. Example: root width 80, arrow records 45 wide, names 40 and 50 wide give
        // records [0,80], [80,125], [125,165], [165,210], [210,260], and currentend becomes 260.
        if (bRefresh) {
            recordlist.clear();
            int nBeginX = 0;
            Record rd = new Record();
            rd.start = nBeginX;
            rd.end = nBeginX + (int) paint.measureText(context.getString(R.string.department));
            rd.name = context.getString(R.string.department);
            recordlist.add(rd);

            nBeginX += (int) paint.measureText(context.getString(R.string.department));
            for (Iterator<Node> iterator = namelist.iterator(); iterator
                    .hasNext();) {
                Node info = iterator.next();
                Record rdarrow = new Record();
                rdarrow.start = nBeginX;
                // Arrow records carry no name; the null name is how every later loop tells arrows
                // from text.
                rdarrow.end = nBeginX + ARROW_DISTANCE;
                recordlist.add(rdarrow);
                nBeginX += ARROW_DISTANCE;
                Record rdinfo = new Record();
                rdinfo.start = nBeginX;
                rdinfo.end = nBeginX + (int) paint.measureText(info.getName());
                rdinfo.name = info.getName();
                recordlist.add(rdinfo);
                nBeginX += (int) paint.measureText(info.getName());
            }

            int nsize = recordlist.size();
            // The list is never empty here because the root record is always added first, so the
            // last index is at least 0.
            Record rdlast = recordlist.get(nsize - 1);
            currentend = rdlast.end;
            bToRight = false;

            // Fit test. With the example trail and a 400 px view with 26 px margins: 260 + 26 <=
            // 374, so the whole trail is drawn from the left margin.
            if (rdlast.end + LEFT_DISTANCE <= nBreadWidth - RIGHT_DISTANCE) {
                // 全部显示
                int nxoffset = LEFT_DISTANCE;
                int nBtnIndex = 0;
                // Hit rectangles are created only on passes that rebuild clickItems, so a
                // highlight-only redraw keeps the rectangle objects that oldrt points at.
                if (clearclickitems) {
                    clickItem ci = new clickItem();
                    ci.rt = new Rect(nxoffset, 0, nxoffset
                            + (int) paint.measureText(context.getString(R.string.department)),
                            nBreadHeight);
                    ci.name = context.getString(R.string.department);
                    ci.record = recordlist.get(nBtnIndex);
                    clickItems.add(ci);
                }

               // Pressed state is a reference test against the record in recordlist, so it only
               // matches records from the current rebuild.
               if (recordDown != null && recordDown == recordlist.get(nBtnIndex)){
                   canvas.drawText(
                     context.getString(R.string.department), nxoffset, (float)
                           (nBreadHeight - nTextHeight),paintdown);
                   
               }else {
                   canvas.drawText(
                           context.getString(R.string.department), nxoffset, (float)
                                 (nBreadHeight - nTextHeight),paint);
               }
                    
                // Steps by two because records alternate text and arrow; nBtnIndex always points
                // at the next text record.
                nBtnIndex += 2;
                nxoffset += (int) paint.measureText(context.getString(R.string.department));
                nxoffset += DISTANCE;
                for (Iterator<Node> iterator = namelist.iterator(); iterator
                        .hasNext();) {
                    Node info = iterator.next();
                    String name = info.getName();
                    
                    // On screen each arrow takes DISTANCE before and after the bitmap's own width;
                    // the loop advances by those amounts rather than by the record's stored width.
                    canvas.drawBitmap(bitmapArrow, nxoffset,
                            (nBreadHeight - nHeightArrow) / 2, null);

                    nxoffset += DISTANCE + nWidthArrow;

                    if (clearclickitems) {
                        clickItem civ = new clickItem();
                        civ.rt = new Rect(nxoffset, 0, nxoffset
                                + (int) paint.measureText(name), nBreadHeight);
                        civ.name = name;
                        civ.record = recordlist.get(nBtnIndex);
                        clickItems.add(civ);
                    }
                    if (recordDown != null && recordDown == recordlist.get(nBtnIndex)){
                        canvas.drawText(name, nxoffset, (float)
                            (nBreadHeight - nTextHeight),paintdown);
                    }else{
                    canvas.drawText(name, nxoffset, (float)
                            (nBreadHeight - nTextHeight),paint);
                    }

                    nBtnIndex += 2;
                    nxoffset += (int) paint.measureText(name);
                    nxoffset += DISTANCE;
                }
                bToLeft = false;
                bToRight = false;
            } else {
                // Overflowing trail: the tip setting is cleared once, the first time a trail is
                // too long to fit.
                if (IndividualSetting.getInstance().getBreadTip()){
                    IndividualSetting.getInstance().setBreadTip(false);
                }
                // Overflow layout: draw from the last record leftward, each record placed so its
                // right edge touches the left edge of the one drawn before it, until a record
                // crosses the left margin.
                int nindex = nsize - 1;
                Record rdstart = recordlist.get(nindex);
                bToLeft = false;
                bToRight = true;
                currentend = rdstart.end;
                int nendxoffset = nBreadWidth - RIGHT_DISTANCE;
                // 从最后一个元素开始向左绘画，直到超出观察窗左端
                while (rdstart != null) {
                    int nxoffset = nendxoffset
                            - (rdstart.end - rdstart.start);
                    // The record would start at or past the left margin. The overflow test
                    // guarantees this happens by the root record at index 0 at the latest, so the
                    // walk always reaches this branch.
                    if (nxoffset <= LEFT_DISTANCE) {
                        if (rdstart.name == null) {
                            // For a clipped arrow, room is nendxoffset - LEFT_DISTANCE. Nothing is
                            // drawn when room <= DISTANCE; between DISTANCE and DISTANCE + arrow
                            // width only the right part of the arrow is drawn; beyond that the
                            // whole arrow fits.
                            if ((nendxoffset - LEFT_DISTANCE) > DISTANCE) {
                                if ((nendxoffset - LEFT_DISTANCE) > DISTANCE
                                        && (nendxoffset - LEFT_DISTANCE) < DISTANCE
                                                + nWidthArrow) {
                                    // Takes the rightmost (room - DISTANCE) columns of the arrow
                                    // image by starting at x = ARROW minus that width, and pins
                                    // the slice to the left margin.
                                    Bitmap part = Bitmap
                                            .createBitmap(
                                                    bitmapArrow,
                                                    ARROW
                                                            - ((nendxoffset - LEFT_DISTANCE)
                                                            - DISTANCE),
                                                    0,
                                                    ((nendxoffset - LEFT_DISTANCE))
                                                            - DISTANCE, nHeightArrow);
                                    canvas.drawBitmap(part, LEFT_DISTANCE,
                                            (nBreadHeight - nHeightArrow) / 2, null);
                                } else if ((nendxoffset - LEFT_DISTANCE) >= DISTANCE
                                        + nWidthArrow) {
                                    canvas.drawBitmap(bitmapArrow, nendxoffset
                                            - DISTANCE - nWidthArrow,
                                            (nBreadHeight - nHeightArrow) / 2, null);
                                }
                            }
                            // Nothing further left can be visible, so the pass ends here.
                            return;
                        }
                        // Keeps as many trailing characters as fit together with a leading "...".
                        // Example: room 100, "..." 15 px, 20 px characters on an 8-character name:
                        // after 5 characters 100 + 15 > 100, so nj = 3 and val is "..." plus the
                        // last 4 characters, 95 px, which fits.
                        int nlentag = (int) paint.measureText("...");
                        String val = null;
                        CharSequence namechar = rdstart.name;
                        // getTextWidths writes one width per character into this array.
                        float[] widths = new float[rdstart.name.length()];
                        int nNum = paint.getTextWidths(rdstart.name,
                                widths);
                        int nrigint = 0;
                        for (int nj = nNum - 1; nj >= 0; nj--) {
                            nrigint += (int) widths[nj];
                            // The first character whose addition overflows is dropped; val keeps
                            // only the characters after index nj.
                            if (nendxoffset - (nrigint + nlentag) < LEFT_DISTANCE) {
                                val = "..."
                                        + namechar.subSequence(nj + 1, nNum)
                                                .toString();
                                // Widths were summed as truncated ints, so the prefixed string is
                                // measured again and drawn only if it really fits.
                                if (nendxoffset
                                        - ((int) paint.measureText(val)) >= LEFT_DISTANCE)
                                {
                                    if (clearclickitems) {
                                        clickItem civ = new clickItem();
                                        civ.rt = new Rect(nendxoffset
                                                - (int) paint.measureText(val),
                                                0, nendxoffset, nBreadHeight);
                                        civ.name = rdstart.name;
                                        civ.record = rdstart;
                                        clickItems.add(civ);
                                    }
                                    canvas.drawText(
                                            val,
                                            nendxoffset
                                                    - (int) paint
                                                            .measureText(val),
                                            (float) (nBreadHeight - nTextHeight),paint);
                                }
                                return;
                            }
                        }
                    } else if (rdstart.name != null) {
                        // Record fits entirely inside the window: it gets a hit rectangle and is
                        // drawn in the normal paint; this overflow pass never draws a pressed
                        // highlight.
                        if (clearclickitems) {
                            clickItem civ = new clickItem();
                            civ.rt = new Rect(nxoffset, 0, nxoffset
                                    + (int) paint.measureText(rdstart.name),
                                    nBreadHeight);
                            civ.name = rdstart.name;
                            civ.record = rdstart;
                            clickItems.add(civ);
                        }
                        canvas.drawText(rdstart.name, nxoffset,
                                (float) (nBreadHeight - nTextHeight),paint);
                    } else {
                        // The arrow sits DISTANCE to the right of its record's start, matching the
                        // spacing used when records were built.
                        canvas.drawBitmap(bitmapArrow, nxoffset + DISTANCE,
                                (nBreadHeight - nHeightArrow) / 2, null);
                    }
                    // Moves to the record on the left, whose right edge becomes this record's left
                    // edge.
                    nindex--;
                    rdstart = recordlist.get(nindex);
                    nendxoffset = nxoffset;
                }
            }
        } else {
            // Scroll pass: applies the pending shift, then clamps so the last record's end is
            // never passed and the window never shows space before the root.
            currentend = currentend + breadoffset;
            Record rd = recordlist.get(recordlist.size() - 1);
            // Scrolled past the last record: pin currentend to the trail's end.
            if (rd.end < currentend) {
                currentend = rd.end;
                bToRight = false;
            }
            Record rdfirst = recordlist.get(0);
            // Trail would start right of the left margin: pin currentend to the window width so
            // the root sits at LEFT_DISTANCE.
            if (currentend <= nvalidwidth) {
                currentend = nvalidwidth;
                bToLeft = false;
            }
            // True exactly when the left clamp applied, including a trail shorter than the window;
            // the trail is then drawn left to right from the root.
            if (currentend <= nvalidwidth) {
                // 全部显示
         
                int nxoffset = LEFT_DISTANCE;
                int nBtnIndex = 0;
                Record element = recordlist.get(nBtnIndex);
                nBtnIndex++;
                while (element != null) {
                    // Arrow handling by room = space left before the right margin: stop if room <=
                    // DISTANCE, draw the left slice if the arrow is cut, draw it whole and stop if
                    // no text could follow, otherwise draw it and go on.
                    if (element.name == null) {
                        if ((nBreadWidth - RIGHT_DISTANCE - nxoffset) <= DISTANCE) {
                            breadoffset = 0;
                            return;
                        } else if ((nBreadWidth - RIGHT_DISTANCE - nxoffset) > DISTANCE
                                   && (nBreadWidth - RIGHT_DISTANCE - nxoffset) < DISTANCE
                                              + nWidthArrow) {
                            // Takes the leftmost (room - DISTANCE) columns of the arrow image, the
                            // part that fits before the right margin.
                            Bitmap part = Bitmap
                                    .createBitmap(
                                            bitmapArrow,
                                            0,
                                            0,
                                            (nBreadWidth
                                                    - RIGHT_DISTANCE
                                                    - nxoffset -DISTANCE),
                                            nHeightArrow);
                            canvas.drawBitmap(part, nxoffset
                                    + DISTANCE, (nBreadHeight - nHeightArrow) / 2, null);
                            breadoffset = 0;
                            return;
                        } else if (nBreadWidth - RIGHT_DISTANCE
                                - nxoffset >= DISTANCE + nWidthArrow
                                && (nBreadWidth - RIGHT_DISTANCE - nxoffset) < DISTANCE
                                        + nWidthArrow + DISTANCE) {
                            canvas.drawBitmap(bitmapArrow, nxoffset
                                    + DISTANCE,
                                    (nBreadHeight - nHeightArrow) / 2, null);
                            breadoffset = 0;
                            return;
                        } else {
                            canvas.drawBitmap(bitmapArrow, nxoffset
                                    + DISTANCE,
                                    (nBreadHeight - nHeightArrow) / 2, null);
                            // Advances by the record's stored width, ARROW_DISTANCE, not by the
                            // bitmap width.
                            nxoffset += element.end - element.start;
                        }
                    } else {
                        int nTextWidth = (int) paint.measureText(element.name);
                        // The name would cross the right margin, so it is cut and drawn with a
                        // trailing "..." as the last visible item.
                        if (nxoffset + nTextWidth > nBreadWidth
                                - RIGHT_DISTANCE)
                        {
                            int nlentag = (int) paint.measureText("...");
                            String val = null;
                            CharSequence namechar = element.name;
                            float[] widths = new float[element.name.length()];
                            int nNum = paint.getTextWidths(element.name,
                                    widths);
                            int nrigint = 0;
                            // Keeps leading characters while they fit with "...". Example: room
                            // 100, 20 px characters, "..." 15 px: at nj = 4 the sum is 100 and 100
                            // + 15 > 100, so val is the first 4 characters plus "...", 95 px.
                            for (int nj = 0; nj <= nNum - 1; nj++) {
                                nrigint += (int) widths[nj];
                                if (nxoffset + nrigint + nlentag > nBreadWidth
                                        - RIGHT_DISTANCE)
                                {
                                    val = namechar.subSequence(0, nj)
                                            .toString();

                                    val = val + "...";
                                    // Re-measured because the summed widths were truncated ints;
                                    // if even this does not fit, nothing is drawn for the item.
                                    if (nxoffset
                                            + ((int) paint.measureText(val)) <= nBreadWidth
                                            - RIGHT_DISTANCE)
                                    {
                                        if (clearclickitems) {
                                            clickItem civ = new clickItem();
                                            civ.rt = new Rect(
                                                    nxoffset,
                                                    0,
                                                    nxoffset
                                                            + (int) paint
                                                                    .measureText(val),
                                                    nBreadHeight);
                                            civ.name = element.name;
                                            civ.record = element;
                                            clickItems.add(civ);
                                        }
                                        if (recordDown != null && recordDown == element){
                                            canvas.drawText(
                                                    val,
                                                    nxoffset,
                                                    (float) (nBreadHeight - nTextHeight),paintdown);
                                        }else{
                                        canvas.drawText(
                                                val,
                                                nxoffset,
                                                (float) (nBreadHeight - nTextHeight),paint);
                                        }
                                    }
                                    // Nothing to the right can be visible, so the shift is
                                    // consumed and the pass ends.
                                    breadoffset = 0;
                                    return;
                                }
                            }
                        } else {
                            // Whole name fits: record its rectangle, draw it and advance by its
                            // measured width, the same width stored in its record.
                            if (clearclickitems) {
                                clickItem cinfo = new clickItem();
                                cinfo.rt = new Rect(nxoffset, 0, nxoffset
                                        + (int) paint
                                                .measureText(element.name),
                                        nBreadHeight);
                                cinfo.name = element.name;
                                cinfo.record = element;
                                clickItems.add(cinfo);
                            }
                            if (recordDown != null && recordDown == element){
                                canvas.drawText(element.name, nxoffset, (float)
                                               (nBreadHeight - nTextHeight), paintdown);
                            }else{
                            canvas.drawText(element.name, nxoffset, (float)
                                          (nBreadHeight - nTextHeight), paint);
                            }
                            nxoffset += (int) paint
                                    .measureText(element.name);
                            
                        }
                    }
                    // Reached after the last record has been drawn in full.
                    if (nBtnIndex >= recordlist.size()) {
                        return;
                    }
                    element = recordlist.get(nBtnIndex);
                    nBtnIndex++;
                }
            } else {
                // Finds the first record whose range contains currentend. Records tile the trail
                // without gaps and currentend is clamped to the trail's end, so a match is
                // expected; nindex is its position in recordlist.
                Record rdrefer = null;
                int nindex = 0;
                for (Iterator<Record> iterator = recordlist.iterator(); iterator
                        .hasNext();) {
                    Record element = (Record) iterator.next();

                    if (currentend >= element.start && currentend <= element.end){
                        rdrefer = element;
                        break;
                    }
                    nindex++;
                }
               
                // The record under currentend is drawn ending at the right margin, and the walk
                // then continues leftward from its left edge.
                int nendxoffset = nBreadWidth - RIGHT_DISTANCE;
                int nxoffset = nendxoffset
                        - (rdrefer.end - rdrefer.start);
                if (rdrefer.name != null) {
                    // Only the part of the name before currentend is visible, so a prefix plus
                    // "..." is fitted into currentend - start and right-aligned at the margin.
                    if (currentend < rdrefer.end) {
                        int nlentag = (int) paint.measureText("...");
                            String val = null;
                            CharSequence namechar = rdrefer.name;
                            float[] widths = new float[rdrefer.name.length()];
                            int nNum = paint.getTextWidths(rdrefer.name,
                                    widths);
                            int nrigint = 0;
                            for (int nj = 0; nj <= nNum - 1; nj++) {
                                nrigint += (int) widths[nj];
                                // Same prefix rule as the left-aligned case, but the limit is
                                // currentend in virtual coordinates instead of the right margin on
                                // screen.
                                if (rdrefer.start + nrigint + nlentag > currentend)
                                {
                                    val = namechar.subSequence(0, nj)
                                            .toString();
                                    val = val + "...";
                                    // The cut label is right-aligned, so its left edge is where
                                    // the leftward walk continues.
                                    nxoffset = nendxoffset
                                           - (int) paint.measureText(val);
                                    if (clearclickitems) {
                                       clickItem civ = new clickItem();
                                       civ.rt = new Rect(nxoffset, 0, nxoffset + (int) paint
                                               .measureText(val), nBreadHeight);
                                       civ.name = rdrefer.name;
                                       civ.record = rdrefer;
                                       clickItems.add(civ);
                                    }
                                    if (recordDown != null && recordDown == rdrefer){
                                        canvas.drawText(val, nxoffset, (float)
                                           (nBreadHeight - nTextHeight), paintdown);
                                    }else{
                                    canvas.drawText(val, nxoffset, (float)
                                              (nBreadHeight - nTextHeight), paint);
                                    }
                                    break;
                                }
                               
                            }
                    } else {
                        // currentend equals the record's end, so the full name is drawn
                        // right-aligned at the margin.
                        nxoffset = nendxoffset
                                - (rdrefer.end - rdrefer.start);
                        if (clearclickitems) {
                            clickItem civ = new clickItem();
                            civ.rt = new Rect(nxoffset, 0, nxoffset + (int) paint
                                    .measureText(rdrefer.name), nBreadHeight);
                            civ.name = rdrefer.name;
                            civ.record = rdrefer;
                            clickItems.add(civ);
                        }
                        if (recordDown != null && recordDown == rdrefer){
                            canvas.drawText(rdrefer.name, nxoffset, (float)
                                (nBreadHeight - nTextHeight), paintdown);
                        }else{
                        canvas.drawText(rdrefer.name, nxoffset, (float) 
                                (nBreadHeight - nTextHeight), paint);
                        }
                    }
                } else {
                    // In an arrow record the image starts DISTANCE after start; if currentend has
                    // not passed that point, only blank space of the record is visible.
                    if (currentend > rdrefer.start + DISTANCE) {
                       if (currentend > rdrefer.start
                               + DISTANCE
                               && currentend < rdrefer.end
                                       - DISTANCE) {
                           // The visible part of the arrow image is currentend - (start +
                           // DISTANCE) columns wide, taken from its left side and placed against
                           // the right margin.
                           Bitmap part = Bitmap.createBitmap(bitmapArrow,
                                   0, 0, (currentend-(rdrefer.start
                                           + DISTANCE)), nHeightArrow);
                           nxoffset = nendxoffset
                                   - (currentend-(rdrefer.start + DISTANCE));
                           canvas.drawBitmap(part, nxoffset,
                                   (nBreadHeight - nHeightArrow) / 2, null);
                       } else if (currentend >= rdrefer.end - DISTANCE){
                           nxoffset = nendxoffset
                                   - (currentend - rdrefer.start  - (DISTANCE + nWidthArrow));
                           canvas.drawBitmap(bitmapArrow, nxoffset,
                                   (nBreadHeight - nHeightArrow) / 2, null);
                       }
                    }
                    // Screen x of the record's start, from which the leftward walk continues
                    // whichever arrow case applied.
                    nxoffset = nendxoffset - (currentend - rdrefer.start);
                }
                // Walk left from the record before rdrefer, the same way as the overflow rebuild
                // but with pressed highlighting and loop exits instead of returns.
                if (nindex > 0) {
                    nindex--;
                    Record rdleft = recordlist.get(nindex);
                    nendxoffset = nxoffset;
                    leftLoop:
                    while (rdleft != null) {
                        nxoffset = nendxoffset
                                - (rdleft.end - rdleft.start);
                        // Record starts inside the window, so it is drawn whole.
                        if (nxoffset >= LEFT_DISTANCE) {
                            if (rdleft.name != null) {
                                if (clearclickitems) {
                                    clickItem civ = new clickItem();
                                    civ.rt = new Rect(nxoffset, 0, nxoffset
                                            + (int) paint.measureText(rdleft.name),
                                            nBreadHeight);
                                    civ.name = rdleft.name;
                                    civ.record = rdleft;
                                    clickItems.add(civ);
                                }
                                if (recordDown != null && recordDown == rdleft){
                                    canvas.drawText(rdleft.name, nxoffset, (float)
                                            (nBreadHeight - nTextHeight), paintdown);
                                }else{
                                canvas.drawText(rdleft.name, nxoffset, (float)
                                            (nBreadHeight - nTextHeight), paint);
                                }											
                            } else {
                                canvas.drawBitmap(bitmapArrow, nxoffset + DISTANCE,
                                        (nBreadHeight - nHeightArrow) / 2, null);
                            }
                        } else {
                            // Record crosses the left margin: arrows get the same clipping as in
                            // the rebuild pass, and a name keeps only its trailing characters
                            // after a leading "...".
                            if (rdleft.name == null) {
                                if ((nendxoffset - LEFT_DISTANCE) > DISTANCE) {
                                    if ((nendxoffset - LEFT_DISTANCE) > DISTANCE
                                            && (nendxoffset - LEFT_DISTANCE) < DISTANCE
                                                    + nWidthArrow){
                                        Bitmap part = Bitmap
                                                .createBitmap(
                                                        bitmapArrow,
                                                        ARROW
                                                                - ((nendxoffset - LEFT_DISTANCE)
                                                                - DISTANCE),
                                                        0,
                                                        ((nendxoffset - LEFT_DISTANCE))
                                                                - DISTANCE,
                                                        nHeightArrow);
                                            canvas.drawBitmap(part,
                                            LEFT_DISTANCE,
                                            (nBreadHeight - nHeightArrow) / 2, null);
                                    }else if ((nendxoffset - LEFT_DISTANCE) >= DISTANCE
                                                    + nWidthArrow) {
                                        canvas.drawBitmap(bitmapArrow, nendxoffset
                                                    - DISTANCE - nWidthArrow,
                                                (nBreadHeight - nHeightArrow) / 2, null);
                                    }
                                }
                                break;
                            }
                            int nlentag = (int) paint.measureText("...");
                            String val = null;
                            CharSequence namechar = rdleft.name;
                            float[] widths = new float[rdleft.name.length()];
                            int nNum = paint.getTextWidths(rdleft.name,
                                    widths);
                            int nrigint = 0;
                            for (int nj = nNum - 1; nj >= 0; nj--) {
                                nrigint += (int) widths[nj];
                                if (nendxoffset - (nrigint + nlentag) < LEFT_DISTANCE)
                                {
                                    val = "..."
                                            + namechar.subSequence(nj + 1,
                                                    nNum).toString();
                                    if (nendxoffset
                                            - ((int) paint.measureText(val)) >= LEFT_DISTANCE)
                                    {
                                        if (clearclickitems) {
                                            clickItem civ = new clickItem();
                                            civ.rt = new Rect(
                                                    nendxoffset
                                                            - (int) paint
                                                                    .measureText(val),
                                                    0, nendxoffset,
                                                    nBreadHeight);
                                            civ.name = rdleft.name;
                                            civ.record = rdleft;
                                            clickItems.add(civ);
                                        }
                                        if (recordDown != null && recordDown == rdleft){
                                           canvas.drawText(
                                                    val,
                                                    nendxoffset
                                                            - (int) paint
                                                                    .measureText(val),
                                                    (float) (nBreadHeight - nTextHeight),
                                                    paintdown);
                                        }else{
                                        canvas.drawText(
                                                val,
                                                nendxoffset
                                                        - (int) paint
                                                                .measureText(val),
                                                (float) (nBreadHeight - nTextHeight),
                                                paint);
                                        }
                                    }
                                    // Leaves the outer walk; breaking only the inner for loop
                                    // would keep walking left.
                                    break leftLoop;
                                }
                            }
                        }
                        nindex--;
                        // Past the root record: everything left of the reference record has been
                        // drawn.
                        if (nindex < 0){
                            break;
                        }
                        rdleft = recordlist.get(nindex);
                        nendxoffset = nxoffset;
                    }
                }
            }
            // Clears the shift so a redraw that was not started by a scroll or fling step does not
            // move the trail again.
            breadoffset = 0;
        }
    }

    /**
     * onTouch 面包屑的按钮点击，如果钮钮可点击时显示可点击颜色
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Hit-tests against the rectangles from the last rebuild. The view is the touch listener
        // of itself, so every event passes here before the gesture detector sees it.
        int x = (int) event.getX();
        int y = (int) event.getY();
        for (Iterator<clickItem> iterator = clickItems.iterator(); iterator
                .hasNext();) {
            clickItem element = (clickItem) iterator.next();
            Rect rt = element.rt;
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (rt.contains(x, y)) {
                    // Only a release inside the same rectangle object that was pressed counts as a
                    // tap, so sliding from one item onto another does nothing.
                    if (rt == oldrt) {
                        // The root test and the node search below compare names with ==, so they
                        // match only when the clickItem holds the same String reference as the one
                        // they compare against.
                        if (element.name == (context.getString(R.string.department)
                                .toString())) {
                            synchronized (EmMainActivity.items) {
                                // Root tapped: empty the trail and pass a null current node to the
                                // host, which must be an EmConferenceChooseUI or the cast throws
                                // ClassCastException.
                                namelist.clear();
                                recordDown = null;
                                ((EmConferenceChooseUI) this.getContext())
                                        .setCurrentNode(null);
                                return false;
                            }
                        } else {
                            synchronized (EmMainActivity.items) {
                                // Searches from the newest node back, so with repeated names the
                                // last matching node is the one chosen.
                                int nsize = namelist.size() - 1;
                                for (int nIndex = nsize; nIndex >= 0; nIndex--) {
                                    Node info = namelist.get(nIndex);
                                    if (info.getName() == element.name) {
                                        // Removes every node after the tapped one, from the end
                                        // down, so indices below nj stay valid during the removal.
                                        for (int nj = nsize; nj > nIndex; nj--) {
                                            namelist.remove(nj);
                                        }
                                        // Returns early, so the detector does not get this
                                        // release; the host is told of the node that now ends the
                                        // trail.
                                        recordDown = null;
                                        ((EmConferenceChooseUI) this
                                                .getContext())
                                                .setCurrentNode(namelist
                                                        .get(nIndex));
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    // A release over an item that was not a valid tap forgets the pressed
                    // rectangle.
                    oldrt = null;
                    break;
                }
            }else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Press: remember the rectangle object and its record, then redraw only to show
                // the highlight, keeping the existing hit rectangles.
                if (rt.contains(x, y)) {
                    oldrt = rt;
                    recordDown = element.record;
                    clearclickitems = false;
                    bRefresh = false;
                    invalidate();
                    break;
                }
            }
        }
        // Any other release clears the highlight; clearclickitems stays false so the redraw reuses
        // the rectangles.
        if (event.getAction() == MotionEvent.ACTION_UP && recordDown != null){
            recordDown = null;
            clearclickitems = false;
            bRefresh = false;
            invalidate();
        }
        // The detector receives every event that did not end in a tap, which is where drags and
        // flings are recognized.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * 面包屑快速滑动时线程执行方法
     */
    @Override
    public void run() {
        // Each tick adds the same offset, since no deceleration is applied; bRefresh false makes
        // onDraw take the scroll branch, which consumes breadoffset.
        currenttime += 30;
        breadoffset = offset;
        clearclickitems = true;
        bRefresh = false;
        invalidate();
        // The loop stops on the first tick past the gesture's own duration, so a fling lasts about
        // as long as the finger movement did.
        if (currenttime > endtime) {
            handler.removeCallbacks(this);
        } else {
            handler.postDelayed(this, 30);
        }
    }

    /**
     * 面包屑元素记录类，保存面包屑按钮或箭头图标的位置及按钮名称
     */
    class Record implements Comparable<Record> {
        /**
         * start and end are virtual x coordinates measured from the root's left edge; name is null
         * for arrow records.
         */
        public int start;
        public int end;
        public String name;

        Record() {
        };

        /**
         * Returns 0 only when start, end and name all match, and 1 otherwise, so it answers
         * equality and gives no ordering.
         */
        public int compareTo(Record another) {
            if (another.start == this.start && another.end == this.end
                    && another.name.equals(this.name)) {
                return 0;
            }
            return 1;
        }
    }

    /**
     * 保存面包屑可点击按钮的触摸范围位置，可点击按钮名称，可点击按钮对应的面包屑元素记录
     */
    class clickItem {
        /**
         * rt is in view coordinates of the pass that built it; name is the full name even when a
         * shortened label was drawn, and record links back to recordlist for highlighting.
         */
        Rect rt;
        String name;
        Record record;
    }
}
