/*
 * Shows a welcome screen while a background task creates the cache and save folders, asks a
 * service whether test mode is on, and waits so the screen stays up at least 1.5 seconds, then
 * opens MainActivity and closes itself.
 */
package com.quamevo.mtduoduo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class WelcomeActivity extends Activity {
	
	public static final int TIMEOUT=1;
	
	private Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.welcome);
		mContext=this;
		
		new LoadFTask().execute();
	}
	
	class LoadFTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			long time=System.currentTimeMillis();
			int ret=0x0001;
			
			//创建home目录
			File file=new File(Constant.cachePath);
			// mkdir creates only the last folder level, so each path's parent must already exist.
			if(!file.exists()) file.mkdir();			
			file=new File(Constant.savePath);
			if(!file.exists()) file.mkdir();

			String httpUrl = Constant.testFlagUrl;
			HttpGet httpRequest = new HttpGet(httpUrl);
			String res = "";
			// Test mode stays off unless the reply is exactly "1"; an empty, failed or other reply
			// leaves it false.
			Constant.test=false;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 6000);
				HttpConnectionParams.setSoTimeout(httpclient.getParams(), 6000);
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					res = EntityUtils.toString(httpResponse.getEntity());
				}				
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(res.length()>0&&res.equals("0"))
					Constant.test=false;
				else if(res.length()>0&&res.equals("1"))
					Constant.test=true;
			
			// Sleeps off the rest of 1500 ms; e.g. a request taking 400 ms leads to a 1100 ms
			// sleep, and one over 1500 ms adds no delay.
			long t=1500-(System.currentTimeMillis()-time);
			if(t>0){
				try {
					Thread.sleep(t);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
			}

			return ret;
		}
		
		@Override
		protected void onPostExecute(Integer ret) {
			// Finishing after the start keeps the welcome screen out of the back stack, so Back
			// does not return to it.
			Intent intents=new Intent();
        	intents.setClass(mContext, MainActivity.class);
        	startActivity(intents);
        	finish();
		}
	}
}
