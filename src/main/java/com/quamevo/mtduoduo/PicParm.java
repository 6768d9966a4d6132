/*
 * Holds one picture's id, small and large image URLs and a load status for each, and downloads
 * either image into the cache folder as id.jpg or idbig.jpg. A Load call marks its status
 * LOADINGPIC before starting an ImageLoaderTaskFN, which sets LOADSUCC when the file is cached or
 * fetched and NOTLOADING on failure. The statuses are volatile because the task's worker thread
 * writes them while other threads, such as PicActivity's loader, poll them.
 */
package com.quamevo.mtduoduo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PicParm {

	/**
	 * Names the cached image files and the saved copy.
	 */
	int id;
	String pic;
	String bigpic="";
	int height;
	int width;
	volatile int smallStatu = NOTLOADING;
	volatile int bigStatu = NOTLOADING;
	public final static int LOADINGPIC = 0;// 正在加载
	public final static int LOADSUCC = 1;// 加载完毕
	public final static int NOTLOADING = 2; // 未加载
	/**
	 * Does nothing once the small image is loaded. Otherwise it marks the image as loading and
	 * downloads it in the background, on the pool so that it runs beside the tasks that wait for it.
	 */
	public void LoadSmallPic(){
		if( smallStatu!=LOADSUCC){
			smallStatu=LOADINGPIC;
			ImageLoaderTaskFN imgTask = new ImageLoaderTaskFN(false);
			imgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}
	}
	/**
	 * Works like LoadSmallPic, for the large image and bigStatu.
	 */
	public void LoadBigPic(){
		if( bigStatu!=LOADSUCC ){
			bigStatu = LOADINGPIC;
			ImageLoaderTaskFN imgTask = new ImageLoaderTaskFN(true);
			imgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}
	}
	
	public Bitmap getLocal(){
		String path = Constant.cachePath+ id + ".jpg";
		return BitmapFactory.decodeFile(path);
	}
	/**
	 * Decodes the cached large image, or yields null when it is missing or cannot be decoded.
	 */
	public Bitmap getLocalBig(){
		String path = Constant.cachePath+ id + "big" +".jpg";
		return BitmapFactory.decodeFile(path);
		
	}
	
	class ImageLoaderTaskFN extends AsyncTask<PicParm, Void, Void> {

		private boolean loadBig;
		public ImageLoaderTaskFN( boolean load){
			this.loadBig = load;
		}
		/**
		 * Which status setSucc and setError change depends on loadBig from the constructor.
		 */
		public void setSucc(){
			if( !loadBig )
				smallStatu = LOADSUCC;
			else
				bigStatu= LOADSUCC;
		}
		public void setError(){
			if( !loadBig )
				smallStatu = NOTLOADING;
			else
				bigStatu = NOTLOADING;
		}
		protected Void doInBackground(PicParm... params) {
			
			String urlPath = params[0].pic;
			String file = Constant.cachePath + params[0].id;
			if( loadBig ){
				file += "big";
				urlPath=params[0].bigpic;
			}
			file += ".jpg";
			
			File targetFile = new File(file);
			// A file already in the cache counts as loaded without any request.
			if( targetFile.exists() ){
				setSucc();
			}else{
				try {
					URL url = new URL(urlPath);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	
					conn.setConnectTimeout(6000);
					conn.setReadTimeout(6000);
					// Only an HTTP 200 response is saved; any other code sets the status back to
					// NOTLOADING so a later call can retry.
					if (conn.getResponseCode() == 200) {
						InputStream inSream = conn.getInputStream();
						// Written under a .part name first, so that a download cut short never
						// stands in the cache as a loaded picture.
						File partFile = new File(file + ".part");
						FileOutputStream outStream = new FileOutputStream(partFile);
						
						int len = 0;
						byte[] buffer = new byte[1024];
						while ((len = inSream.read(buffer)) != -1) {
							outStream.write(buffer, 0, len);
						}
						outStream.close();
						inSream.close();
						partFile.renameTo(targetFile);
						setSucc();
						return null;
					} else {
						setError();
						Log.e("net", "请求url失败!!!");	
						return null;
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Reached after a malformed URL or an I/O failure, leaving the status NOTLOADING.
				setError();
			}
			return null;
		}
	}
}
