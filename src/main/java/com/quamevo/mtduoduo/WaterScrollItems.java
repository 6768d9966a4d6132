/*
 * Builds a two-column waterfall of pictures inside a lazy scroll view, fetching picture records in
 * batches from a picture service and laying them out a page at a time. A background task posts a
 * form-encoded JSON request with the keyword, the paging index and the server's sign, parses the
 * reply into picList, and reports success or failure to the handler on the UI thread. The handler
 * then appends the next page; showing the view for the first time and scrolling to the bottom also
 * request a page. imageCount marks how many records of picList have been placed, so everything
 * past it is fetched but not yet shown.
 */
package com.quamevo.mtduoduo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaterScrollItems extends LazyScrollView {

	private Context context;
	private LinearLayout waterfall_total; //view container
	private LinearLayout waterfall_container; //item container
	private ArrayList<LinearLayout> waterfall_items;//item list
	//screen info
	private int Screen_H;
	private int Screen_W;
	
	/**
	 * Number of columns; it also splits the screen width, so on a 1080-pixel-wide screen each
	 * column is 540 pixels wide.
	 */
	private int column_count = 2;
	/**
	 * Pictures placed per append; a page is laid out only once at least this many unplaced records
	 * are buffered.
	 */
	private int page_count = 20;
	private int itemWidth;

	private RelativeLayout loading;
	/**
	 * Set while a fetch is in flight and cleared by the handler on either outcome, so getImageUrl
	 * starts at most one task at a time.
	 */
	private boolean loadingUrl = false;

	private ArrayList<PicParm> picList; //pic list
	private String keyWord; //find key word
	public int imageCount; //number of pics
	/**
	 * Paging token returned by the server and echoed in the next request; being static, every
	 * instance shares the latest value.
	 */
	private static String sign = "";
	/**
	 * Paging index sent with each request and replaced by the index the reply returns.
	 */
	private int mIndex;
	private int hasMore; //has more

	public static final int GETSUCC = 1;
	public static final int GETERROR = 2;
	
	public int getMaxCount() {
		return imageCount;
	}

	/**
	 * Runs on the thread that created the view, so the background result can touch views here;
	 * success lays out the next page, error shows a short toast, and both clear loadingUrl so
	 * later fetches can start.
	 */
	private Handler handler =  new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GETSUCC:
				AddItemToTail();
				break;
			case GETERROR:
				Toast.makeText(context, "网络连接失败!", Toast.LENGTH_SHORT).show();
				break;
			}
			loadingUrl = false;
		}
	        
    };
	
	/**
	 * Carries no data; the task reads keyWord, mIndex and sign from the enclosing view instead.
	 */
	class getImageUrlParam{
	}
	
	/**
	 * Fetches one batch off the UI thread; the Bitmap result is always null because the outcome is
	 * reported only through the handler message.
	 */
	class getImageUrlTask extends AsyncTask<getImageUrlParam, Void, Bitmap> {

		private Context context;
		private Handler handler;
		
		public getImageUrlTask(Context mContext,Handler mHandler) {
			this.context = mContext;
			this.handler = mHandler;
		}

		@Override
		protected Bitmap doInBackground(getImageUrlParam... param) {
			String httpUrl = Constant.pictureServiceUrl;
			HttpPost httpRequest = new HttpPost(httpUrl);
			List <NameValuePair> params = new ArrayList <NameValuePair>(); 
			// The JSON body is built by hand with keyWord and sign inserted as they are, and count
			// asks for 100 records per call.
			String body = "{\"id\":\"\",\"tab\":\"";
			body += keyWord;
			body += "\",\"index\":\"";
			body += mIndex;
			body += "\",\"count\":\"100\",\"sign\":\"";
			body += sign;
			body += "\"}";
			
			params.add(new BasicNameValuePair("data",body));
			
			HttpEntity httpentity;
			// Starts as failure, so any caught exception or a non-200 status reports GETERROR.
			int statue = GETERROR; 
			try {
				httpentity = new UrlEncodedFormEntity(params,"UTF-8");
				httpRequest.setEntity(httpentity);
				HttpClient httpclient = new DefaultHttpClient(); 
				// Both the connect and the read timeout are six seconds.
				HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 6000);
				HttpConnectionParams.setSoTimeout(httpclient.getParams(), 6000);
				HttpResponse httpResponse = httpclient.execute(httpRequest); 
				
				String strResult;
				if(httpResponse.getStatusLine().getStatusCode()==200){
					strResult = EntityUtils.toString(httpResponse.getEntity());
					getUrlList(strResult);
					// Set even when parsing fails, since getUrlList catches its own JSONException.
					statue = GETSUCC;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			Message message = new Message();
			message.what = statue;
			handler.sendMessage(message);
			return null;
		}
		
		public void getUrlList(String body){
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(body);
				// The dataset sits four objects deep; a missing level throws here and leaves
				// picList and the paging state unchanged.
				JSONObject objectdataset = jsonObject.getJSONObject("data").getJSONObject("publicsrv").getJSONObject("beauty").getJSONObject("dataset");
				mIndex = objectdataset.getInt("index");
				hasMore = objectdataset.getInt("hasmore");
				// Index, hasmore and sign are stored before the items are read, so a failure
				// inside the loop still advances paging while keeping the records added so far.
				sign = objectdataset.getString("sign");
				JSONArray jsonArray = objectdataset.getJSONArray("items");
				for (int i = 0; i < jsonArray.length(); i++) {
					// A non-object entry, or an empty detail array, throws a JSONException, which ends
					// the list here like any other malformed reply.
					JSONObject item = jsonArray.getJSONObject(i);
					PicParm parm = new PicParm();
					parm.id = item.getInt("resid");
					parm.pic = item.getString("img");
					parm.width = item.getInt("width");
					parm.height = item.getInt("height");
					// The large picture comes from the first detail entry.
					JSONObject detail = item.getJSONArray("detail").getJSONObject(0);
					parm.bigpic = detail.getString("img");
					picList.add(parm);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public WaterScrollItems(Context context, String keyword,  RelativeLayout headBar, Button goTop){
		super(context);
		this.keyWord = keyword;
		this.context = context;
		this.topHeadBar = headBar;
		this.goTop = goTop;

		Screen_H = Constant.window_height;
		Screen_W = Constant.window_width;

		itemWidth = Screen_W/column_count;
		imageCount = 0; //reset imagecount
		this.context = context;
		
		waterfall_total = new LinearLayout(context);
		waterfall_container = new LinearLayout(context);
		
		waterfall_total.setOrientation(LinearLayout.VERTICAL);
		
		RelativeLayout.LayoutParams fillParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.setLayoutParams(fillParams);
		waterfall_total.setLayoutParams(fillParams);
		waterfall_container.setLayoutParams(containerParams);
		
		// The column row sits above the loading indicator added last, both stacked in the vertical
		// waterfall_total.
		waterfall_total.addView(waterfall_container);
		this.addView(waterfall_total);
		picList = new ArrayList<PicParm>();
		
		//scroll listener
		this.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onTop() {
			// scroll to top
			}

			@Override
			public void onScroll() {
			// scroll
			}

			// Reaching the bottom appends the next page, or starts a fetch if too few records are
			// buffered.
			@Override
			public void onBottom() {
				// scroll to bottom
				AddItemToTail();
			}

			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
			}
		});
		//scroll listener end
		
		waterfall_items = new ArrayList<LinearLayout>();
		
		//init container
		for (int i = 0; i < column_count; i++) {
			LinearLayout itemLayout = new LinearLayout(context);
			// Each column is itemWidth wide and grows with its content.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(itemWidth,LayoutParams.WRAP_CONTENT);
			itemLayout.setPadding(3, 3, 3, 3);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			itemLayout.setLayoutParams(param);
			waterfall_items.add(itemLayout);
			waterfall_container.addView(itemLayout);
		}
		//end container
		
		//loading item
		RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loading = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.listitemloading, null);
		loading.setLayoutParams(loadingParams);
		
		waterfall_total.addView(loading);
		//loading item end
	}
	
	@Override
	public void setVisibility(int ivisible){
		super.setVisibility(ivisible);
		// The first time the view is shown, it triggers the first load.
		if(ivisible==VISIBLE){
			if(imageCount==0)
				AddItemToTail();
		}
		// Publishes the placed count to Constant each time the view becomes visible.
		if(ivisible==VISIBLE){
			Constant.ImageCount = imageCount;
		}
	}
	
	private void getImageUrl(){
		if(!loadingUrl){
			loadingUrl = true;
			getImageUrlParam param = new getImageUrlParam();
			getImageUrlTask task = new getImageUrlTask(context,handler);
		    //执行
		    task.execute(param);
		}
	}
	
	private void AddItemToTail(){
		// A page is placed only when at least page_count records wait beyond imageCount; e.g. with
		// 100 fetched and 80 placed, 20 remain and a page is laid out, while with 90 placed only
		// 10 remain and a fetch starts instead.
		if((picList.size()-imageCount)>=page_count){
			// Continues the round-robin where the last page stopped; e.g. after 21 placed pictures
			// the next one goes to column 1.
			int columnIndex = imageCount%column_count;
			for(int i=0; i < page_count; i++){
				if(columnIndex >= column_count){
					columnIndex = 0;
				}
				if(imageCount >= picList.size()){
					getImageUrl();
					break;
				}
				AddTailImage(imageCount,columnIndex);
				columnIndex++;
				imageCount++;
			}
			// Saves the scroll offset in currentScroll and posts scrollCheckTask after 100 ms.
			currentScroll = this.getScrollY();
			this.postDelayed(scrollCheckTask, 100);
		}else{
			getImageUrl();
		}
	}
	
	private void AddTailImage(int offset,int columnIndex){
		VImageView item = (VImageView)LayoutInflater.from(context).inflate(R.layout.waterfallitem, null);
		item.setClickable(false);
		item.setBackgroundResource(R.color.white);
		
		// Keeps the picture's aspect ratio at column width, with float math so the ratio is not
		// truncated; e.g. a 600×900 record in a 540-pixel column gets a height of 810.
		int height = (int)(1.0F*picList.get(offset).height/picList.get(offset).width*itemWidth);
		LinearLayout.LayoutParams param  = new LinearLayout.LayoutParams(itemWidth, height);
		param.setMargins(0, 3, 0, 3);
		item.setLayoutParams(param);
		
		// The view joins its column before it is given its record and starts loading pictures.
		waterfall_items.get(columnIndex).addView(item);
		item.setPicParam(offset,picList,this);
		item.LoadDefault();
		picList.get(offset).LoadSmallPic();
		item.LoadNewPic();
	}

}
