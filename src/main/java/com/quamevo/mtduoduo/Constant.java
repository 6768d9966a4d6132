/*
 * Holds app-wide static state shared across activities and views. It covers storage paths under
 * the external storage root, service URLs, measured window and refresh-icon sizes, the picture
 * list, paging counters and flags. None of it is synchronized or persisted, so each value is
 * whatever its last writer set. getDate builds a day stamp from the current calendar.
 */
package com.quamevo.mtduoduo;

import android.os.Environment;

import java.util.ArrayList;
import java.util.Calendar;

public class Constant {
	public static String savePath = Environment.getExternalStorageDirectory() + "/iogirls/";
	public static String cachePath = Environment.getExternalStorageDirectory() + "/iogcache/";
	/** Where WelcomeActivity reads the test flag, and where WaterScrollItems asks for pictures. */
	public static String testFlagUrl = "http://203.0.113.10/mtduoduo/test.html";
	public static String pictureServiceUrl = "http://m.baidu.com/searchbox?action=publicsrv&type=beauty&service=bdbox&uid=YOUR_UID&from=1002037a&ua=YOUR_UA&ut=YOUR_UT&osname=baiduboxapp&osbranch=a0&pkgname=com.baidu.searchbox&network=1&cfrom=1000591c&ctv=2&cen=uid_ua_ut&typeid=0";
	public static int window_height;
	public static int window_width;
	/**
	 * Fallback size that FleshImageView halves for its rotation pivot when it has not been laid
	 * out yet.
	 */
	public static int fleshHeight;
	public static int fleshWidth;
	public static ArrayList<PicParm> picList;
	public static int mShow = 5;
	public static int mStartPic;
	public static int mEndPicNumber;
	public static int mStartPicNumber;
	public static int startPic;
	public static int totCount;
	public static int ImageCount;
	public static boolean test;
	public static boolean isLocal;
	
	public static String getDate() {
		final Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR); // 获取当前年份
		// Calendar.MONTH is zero-based, hence the +1; the parts are joined with underscores and
		// have no zero padding.
		int mMonth = c.get(Calendar.MONTH) + 1;// 获取当前月份
		int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
		return mYear + "_" + mMonth + "_" + mDay;
	}
}
