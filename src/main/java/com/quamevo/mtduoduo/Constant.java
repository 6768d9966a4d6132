package com.quamevo.mtduoduo;

import android.os.Environment;

import java.util.ArrayList;
import java.util.Calendar;

public class Constant {
	/**
	 * Both paths are built once, when the class is first loaded.
	 */
	public static String savePath = Environment.getExternalStorageDirectory() + "/iogirls/";
	public static String cachePath = Environment.getExternalStorageDirectory() + "/iogcache/";
	public static int window_height;
	public static int window_width;
	public static int fleshHeight;
	public static int fleshWidth;
	public static ArrayList<PicParm> picList;
	public static int mShow = 4;
	public static int mStartPic;
	public static int mEndPicNumber;
	public static int mStartPicNumber;
	public static int startPic;
	public static int totCount;
	public static int ImageCount;
	public static boolean test;
	public static boolean isLocal;
	
	/**
	 * Month gets +1 because Calendar months start at 0; fields are not zero-padded, e.g. 2024_3_7.
	 */
	public static String getDate() {
		final Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR); // 获取当前年份
		int mMonth = c.get(Calendar.MONTH) + 1;// 获取当前月份
		int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
		return mYear + "_" + mMonth + "_" + mDay;
	}
}
