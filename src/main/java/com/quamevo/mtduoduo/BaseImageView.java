/*
 * Base image view shared by the app's image views. It keeps an int load state that setState writes
 * and getState reads, and a picture status that starts at DEFAULTPIC and becomes LOADSUCPIC after
 * SetSuccGet.
 */
package com.quamevo.mtduoduo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Holds load-state constants for image views.
 */
public class BaseImageView extends ImageView {
	//states
	public static  final int LOADING = 0;	
	public static  final  int LOADERROR =2;
	public static  final  int  LOADSUCCESS =1;
	public static final int LOADINGPIC = 3;
	public static final int DEFAULTPIC = 4;
	public static final int LOADSUCPIC = 5;

	private  int mState;
	private  boolean isSuccessGetPic = false;
	protected int mLoadStatue = DEFAULTPIC;
	
	public BaseImageView(Context context) {
		super(context);
		mState = LOADING;
		
	}

	/**
	 * Leaves mState at its default of 0, which equals LOADING, the same state the other
	 * constructor sets.
	 */
	public BaseImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void setState(int st){
		this.mState = st;
	}
	public int getState(){
		return this.mState;
	}
	public void SetSuccGet(){
		this.mLoadStatue = LOADSUCPIC;
	}
	
	

}
