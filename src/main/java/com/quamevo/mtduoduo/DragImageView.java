/*
 * Image view that can be pinch-zoomed, dragged along any axis where it covers the whole screen,
 * and tapped or double-tapped. setImageBitmap computes a start frame centred on the screen from
 * screen_W and screen_H, so those setters must run first. setmActivity must be called before any
 * animation, since the AsyncTask classes call their own onProgressUpdate from the worker thread
 * and reach setFrame through runOnUiThread. Touch handling shares mode, the control flags and the
 * start frame with these tasks. The tasks step the frame towards either that start frame or an
 * enlarged centred one.
 */
package com.quamevo.mtduoduo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.animation.ScaleAnimation;

public class DragImageView extends BaseImageView {

	private float beforeLenght, afterLenght;// 两触点距离
	private float scale_temp;// 缩放比例
	private float downX, downY;
	private int screen_W, screen_H;// 屏幕宽度和高度
	private int bitmap_W, bitmap_H;// 图片宽度和高度
	private int padding;// 图片与控件的空隙
	/**
	 * Start frame, -1 until setImageBitmap runs. It is the target of MyAsyncTask and the reference
	 * size for the double-tap test.
	 */
	private int start_Top = -1, start_Right = -1, start_Bottom = -1, start_Left = -1;// 图片第一次显示的位置
	private int current_Left, current_Top, current_Right, current_Bottom;
	private int current_x, current_y;
	private boolean move;
	private enum MODE {NONE, DRAG, ZOOM}// 模式 点击，拖拉，缩放
	private MODE mode = MODE.NONE;
	private int start_x, start_y;
	/**
	 * True when the frame spans the whole screen vertically (isControl_H: horizontally); only then
	 * may a drag move the image on that axis.
	 */
	private boolean isControl_V = false;
	private boolean isControl_H = false;
	private Activity mActivity;
	private int MAX_W, MAX_H, MIN_W, MIN_H;
	private ScaleAnimation scaleAnimation;
	/**
	 * Set when a pinch left the frame inside the screen on both axes; the next pointer-up then
	 * animates back to the start frame.
	 */
	private boolean isScaleAnim = false;
	private MyAsyncTask myAsyncTask;
	/**
	 * Taps counted inside the 500 ms double-tap window; ifdoubleClick resets it.
	 */
	private int clickNum = 0;
	private clickListener listener;

	private boolean toBig = true;

	public DragImageView(Context context) {
		super(context);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setClickListener(clickListener listener) {
		this.listener = listener;

	};

	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// bitmap_W,bitmap_H是最初图片大小
		bitmap_W = bm.getWidth();
		bitmap_H = bm.getHeight();
		// Zoom limits are checked by setScale before each step, so the frame can pass them by one
		// step.
		MAX_W = bitmap_W * 3;
		MAX_H = bitmap_H * 3;
		MIN_W = bitmap_W / 2;
		MIN_H = bitmap_H / 2;
		// 初始图片起始点
		start_Top = (screen_H - bitmap_H) / 2;
		start_Bottom = (screen_H - bitmap_H) / 2 + bitmap_H;
		start_Left = (screen_W - bitmap_W) / 2;
		start_Right = (screen_W - bitmap_W) / 2 + bitmap_W;
		if (start_Top < 0) {
			start_Top = 0;
		}
		if (start_Bottom > screen_H) {
			start_Bottom = screen_H;
		}
		if (start_Left < 0) {
			start_Left = 0;
		}
		if (start_Right > screen_W) {
			start_Right = screen_W;
		}

	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		// A call is forwarded only when the previous call recorded a nonzero left+right. So the
		// zeros sent from onTouchEvent reach super only right after a nonzero setting, and later
		// touches leave the real padding alone. The recorded sum is used by the double-tap size
		// test.
		if (padding != 0) {
			super.setPadding(left, top, right, bottom);
		}
		padding = left + right;
	}

