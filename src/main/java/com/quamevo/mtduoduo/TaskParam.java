/*
 * Carries the inputs for one image job: a function code from the constants below plus a file
 * index, picture address, file name and item width. VImageView sets the index, address and
 * GETSMALLPIC before handing it to its small-image loader task.
 */
package com.quamevo.mtduoduo;

import android.content.res.AssetManager;

public class TaskParam {
	public static final int GETSMALLPIC = 0;//获取小图片
	public static final int GETBIGPIC   = 1;//获取大图片
	public static final int ROTPIC      = 2;//左右旋转
	public static final int SCALBIGPIC  = 3;//调整大图片尺寸
	public static final int SCALSMALLPIC  = 4;//调整小图片尺寸
	public static final int SAVEPIC  = 5;//保存图片
	public static final int SETPIC   = 6;//设置壁纸
	public static final int GETPICURL   = 7;//获取图片列表
	public static final int GETLOCALURL   = 8;//获取本地文件列表
	public static final int GETLOCALBIGPIC   = 9;//获取本地大图片
	public static final int GETLOCALSMALLPIC   = 10;//获取本地小图片
	public static final int LOCALROTPIC = 11;//左右旋转
	
	private String fileName;//文件名
	private String picUrl;//图片地址
	/**
	 * Index into the picture list; the loader task waits until the list has grown past this index.
	 */
	private int fileIndex;//文件索引
	private AssetManager assetManager;
	private int ItemWidth;
	
	/**
	 * Holds one of the codes 0 to 11 above; the setter accepts any int without checking it.
	 */
	private int mFun;//功能
	
	public void setFunction(int mFun){
		this.mFun = mFun;
	}
	public int getFunction(){
		return this.mFun;
	}
	public int getFileIndex() {
		return fileIndex;
	}
	public void setFileIndex(int fileIndex) {
		this.fileIndex = fileIndex;
	}
	public String getFileName() {
		return fileName;
	}
	public void setPicUrl(String pic_url) {
		this.picUrl = pic_url;
	}
	public String getPicUrl() {
		return picUrl;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public int getItemWidth() {
		return ItemWidth;
	}
	public void setItemWidth(int itemWidth) {
		ItemWidth = itemWidth;
	}
	
}
