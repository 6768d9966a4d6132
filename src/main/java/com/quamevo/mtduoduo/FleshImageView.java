/*
 * Image view that spins on request. doRotoAnim starts one fleshThread, which sends an empty
 * message to a Handler every second. Each message starts an 800 ms rotation from 0 to 360 degrees
 * about the view centre, leaving a short pause between turns. cancleRotoAnim sets the thread's
 * stop flag and drops it, so a later doRotoAnim starts a new thread. ReFlashPic spins the same way
 * every 800 ms through runOnUiThread until cancelled, and it needs setmActivity first.
 */
package com.quamevo.mtduoduo;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class FleshImageView extends BaseImageView {
	private ReFlashPic myAsyncTask;
	private Activity mActivity;
	private Animation animation;

	public FleshImageView(Context context) {
		super(context);
	}

	public FleshImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public void doRotoAnim() {
		// Only one thread runs at a time; repeated calls while spinning do nothing.
		if (thread == null) {
			thread = new fleshThread();
			thread.start();
		}
	}

	public void cancleRotoAnim() {
		// No interrupt is sent. The thread finishes its current sleep, sees the flag and ends
		// without sending another message.
		if (thread != null) {
			thread.Stop();
			thread = null;
		}
	}

	class ReFlashPic extends AsyncTask<Void, Integer, Void> {

		private boolean stop = false;

		public ReFlashPic() {
		}

		public void Stop() {
			this.stop = true;
		}

		@Override
		protected Void doInBackground(Void... params) {

			int i = 0;
			while (!isCancelled()) {
				onProgressUpdate(i);

				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				i++;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					int xr = FleshImageView.this.getWidth() / 2;
					int yr = FleshImageView.this.getHeight() / 2;
					animation = new RotateAnimation(0, 360, xr, yr);
					animation.setDuration(800);
					startAnimation(animation);
				}
			});
		}
	}

	private fleshThread thread = null;

	public class fleshThread extends Thread {
		/**
		 * volatile, so the loop sees a Stop called from the UI thread.
		 */
		private volatile boolean stop = false;

		public void Stop() {
			this.stop = true;
		}

		public void run() {
			while (!this.stop) {
				Message message = handler.obtainMessage();
				handler.sendMessage(message);
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Created without a Looper argument, so it handles messages on the thread that built the view.
	 * The pivot falls back to half the Constant sizes while the view is not yet laid out.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int xr = FleshImageView.this.getWidth() / 2;
			int yr = FleshImageView.this.getHeight() / 2;
			if (xr == 0) {
				xr = Constant.fleshWidth / 2;
			}
			if (yr == 0) {
				yr = Constant.fleshHeight / 2;
			}
			animation = new RotateAnimation(0, 360, xr, yr);
			animation.setDuration(800);
			startAnimation(animation);
		};
	};

}
