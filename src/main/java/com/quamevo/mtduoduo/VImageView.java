package com.quamevo.mtduoduo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Thumbnail view in the waterfall list that loads its picture in the background and, once loaded,
 * opens the picture viewer on a tap.
 */
public class VImageView extends BaseImageView{

	private int Index;
	private WaterScrollItems items;
	private ArrayList<PicParm> picList;
	private Context context;
	
	/**
	 * Stays false until a thumbnail has loaded, so taps on a placeholder do nothing.
	 */
	private boolean canClick = false;
	
	@Override
	public void setClickable (boolean click){
		this.canClick = click;
	}

	private int Width;
	
    public void setPicParam(int mIndex,ArrayList<PicParm> mPicList,WaterScrollItems mItems){
    	this.Index=mIndex;
    	this.picList=mPicList;   	
    	this.items =mItems;
    }
    
    public int getMaxCount(){
    	return items.getMaxCount();
    }
    
    /**
     * Starts a load only from DEFAULTPIC (default or failed) and moves to LOADINGPIC at once, so
     * repeated calls don't start duplicate tasks.
     */
    public void LoadNewPic() {
    	if (mLoadStatue==DEFAULTPIC) {
    		mLoadStatue =LOADINGPIC;
    		TaskParam param = new TaskParam();		
    		param.setFileIndex(Index);
    		param.setPicUrl(picList.get(Index).pic);			
    		param.setFunction(TaskParam.GETSMALLPIC);
    		SmallImageLoaderTask smallTask = new SmallImageLoaderTask();
			smallTask.execute(param);		
    	}
    }
    
    /**
     * Resets to DEFAULTPIC so that the next LoadNewPic call loads this picture again.
     */
    public void LoadDefault() {
    	this.mLoadStatue = DEFAULTPIC;
		setImageResource(R.drawable.picture_loading_image);
		setScaleType(ImageView.ScaleType.CENTER);
    }
    
    public VImageView(Context context) {
        super(context);
        this.context=context;
    }
    
    public VImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    }

    /**
     * Takes the whole touch so that VonTouchEvent sees both the DOWN and the UP of a tap; a drag is
     * still taken over by the scroll view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	VonTouchEvent(event);
    	return true;
    }

    private float tx;
    private float ty;
    /**
     * Returns false on every event, so it never consumes the touch, and the scroll view can still
     * scroll.
     */
    public boolean VonTouchEvent(MotionEvent event) {
    	float mx=event.getX();
    	float my=event.getY();
    	switch(event.getAction()) {
    	case MotionEvent.ACTION_DOWN:
    		tx=mx;
    		ty=my;
    		break;
    	case MotionEvent.ACTION_UP:
    		// a tap with almost no movement opens the picture viewer
    		if (Math.abs(tx-mx)<5&&Math.abs(ty-my)<5){
    			if (canClick){
	    			// The viewer reads its start index, list and count from these static fields,
	    			// so they must be set before the activity starts.
	    			Constant.startPic=Index;
		    		Constant.picList=picList;
		    		Constant.ImageCount=getMaxCount();
		    		Intent intents =  new Intent();
					intents.setClass(context, PicActivity.class);
					context.startActivity(intents);
				}
    		}
    		break;
    	}
    	return false;
    }
    
    class SmallImageLoaderTask extends AsyncTask<TaskParam, Void, Bitmap>{
		@Override
		protected Bitmap doInBackground(TaskParam... params) {
			Bitmap resultDrawable = null;
			try {
				int tIndex = params[0].getFileIndex();
				int waited = 0;
				// wait up to 30 seconds for the list to reach this index
				while ((tIndex >= picList.size()) && (waited < 30)) {
					Thread.sleep(1000);
					waited ++;
				}
				if (tIndex < picList.size()) {
					PicParm tempParm = picList.get(tIndex);
					// Makes two full attempts. A null bitmap resets the status to NOTLOADING so
					// that the next pass loads again.
					for (int attempt = 0; attempt < 2; attempt ++) {	
						int loads = 0;
						// LOADINGPIC means still pending, so it waits; NOTLOADING triggers a load.
						// At most two loads run per attempt.
						while((tempParm.smallStatu!=PicParm.LOADSUCC)&&(loads<=1)){
							if (tempParm.smallStatu==PicParm.LOADINGPIC){
								Thread.sleep(1000);
							}else {
								if (tempParm.smallStatu==PicParm.NOTLOADING) {
									tempParm.LoadSmallPic();
								    loads++;
								}
							}
						}
						if (tempParm.smallStatu==PicParm.LOADSUCC){
							resultDrawable = tempParm.getLocal();		
						}
						if (resultDrawable!=null) {
							return resultDrawable;
						}else {
							tempParm.smallStatu=PicParm.NOTLOADING;
						}
					}
				}
			} catch (Exception e) {
				Log.e(this.getClass().getSimpleName(), "fetchDrawable failed", e);
			}
			return resultDrawable;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			if (!isCancelled()) {		
				if (result==null){
					// A failed load returns to DEFAULTPIC, which lets LoadNewPic retry it later.
					mLoadStatue = DEFAULTPIC;
					setImageResource(R.color.white);
				}else {
					SetSuccGet();				
					setImageBitmap(result);	
					setClickable(true);
					setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			}
		}
	}
}
