/*
 * Moves and zooms an image view with the finger. onTouchEvent tracks a mode that starts as drag on
 * the first finger and becomes zoom once a second finger lands far enough from the first. In drag
 * mode the view is laid out again on each move so it follows the raw screen coordinate. In zoom
 * mode, setScale grows or shrinks the frame in fixed steps as the finger gap changes. On release,
 * a view that fits the screen and has moved off an edge is snapped back inside, and a short
 * translate animation slides it from where it was.
 */
package com.pelvevik.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class TouchView extends ImageView
{
    /**
     * Mode and direction constants; mode only takes NONE, DRAG or ZOOM, while BIGGER and SMALLER
     * are flags passed to setScale.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int BIGGER = 3;
    static final int SMALLER = 4;
    /**
     * start_x and start_y are the finger's offset inside the view at touch-down; stop_x and stop_y
     * hold the last raw screen position.
     */
    private int start_x;
    private int start_y;
    private int stop_x;
    private int stop_y;
    private int mode = NONE;
    /**
     * Finger gap at the last zoom step, compared against the current gap on each move.
     */
    private float beforeLenght;
    private float afterLenght;
    /**
     * Fraction of the current width and height added or removed on each side per zoom step.
     */
    private float scale = (float) 0.04;
    /**
     * Screen bounds used by the edge snap on release; they stay 0 when the attribute constructor
     * is used.
     */
    private int screenW;
    private int screenH;
    private TranslateAnimation trans;
    
    public TouchView(Context context,int screenW_,int screenH_){
        super(context);
        this.setPadding(0, 0, 0, 0);
        this.screenW = screenW_;
        this.screenH = screenH_;
    }
    public TouchView(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    //计算2个触摸点之间的距离
    private float spacing(MotionEvent event)
    {
        // Reads pointers 0 and 1, so it needs at least two fingers on the screen.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
    	// Masking drops the pointer index bits, so a second finger reports ACTION_POINTER_DOWN and
    	// not a combined code.
    	switch (event.getAction() & MotionEvent.ACTION_MASK){
			case MotionEvent.ACTION_DOWN:
			    mode = DRAG;
			    stop_x = (int) event.getRawX();//获取手指初触屏幕时距屏幕左边的横坐标距离。
			    stop_y = (int) event.getRawY();//获取手指初触屏幕时距屏幕上面的纵坐标距离。
			    start_x = (int) event.getX();//获取手指初触屏幕时距该控件左边的横坐标距离。
			    // The vertical offset is derived from the raw y minus the view's top, not from
			    // getY.
			    start_y = stop_y - this.getTop();//获取手指初触屏幕时距该控件上边的纵坐标距离。
			    if (event.getPointerCount() == 2){
			    	beforeLenght = spacing(event); //获取两点的距离
			    }
			    break;
			case MotionEvent.ACTION_POINTER_DOWN:
			    // A gap of 10 pixels or less leaves the mode as DRAG.
			    if (spacing(event) > 10f){
			    	mode = ZOOM;
			    	beforeLenght = spacing(event); //获取两点的距离
			    }
			    break;
			case MotionEvent.ACTION_POINTER_UP:
			    // Lifting either finger ends zooming, and dragging does not resume until a new
			    // ACTION_DOWN.
			    mode = NONE;
			    break;
			case MotionEvent.ACTION_MOVE:
			    if (mode == DRAG){
				   // 只在位移不大时跟随手指移动
				   if (Math.abs(stop_x - start_x - this.getLeft()) < 88
				         && Math.abs(stop_y - start_y - this.getTop()) < 85){
						// Puts the view's left at the finger's raw x minus the touch offset, so
						// the finger stays over the same spot; a raw x of 300 with an offset of 50
						// gives a left of 250.
						this.setPosition(stop_x - start_x, stop_y - start_y, stop_x + this.getWidth() - start_x,
				              stop_y - start_y + this.getHeight());
						
						//数据更新
						stop_x = (int) event.getRawX();
						// The stored position is updated only after the layout, so each move
						// places the view at the previous event's position.
						stop_y = (int) event.getRawY();
				  }
			    }else if (mode == ZOOM){
			    	if (spacing(event) > 10f){
					    afterLenght = spacing(event);
					    float gapLenght = afterLenght - beforeLenght;
					    // Only gap changes of more than 5 pixels count as a step, which filters
					    // out jitter.
					    if (gapLenght != 0 && Math.abs(gapLenght) > 5f){
						     if (gapLenght > 0){
						    		this.setScale(scale, BIGGER);
						     }else{
						    		this.setScale(scale, SMALLER);
						     }
						     // Resetting the baseline means each further 5-pixel change triggers
						     // one more step, instead of one step per move event.
						     beforeLenght = afterLenght; 
					    }
			   	}
			    }
			    break;
			case MotionEvent.ACTION_UP:
			    //判断位置是否超出屏幕
			    int disX = 0;
			    int disY = 0;
			    // The vertical snap runs when the view is no taller than the screen, or when its
			    // top is above the screen.
			    if (this.getHeight() <= screenH || this.getTop() < 0){
			    	if (this.getTop() < 0){
			    		int dis = this.getTop();
			    		this.layout(this.getLeft(), 0, this.getRight(), 0 + this.getHeight());
			    		// Because top becomes 0, disY equals the old negative top, so the
			    		// animation starts from where the view was.
			    		disY = dis - this.getTop();
			    	}else if (this.getBottom() > screenH){
			    		// disY is how far the bottom overshot the screen; with a height of 400, a
			    		// screenH of 800 and a top of 500, it is 100.
			    		disY = this.getHeight() - screenH + this.getTop();
			    		this.layout(this.getLeft(), screenH - this.getHeight(), this.getRight(), screenH);
			    	}
			   }
			   if (this.getWidth() <= screenW){
					if (this.getLeft() < 0){
					    disX = this.getLeft();
					    this.layout(0, this.getTop(), 0 + this.getWidth(), this.getBottom());
					}else if (this.getRight() > screenW){
					    disX = this.getWidth() - screenW + this.getLeft();
					    this.layout(screenW - this.getWidth(), this.getTop(), screenW, this.getBottom());
					}
			   }
			   if (disX != 0 || disY != 0){
			       // Animates from the old offset back to 0, so the view appears to slide into its
			       // new clamped layout.
			       trans = new TranslateAnimation(disX, 0, disY, 0);
			       trans.setDuration(500);
			       this.startAnimation(trans);
			   }
			   
			   mode = NONE;
			   break;
		}
		return true;
    }
    
    /**
     * With temp at 0.04, a 500-pixel-wide view gains or loses 20 pixels on each side, ending at
     * 540 or 460; the cast truncates, so very small views stop changing.
     */
    private void setScale(float temp, int flag){
		if (flag == BIGGER){
			 this.setFrame(this.getLeft() - (int) (this.getWidth() * temp),
			       this.getTop() - (int) (this.getHeight() * temp),
			       this.getRight() + (int) (this.getWidth() * temp),
			       this.getBottom() + (int) (this.getHeight() * temp));
		}else if (flag == SMALLER){
			 this.setFrame(this.getLeft() + (int) (this.getWidth() * temp),
			       this.getTop() + (int) (this.getHeight() * temp),
			       this.getRight() - (int) (this.getWidth() * temp),
			       this.getBottom() - (int) (this.getHeight() * temp));
		}
		
    }
    
    private void setPosition(int left, int top, int right, int bottom){
        this.layout(left, top, right, bottom);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        //设置背景色
        canvas.drawColor(Color.BLACK);
        
        super.onDraw(canvas);
    }
}
