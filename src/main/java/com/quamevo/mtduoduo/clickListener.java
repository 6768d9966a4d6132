/*
 * Callback type declaring separate single-click and double-click handlers for subclasses.
 */
package com.quamevo.mtduoduo;

public abstract class clickListener {  
	public abstract void mOnClick();  
	    
	public abstract void mOnDoubleClick(); 
}
