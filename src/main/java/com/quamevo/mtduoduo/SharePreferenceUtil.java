/*
 * Persists one string under the key picindex in a private preferences file named at construction.
 */
package com.quamevo.mtduoduo;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtil {
	

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	
	public SharePreferenceUtil(Context context, String file) {
		sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		editor = sp.edit();
	}
	
	public String getPicIndex(){
		// Returns an empty string when no value has been saved yet.
		return sp.getString("picindex","");
	}
	public void setPicIndex(String picindex) {
		editor.putString("picindex", picindex);
		editor.commit();
	}
}