	/**
	 * Starts a fresh task from the current layout bounds back to the start frame; toBigSize
	 * instead grows to a MAX_W by MAX_H frame centred on the screen.
	 */
	public void toSourSize() {
		MyAsyncTask myAsyncTask = new MyAsyncTask(screen_W, getWidth(), getHeight());
		myAsyncTask.setLTRB(getLeft(), getTop(), getRight(), getBottom());
		myAsyncTask.execute();
	}
	public void toBigSize() {
		MyAsyncTaskB myAsyncTask = new MyAsyncTaskB(screen_W, getWidth(), getHeight());
		myAsyncTask.setLTRB(getLeft(), getTop(), getRight(), getBottom());
		myAsyncTask.execute();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x=event.getRawX();
		float y=event.getRawY();		                   
		setPadding(0, 0, 0, 0);
		// Masking strips the pointer index, so a second finger's down and up arrive as
		// POINTER_DOWN and POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(event);
			move = false;
			downX = x;
			downY = y;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			onPointerDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(event);
			break;
		case MotionEvent.ACTION_UP:
			mode = MODE.NONE;
			// A tap is an up within 1 px horizontally and 5 px vertically of the down point. Only
			// the first tap schedules ifdoubleClick, so a second tap inside 500 ms just raises
			// clickNum to 2.
			float gx=Math.abs(x-downX);
			float gy=Math.abs(y-downY);
			if(gx<1&&gy<5){
				clickNum++;
				if(clickNum==1){
					postDelayed(ifdoubleClick, 500L);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode = MODE.NONE;
			if (isScaleAnim) {
				doScaleAnim();
			}
			break;
		}
		// Consumes every event so that the gesture's later moves and ups keep arriving.
		return true;
	}

	/**  处理单点触控  **/
	void onTouchDown(MotionEvent event) {
		mode = MODE.DRAG;
		current_x = (int) event.getRawX();
		current_y = (int) event.getRawY();
		// Finger offset inside the view, held while dragging; the vertical offset is the raw Y
		// minus the view's top.
		start_x = (int) event.getX();
		start_y = current_y - getTop();
	}

	/**  处理多点触控  **/
	void onPointerDown(MotionEvent event) {
		// Zoom starts only with exactly two pointers down; beforeLenght becomes the reference
		// distance for the first scale step.
		if (event.getPointerCount() == 2) {
			mode = MODE.ZOOM;
			beforeLenght = getDistance(event);
		}
	}

	/**  处理滑动  **/
	void onTouchMove(MotionEvent event) {
		if (mode == MODE.DRAG) {
			// 处理拖拉
			int left = current_x - start_x;
			int right = current_x + getWidth() - start_x;
			int top = current_y - start_y;
			int bottom = current_y - start_y + getHeight();
			// 水平优先
			if (isControl_H) {
				// Clamp so no gap shows. With width 1500 on a 1080 px screen, a left of 30 pins
				// the frame to 0..1500, and a right of 1000 pins it to -420..1080.
				if (left >= 0) {
					left = 0;
					right = getWidth();
				}
				if (right <= screen_W) {
					left = screen_W - getWidth();
					right = screen_W;
				}
			} else {
				// An axis that does not span the screen keeps its current edges.
				left = getLeft();
				right = getRight();
			}
			// 竖直
			if (isControl_V) {
				if (top >= 0) {
					top = 0;
					bottom = getHeight();
				}
				if (bottom <= screen_H) {
					top = screen_H - getHeight();
					bottom = screen_H;
				}
			} else {
				top = getTop();
				bottom = getBottom();
			}
			if (isControl_H || isControl_V) {
				setPosition(left, top, right, bottom);
			}
			current_x = (int) event.getRawX();
			current_y = (int) event.getRawY();
		} else if (mode == MODE.ZOOM) {
			// 缩放
			afterLenght = getDistance(event);
			float gapLenght = afterLenght - beforeLenght;
			// Finger jitter under 5 px is ignored. beforeLenght advances only when a step is
			// applied, so slow pinches still add up; for example, 240 px over 200 px gives 1.2.
			if (Math.abs(gapLenght) > 5f) {
				scale_temp = afterLenght / beforeLenght;
				setScale(scale_temp);
				beforeLenght = afterLenght;
			}
		}
	}

	// 触碰两点间距离
	float getDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	// 设置显示的frame
	private void setPosition(int left, int top, int right, int bottom) {
		layout(left, top, right, bottom);
	}

	// 按比例缩放图片
	void setScale(float scale) {
		// Each side moves a quarter of the size change: width 400 with scale 1.2 gives disX 20, so
		// the frame becomes 440 wide around the same centre.
		int disX = (int) (getWidth() * Math.abs(1 - scale)) / 4;
		int disY = (int) (getHeight() * Math.abs(1 - scale)) / 4;
		// 控制缩放梯度
		if (scale > 1 && (getWidth() <= MAX_W)) {
			current_Left = getLeft() - disX;
			current_Top = getTop() - disY;
			current_Right = getRight() + disX;
			current_Bottom = getBottom() + disY;
			setFrame(current_Left, current_Top, current_Right, current_Bottom);
			// The control flags follow whether the new frame spans the screen on each axis.
			if (current_Top <= 0 && current_Bottom >= screen_H) {
				isControl_V = true;
			} else {
				isControl_V = false;
			}
			if (current_Left <= 0 && current_Right >= screen_W) {
				isControl_H = true;
			} else {
				isControl_H = false;
			}
		} else if (scale < 1 && (getWidth() >= MIN_W)) {
			current_Left = getLeft() + disX;
			current_Top = getTop() + disY;
			current_Right = getRight() - disX;
			current_Bottom = getBottom() - disY;
			// 控制宽度优先算法
			if (isControl_V && current_Top > 0) {
				current_Top = 0;
				current_Bottom = getBottom() - disY * 2;
				if (current_Bottom < screen_H) {
					current_Bottom = screen_H;
					isControl_V = false;
				}
			}
			if (isControl_V && current_Bottom < screen_H) {
				current_Bottom = screen_H;
				current_Top = getTop() + disY * 2;
				if (current_Top > 0) {
					current_Top = 0;
					isControl_V = false;
				}
			}

			if (isControl_H && current_Left >= 0) {
				current_Left = 0;
				current_Right = getRight() - disX * 2;
				if (current_Right <= screen_W) {
					current_Right = screen_W;
					isControl_H = false;
				}
			}
			if (isControl_H && current_Right <= screen_W) {
				current_Right = screen_W;
				current_Left = getLeft() + disX * 2;
				if (current_Left >= 0) {
					current_Left = 0;
					isControl_H = false;
				}
			}

			// Both axes inside the screen: mark that pointer-up should animate back to the start
			// frame.
			if (!isControl_H && !isControl_V) {
				setFrame(current_Left, current_Top, current_Right, current_Bottom);
				isScaleAnim = true;
			} else {
				setFrame(current_Left, current_Top, current_Right, current_Bottom);
			}
		}
	}

	public void doScaleAnim() {

		myAsyncTask = new MyAsyncTask(screen_W, getWidth(), getHeight());
		myAsyncTask.setLTRB(getLeft(), getTop(), getRight(), getBottom());
		myAsyncTask.execute();
		isScaleAnim = false;
	}

	/**
	 * Runs 500 ms after the first tap. One tap is a click. More taps make a double-tap, which
	 * enlarges when the width is within 10 px of the start width plus the recorded padding, and
	 * otherwise returns to the start frame. listener must be set before any tap.
	 */
	Runnable ifdoubleClick = new Runnable() {

		@Override
		public void run() {
			if (clickNum == 1) {
				listener.mOnClick();
			} else {
				listener.mOnDoubleClick();
				 if (Math.abs(getWidth() - (start_Right - start_Left) - padding) < 10) {
				 toBigSize();
				 } else {
				 toSourSize();
				 }
			}
			clickNum = 0;

		}
	};

	/**
	 * Single-shot task that applies the stored bounds once. doInBackground calls onProgressUpdate
	 * directly rather than publishProgress, so the update runs on the worker thread and hops to
	 * the UI thread through mActivity.
	 */
	class MyAsyncTaskT extends AsyncTask<Void, Integer, Void> {

		private int left, right, top, bottom;

		public void setLTRB(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}

		@Override
		protected Void doInBackground(Void... params) {
			onProgressUpdate(left, top, right, bottom);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setFrame(values[0], values[1], values[2], values[3]);
				}
			});
		}

	}

	class MyAsyncTaskB extends AsyncTask<Void, Integer, Void> {

		private  int   screen_W;
		private int current_Width;
		private int current_Height;
		private float STEP = 8;
		private float scale_WH;
		private int left, top, right, bottom, Tleft, Tright, Ttop, Tbottom;
		private float step_H, step_V;

		public void setLTRB(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			// 目标值
			Tleft=-MAX_W/2+screen_W/2;
			Tright=MAX_W/2+screen_W/2;
			Ttop=-MAX_H/2+screen_H/2;
			Tbottom=MAX_H/2+screen_H/2;		

			// The vertical step keeps the aspect ratio. The per-side step covers the width gap in
			// 30 parts, so the width grows by 2*STEP each pass: from 400 to a MAX_W of 1200 gives
			// STEP 26.7 and about 15 passes, 10 ms apart.
			scale_WH = current_Height * 1.0f / current_Width;
			int did = (right - left) - MAX_W;
			STEP = (-did * 1.0f / 30);
			step_H = STEP;
			step_V = scale_WH * STEP;
		}

		public MyAsyncTaskB(int screen_W,int current_Width, int current_Height) {
			this.screen_W = screen_W;
			this.current_Width = current_Width;
			this.current_Height = current_Height;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Ends when the width is within 1 px of the target width; each edge is clamped to its
			// target, so the frame never passes it.
			while (Math.abs((right - left) - (Tright - Tleft)) > 1) {
				left = (int) (left - step_H);
				top = (int) (top - step_V);
				right = (int) (right + step_H);
				bottom = (int) (bottom + step_V);
				current_Width = (int) (current_Width + 2 * step_H);

				left = Math.max(left, Tleft);
				top = Math.max(top, Ttop);
				right = Math.min(right, Tright);
				bottom = Math.min(bottom,Tbottom);
				
				
				onProgressUpdate(left, top, right, bottom);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setFrame(values[0], values[1], values[2], values[3]);
				}
			});
		}

	}

	class MyAsyncTask extends AsyncTask<Void, Integer, Void> {
		private  int   screen_W;
		private float STEP = 8;
		private float scale_WH;
		private int current_Width;
		private int current_Height;

		private int left, top, right, bottom;
		private float step_H, step_V;

		public void setLTRB(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			scale_WH = current_Height * 1.0f / current_Width;
			// Growing back (did < 0) uses a fixed 8 px step; shrinking covers the gap in about 30
			// steps of at least 1 px, since the int casts would drop a smaller step.
			int did = (right - left) - (start_Right - start_Left);
			if (did < 0) {
				STEP = 8;
			} else {
				STEP = Math.min(-1, -did * 1.0f / 30);
			}
			step_H = STEP;
			step_V = scale_WH * STEP;
		}
		public MyAsyncTask(int screen_W,int current_Width, int current_Height) {
			this.screen_W = screen_W;
			this.current_Width = current_Width;
			this.current_Height = current_Height;
		}

		@Override
		protected Void doInBackground(Void... params) {
			while (Math.abs((right - left) - (start_Right - start_Left)) > 1) {
				left = (int) (left - step_H);
				top = (int) (top - step_V);
				right = (int) (right + step_H);
				bottom = (int) (bottom + step_V);
				current_Width = (int) (current_Width + 2 * step_H);

				// Clamp towards the start frame from whichever side the frame comes, so no edge
				// passes it.
				if (step_H > 0) {
					left = Math.max(left, start_Left);
					top = Math.max(top, start_Top);
					right = Math.min(right, start_Right);
					bottom = Math.min(bottom, start_Bottom);
				} else {
					left = Math.min(left, start_Left);
					top = Math.min(top, start_Top);
					right = Math.max(right, start_Right);
					bottom = Math.max(bottom, start_Bottom);
				}
				// Called directly from the worker thread, which is why the update is posted
				// through runOnUiThread.
				onProgressUpdate(left, top, right, bottom);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setFrame(values[0], values[1], values[2], values[3]);
				}
			});
		}
	}
}
