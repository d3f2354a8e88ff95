/*
 * Shows one small floating text bubble through the WindowManager, lets the user drag it, and
 * reports taps, long presses and drag end positions to a listener. The window manager and the
 * shown view are static, so all instances share one bubble: each constructor and each
 * ShowFloatWindow call removes the previous bubble first. The usual order is construct,
 * SetOnFloatWindowTouchListener, ShowFloatWindow, then optionally setDelay to close it
 * automatically.
 */
package com.zalvira.clearfolder.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FloatWindowUtils implements View.OnTouchListener {
	private static WindowManager mWindowManager;
	private WindowManager.LayoutParams mParams;
	private static View mKqwToast;
	private Context mContext;
	private OnFloatWindowTouchListener mOnFloatWindowTouchListener = null;
	/**
	 * -1 for type, x or y selects the defaults: TYPE_TOAST, x 0 and y 120.
	 */
	public FloatWindowUtils(Context context) {
		this(context, -1, -1);
	}

	public FloatWindowUtils(Context context,int type) {
		this(context, type, -1, -1);
	}

	public FloatWindowUtils(Context context,int x, int y) {
		this(context, -1, x,y);
	}

	public FloatWindowUtils(Context context,int type, int x, int y) {
		// Runs before the null check, so even a constructor given a null context removes the
		// current bubble.
		closeFloatWindow();
		if (context == null) {
			return;
		}
		mContext = context;
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		mParams = new WindowManager.LayoutParams();
		mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mParams.y = y == -1 ? 120 : y;
		mParams.x = x == -1 ? 0 : x;
		mParams.gravity = Gravity.TOP;
		// Not focusable and not touch-modal, so key input and touches outside the bubble go to the
		// windows behind it.
		mParams.flags = (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);//不可获取焦点
		mParams.format = PixelFormat.RGBA_8888;
		mParams.type = type == -1 ? WindowManager.LayoutParams.TYPE_TOAST : type;
	}
	/**
	 * Returns false if the constructor got a null context; otherwise adds the styled view and
	 * returns true.
	 */
	public boolean ShowFloatWindow(String str){
		if (mWindowManager == null) {
			return false;
		}
		if (mContext == null) {
			return false;
		}
		TextView tv = new TextView(mContext);
		tv.setText(str);
		// GetTextView later resets the size to 15.
		tv.setTextSize(12);
		closeFloatWindow();// 窗口只有一个：先移除已显示的
		mKqwToast = GetTextView(tv);
		mKqwToast.setOnTouchListener(this);
		if (mKqwToast == null) {
			return false;
		}	
		if (mContext != null) {
			mWindowManager.addView(mKqwToast,mParams);
			return true;
		}		
		return false;
	}

	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isBemoved = false;
				downtime = System.currentTimeMillis();
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				paramX = mParams.x;
				paramY = mParams.y;
				break;
			case MotionEvent.ACTION_MOVE:
				dx = (int) event.getRawX() - lastX;
				dy = (int) event.getRawY() - lastY;
				// Offsets under 40 px on both axes count as jitter: dx 30, dy -35 leaves the
				// window still, while dx 45 moves it to paramX + 45.
				if(Math.abs(dy)<40 && Math.abs(dx)<40){
					break;
				}
				isBemoved = true;
				mParams.x = paramX + dx;
				mParams.y = paramY + dy;
				mWindowManager.updateViewLayout(mKqwToast, mParams);
				break;
			case MotionEvent.ACTION_UP:
				uptime = System.currentTimeMillis();
				// Without a drag, an UP at least 300 ms after DOWN is a long click and a shorter
				// one is a click. After a drag, the final position paramX + dx, paramY + dy is
				// reported instead.
				if(uptime - downtime>=300 && !isBemoved){
					mOnFloatWindowTouchListener.OnLongClickListener(v);
					break;
				}
				if(!isBemoved){
					mOnFloatWindowTouchListener.OnClickListener(v);
					break;
				}
				isBemoved = false;
				mOnFloatWindowTouchListener.OnTouchListener(paramX + dx,paramY + dy);
				break;
			default:
				break;
		}
		// Consuming every event keeps the whole gesture arriving at this view.
		return true;
	}
	/**
	 * Gesture state carried from DOWN through MOVE to UP.
	 */
	int lastX,lastY;
	int paramX,paramY;
	int dx = 0,dy = 0;
	boolean isBemoved = false;
	long downtime = 0,uptime = 0;
	/**
	 * Styles the text as 15sp black on a light grey background with alpha 219 of 255 and wraps it
	 * to its content.
	 */
	static TextView GetTextView(TextView tv) {
		tv.setTextSize(15);
		tv.setPadding(50,40,50,40);
		tv.setTextColor(Color.BLACK);
	
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setColor(Color.argb(219, 238, 238, 238));
		// The eight entries are x/y radius pairs for the four corners, so every corner is rounded
		// by 30 px.
		float[] corners = new float[8];
		float pix = 30;
		corners[0] = pix;
		corners[1] = pix;
		corners[2] = pix;
		corners[3] = pix;
		corners[4] = pix;
		corners[5] = pix;
		corners[6] = pix;
		corners[7] = pix;
		gd.setCornerRadii(corners);

		tv.setBackground(gd);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(lp);

		return tv;
	}
	/**
	 * The handler binds to the looper of the thread that loads this class, so that thread must
	 * have one. The single static runnable lets any instance cancel a pending close.
	 */
	static Handler mHandler = new Handler();
	static Runnable rb_off =new CloseWindowRunnable();
	static class CloseWindowRunnable implements Runnable{
		@Override
		public void run() {
			closeFloatWindow();
		}
	}
	
	/**
	 * Cancels any scheduled close, then removes the shared view. Exceptions from removing a view
	 * that is not attached are swallowed.
	 */
	public static void closeFloatWindow(){
		if(mHandler != null)
			mHandler.removeCallbacks(rb_off);//取消待执行的定时关闭
		try{
			if(mWindowManager != null && mKqwToast != null){	
				mWindowManager.removeView(mKqwToast);
			}	
		}catch(Exception e){}
	}
	public void setDelay(float m){
		// m is in seconds: 2.5 becomes 2500 ms.
		mHandler.postDelayed(rb_off, (int)( m * 1000));//m 秒后自动关闭
	}
	/**
	 * Stores x and y as ints under the keys "x" and "y" in the named preferences file, with a
	 * separate commit for each.
	 */
	public void SaveTheCoordinates(Context context,String name,int x,int y){
		if(context == null)
			return;
		SharedPreferences share = context.getSharedPreferences(name, Context.MODE_WORLD_READABLE);
		share.edit().putInt("x",x).commit();
		share.edit().putInt("y",y).commit();
		
	}
	public void SetOnFloatWindowTouchListener(OnFloatWindowTouchListener listener){
		// A null listener is ignored and the previous listener stays in place.
		if(listener != null)
			mOnFloatWindowTouchListener = listener;
	}
	public interface OnFloatWindowTouchListener {
		/**
		 * Receives the window position at the end of a drag.
		 */
		public void OnTouchListener(int x,int y);
		public void OnClickListener(View v);
		public void OnLongClickListener(View v);
	}
}
