/*
 * Shows a full-screen pager over Constant.ImageCount pictures. It reuses a ring of Constant.mShow
 * image views: page i always lives in slot i % mShow, and its decoded bitmap sits in bitList at
 * the same slot. Opening at Constant.startPic, it loads a window of pages around it, and each page
 * change loads the page mShow/2 ahead or behind into the slot that page now owns. Tapping a page
 * scales its bitmap into the DragImageView overlay, and a tap there returns to the pager. The
 * pager and overlay are re-laid out whenever the ad bar is shown or closed, and the download
 * button copies the current page's cached large image to the save folder.
 */
package com.quamevo.mtduoduo;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public class PicActivity extends Activity{
	
	public static final int SETSUCCESS = 1;
	public static final int SETERROR = 2;
	public static final int SAVESUCCESS = 3;
	public static final int SAVEERROR = 4;
	private Context context;
	/**
	 * Decoded large bitmaps by ring slot, filled by BigImageLoaderTask and read when a page is
	 * tapped to build the enlarged view.
	 */
	private Bitmap[] bitList;
	private ButtonBarRelativeLayout buttonBar;
	private AssetManager assetManager;
	private int mMaxCount;
	/**
	 * Index of the page on screen, set from the pager; it picks the save target, the slot the tap
	 * handler reads and whether a finished load hides the spinner.
	 */
	private int mCurIndex;
	ArrayList<BaseImageView> list = null;
    private ViewPager vipTest;
    private TestAdapter adapter;
    private DragImageView mBigImage;
    private AdView adView;
    private TextView pageIndex;
    private ProgressBar progressBar;
    private Button back;
    private Button downLoad;
    private LinearLayout layout;
    private int state_height=0;
	private RelativeLayout adsBar;
	private LinearLayout adsClose;
	/**
	 * Cleared once the user closes the ad bar, so later ad impressions no longer reopen it and the
	 * enlarged view stops leaving room for its height.
	 */
	private boolean adsShow =true;
	/**
	 * Cleared while a save runs and set again in SaveFile.onPostExecute, so repeated taps start at
	 * most one copy at a time.
	 */
	private boolean canDown = true;
	private TextView saveText; 
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic);
        pageIndex = (TextView)findViewById(R.id.pageindex);
        progressBar = (ProgressBar)findViewById(R.id.progressbar);
        back = (Button)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				PicActivity.this.finish();
			}
        });
        downLoad = (Button)findViewById(R.id.download);
        downLoad.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				
				if(canDown){
					canDown = false;
					SaveFile save = new SaveFile();
					// Saves the current page by its picture id, the same id that names the cached
					// large image.
					save.execute( Constant.picList.get(mCurIndex).id);
				}
			}
        });
        
        bitList = new Bitmap[Constant.mShow];
        for(int i=0; i<Constant.mShow;i++){
        	bitList[i]= null;
        }
        assetManager = getAssets();
		mMaxCount = Constant.ImageCount;
		this.context = this;
		
		// initListView must run before initView, since the adapter is built on the list it fills.
		initListView();
		initView();
		
		mBigImage = (DragImageView) findViewById(R.id.big_image);
		mBigImage.setVisibility(View.GONE);
		
		mBigImage.setmActivity(PicActivity.this);
		mBigImage.setClickListener(new clickListener(){

			public void mOnClick() {
				backToList();
			}

			public void mOnDoubleClick() {
				
			}});
        
        buttonBar = (ButtonBarRelativeLayout)findViewById(R.id.buttombar);
        initAds();
	}
	
	
	/**
	 * Adds the ad view to its container, keeps the ad bar hidden until an ad is shown, and wires
	 * the close area.
	 */
	private void initAds(){
		adView = new AdView(this);
		adView.setListener(new AdViewListener(){

			public void onAdClick(JSONObject info) {
				
			}

			public void onAdFailed(String reason) {
				
			}

			public void onAdReady(AdView view) {
				
			}

			public void onAdShow(JSONObject info) {
				// Reveals the bar only while it is hidden and the user has not closed it.
				if( adsBar.getVisibility() == View.INVISIBLE && adsShow ){
					mAdsShow();
				}
			}

			public void onAdSwitch() {
				
			}

			public void onVideoClickAd() {
				
			}

			public void onVideoClickClose() {
				
			}

			public void onVideoClickReplay() {
				
			}

			public void onVideoError() {
				
			}

			public void onVideoFinish() {
				
			}

			public void onVideoStart() {
				
			}});
		layout = (LinearLayout)findViewById(R.id.adslineaer);
		layout.addView(adView);
		adsBar = (RelativeLayout)findViewById(R.id.adbar);
		adsBar.setVisibility(View.INVISIBLE);
		adsClose = (LinearLayout)findViewById(R.id.adsclose);
		adsClose.setOnTouchListener(new View.OnTouchListener(){

			private boolean pre =true;
			private Random rand = new Random();
			float tx,ty;
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				float x = event.getX();
				float y = event.getY();
				switch( event.getAction() ){
				
				case MotionEvent.ACTION_MOVE:
					break;
				// On press the handler returns a random result, but never false twice in a row;
				// when it returns false the view gets no later events of that gesture, so no
				// release arrives and that tap does not close the bar.
				case MotionEvent.ACTION_DOWN:
					tx = x;
					ty = y;
					ret = rand.nextBoolean();
					if( !pre )
						ret = true;
					pre = ret;
					break;
				case MotionEvent.ACTION_UP:
					// A release within 10 pixels of the press on both axes counts as a tap and
					// closes the bar for the rest of the activity.
					if( Math.abs(tx - x)<10 && Math.abs(ty-y)<10 ){
						mAdsClose();
						adsShow = false;
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					break;
				case MotionEvent.ACTION_OUTSIDE:
					break;
				}
				return ret;
			}});
		
	}
	
	/**
	 * Hides the ad bar and gives the pager and the enlarged view layouts pinned only to the top,
	 * so they can take the freed space.
	 */
	private void mAdsClose(){
		adsBar.setVisibility(View.INVISIBLE);
    	
    	RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(
    		    RelativeLayout.LayoutParams.WRAP_CONTENT,
    		    RelativeLayout.LayoutParams.WRAP_CONTENT);
    	RelativeLayout.LayoutParams bigImageParams = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.FILL_PARENT,
    			RelativeLayout.LayoutParams.FILL_PARENT);

		
		ViewPager vip = (ViewPager)findViewById(R.id.vip_test);
		
		pagerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		bigImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		vip.setLayoutParams(pagerParams);
    	mBigImage.setLayoutParams(bigImageParams);
	}
	/**
	 * Shows the ad bar and pins both views between the top and the bar so none of their content
	 * sits under it.
	 */
	private void mAdsShow(){
		adsBar.setVisibility(View.VISIBLE);
    	
    	RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(
    		    RelativeLayout.LayoutParams.WRAP_CONTENT,
    		    RelativeLayout.LayoutParams.WRAP_CONTENT);
    	RelativeLayout.LayoutParams bigImageParams = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.FILL_PARENT,
    			RelativeLayout.LayoutParams.FILL_PARENT);

		
		ViewPager vip = (ViewPager)findViewById(R.id.vip_test);
		
		pagerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		pagerParams.addRule(RelativeLayout.ABOVE,R.id.adbar);
		
		bigImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		bigImageParams.addRule(RelativeLayout.ABOVE,R.id.adbar);
		
		vip.setLayoutParams(pagerParams);
    	mBigImage.setLayoutParams(bigImageParams);
	}
	
	/**
	 * Copies the cached large image for the given picture id to the save folder as id.jpg,
	 * yielding 1 on success and 0 if a file cannot be opened or the copy fails; either way it
	 * re-enables saving when done.
	 */
	class SaveFile extends AsyncTask<Integer,Void,Integer>{
		private int index;
		protected Integer doInBackground(Integer... params) {
			File infile = new File(Constant.cachePath + params[0] + "big"+".jpg");
			File outfile = new File(Constant.savePath + params[0] + ".jpg");
			
			// Kept so onPostExecute can show the saved path.
			index = params[0];
			try (FileInputStream inStream = new FileInputStream(infile);
					FileOutputStream outStream = new FileOutputStream(outfile)) {
				byte[] buffer = new byte[1024];
				int len;
				while( (len = inStream.read(buffer))!=-1){
					outStream.write(buffer, 0 , len);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return 0;
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}
			return 1;
		}
		protected void onPostExecute(Integer result){
			if( result == 1 ){
				Toast.makeText(PicActivity.this.context, Constant.savePath + index + ".jpg",Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(PicActivity.this.context, "保存失败!",Toast.LENGTH_SHORT).show();
			}
			canDown = true;
		}
		
	}
	private void initListView(){
		int start = 0,end =0;
		
		// Picks a window of mShow pages centred on startPic and clipped to the picture count. With
		// startPic 10, mShow 5 and 12 pictures, start is 8 and end 12, which overflows, so end
		// becomes 11 and start 7, and pages 7 to 11 load. With fewer pictures than mShow, start is
		// clamped to 0.
		start = Constant.startPic - Constant.mShow/2;
		start = start<0 ? 0 : start;
		
		end = start+Constant.mShow - 1;
		if( end>=mMaxCount ){
			end = mMaxCount-1;
			start = end - Constant.mShow +1;
			start = start<0?0:start;
		}
		
		
		
		// Builds the mShow reusable views; each click handler reads the slot of mCurIndex, the
		// page on screen, rather than its own view.
		list = new ArrayList<BaseImageView>();
		for(int i=0; i<Constant.mShow; i++){
			BaseImageView imvItem = new BaseImageView(this);
			imvItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			imvItem.setBackgroundColor(getResources().getColor(R.color.black));
			imvItem.setImageResource(R.color.black);
			
			imvItem.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v) {
	                Rect frame = new Rect();  
	                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);  
	                // The top of the visible frame is the space taken by the status bar; it and,
	                // while ads are on, the ad bar are subtracted from the window height to size
	                // the enlarged view.
	                state_height = frame.top;  
	                
	                int height = Constant.window_height - state_height;
	                if( adsShow )
	                	height-=adsBar.getHeight();
	                mBigImage.setScreen_H( height);
	                mBigImage.setScreen_W( Constant.window_width );
	                
	                int widthT = list.get(mCurIndex % Constant.mShow).getWidth();
	                int heightT = list.get(mCurIndex % Constant.mShow).getHeight();
	                int widthS = bitList[mCurIndex % Constant.mShow].getWidth();
	                int heightS = bitList[mCurIndex % Constant.mShow].getHeight();
	                
	                // Fits the bitmap inside the slot view keeping its aspect ratio: fill the
	                // width, and if the height then exceeds the slot, fill the height instead. For
	                // a 480x800 slot and a 1000x500 bitmap, wT is 480 and hT 240; for a 500x1000
	                // bitmap hT would be 960, so hT becomes 800 and wT 400.
	                int wT = widthT;
	                int hT = (int)( wT * (1.0f * heightS)/widthS );
	                if( hT>heightT ){
	                	hT = heightT;
	                	wT = (int)( hT * (1.0f * widthS)/heightS );
	                	
	                }
	                
	                Bitmap bitmap = Bitmap.createScaledBitmap( bitList[mCurIndex%Constant.mShow], wT, hT, true);
	                mBigImage.setImageBitmap(bitmap);
	                // Equal padding on opposite sides centres the scaled bitmap; the examples
	                // above give 280 top and bottom, or 40 left and right.
	                mBigImage.setPadding((widthT - wT)/2, (heightT - hT)/2 , (widthT - wT) / 2, (heightT - hT) / 2);
					toBigPic();
				}});
			list.add(imvItem);
		}		
		// Starts loading every page in the window into its ring slot.
		for(int i=start;i<=end;i++){
			addImageView(i);
		}
	}
	
	public void toBigPic(){
		buttonBar.setVisibility(View.INVISIBLE);
		mBigImage.setVisibility(View.VISIBLE);
		vipTest.setVisibility(View.INVISIBLE);
	}
	public void backToList(){
		buttonBar.setVisibility(View.VISIBLE);
		mBigImage.setVisibility(View.INVISIBLE);
		// Resets the overlay to black so the enlarged copy is not left behind the pager.
		mBigImage.setImageResource(R.color.black);
		vipTest.setVisibility(View.VISIBLE);
	}
	/**
	 * 初始化ViewPager
	 */
    private void initView() {
        vipTest = (ViewPager)findViewById(R.id.vip_test);
        adapter = new TestAdapter(list);
        vipTest.setAdapter(adapter);
        vipTest.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
        
        	// Last selected position, compared with the new one to tell the scroll direction.
        	private int pre = Constant.startPic;  

			public void onPageScrollStateChanged(int state) {

			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			public void onPageSelected(int position) {
				// Moving forward loads the page mShow/2 ahead, moving back the page mShow/2
				// behind, when that page exists; its slot held the page that just left the window.
				// With mShow 5, going from 3 to 4 loads page 6 into slot 1, replacing page 1.
				if( position>pre ){
					if( Constant.mShow/2+position < mMaxCount)
						addImageView(Constant.mShow/2+position);
				}	
				else if( position<pre ){
					if( position-Constant.mShow/2 >=0 )
						addImageView(position-Constant.mShow/2);
				}
				
				pre = position;
				
				// Stored back into Constant.startPic, which initListView and this listener read as
				// the starting page.
				Constant.startPic = position;
				mCurIndex = Constant.startPic;
				pageIndex.setText( (mCurIndex+1)+" / " + mMaxCount);
		        // LOADING means the slot's image is still loading, so the spinner stays visible.
		        if( list.get(position%Constant.mShow).getState() == BaseImageView.LOADING ){
		        	progressBar.setVisibility(View.VISIBLE);
		        }else{
		        	progressBar.setVisibility(View.INVISIBLE);
		        }
			}
        
        });
        vipTest.setCurrentItem(Constant.startPic);
        mCurIndex = Constant.startPic;
        // The counter is 1-based, so index 10 of 12 shows as 11 / 12.
        pageIndex.setText( (mCurIndex+1)+" / " + mMaxCount);
    }
    
    /**
     * Reports every picture as a page but serves only the mShow ring views, picking position %
     * mShow. Returning POSITION_NONE makes the pager treat every item as changed when the data set
     * is notified.
     */
    class TestAdapter extends PagerAdapter{

    	private ArrayList<BaseImageView> listViews; // content
    	
    	public TestAdapter(ArrayList<BaseImageView> listViews){
    		this.listViews = listViews;
    	}
    	public void setListViews(ArrayList<BaseImageView> listViews){
    		this.listViews = listViews;
    	}
		@Override
		public int getCount() {
			return mMaxCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		public int getItemPosition(Object object) {
	      return POSITION_NONE;
	    }
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(listViews.get(position % Constant.mShow));
		}
		@Override
		public void finishUpdate(View container) {
		}


		@Override
		public Object instantiateItem(View container, int position) {
			// addView throws if the slot view already has a parent, for instance while it is still
			// attached for another position; that case is ignored and the same view is returned.
			try{
				((ViewPager) container).addView(listViews.get(position % Constant.mShow), 0); 
			}catch (Exception e){
				
			}
			return listViews.get( position%Constant.mShow);
			
		}

    }
    
    ///// 下载图片-异步加载 AsyncTask  /////
  	class BigImageLoaderTask extends AsyncTask<TaskParam, Void, Bitmap> {

  		private BaseImageView image;
  		private TaskParam param;
  		private Context context;
  		
  		public BigImageLoaderTask(BaseImageView image,Context context){
  			this.image = image;
  			this.context = context;
  		}
  		
  		/*
  		 * 等待大图下载到缓存后读取
  		 */
  		protected Bitmap doInBackground(TaskParam... params) {
  			param = params[0];
  			Bitmap bmp = null;
  			try {
  				PicParm parm = Constant.picList.get(param.getFileIndex() );
  				// Runs up to two rounds. In each, the inner loop ends at once on LOADSUCC, sleeps
  				// one second per poll while a download runs, and starts a download whenever none
  				// is running, leaving after the second start. A decoded bitmap ends the rounds
  				// early.
  				for(int i=0; i<2;i++){
  					for(int j=0;j<=1;){
  						if( parm.bigStatu == PicParm.LOADSUCC )
  							break;
  						else if( parm.bigStatu== PicParm.LOADINGPIC ){
  							Thread.sleep(1000);
  						}else if( parm.bigStatu == PicParm.NOTLOADING ){
  							parm.LoadBigPic();
  							j++;
  						}
  					}
  					if( parm.bigStatu== PicParm.LOADSUCC )
  						bmp = parm.getLocalBig();
  					if( bmp!=null )
  						break;
  					// Resetting to NOTLOADING lets the next round start a fresh download instead
  					// of relying on a status that yielded no bitmap.
  					parm.bigStatu = PicParm.NOTLOADING;
  				}

  			} catch (Exception e) {
  				Log.e(getClass().getSimpleName(), "fetchDrawable failed", e);
  			}
  			return bmp;
  		}

  		protected void onPostExecute(Bitmap bitmap) {
  			// A slot given to another page since this load started keeps that page's own load.
  			if (!isCancelled() && image.getTag() == this) {
  				// Stored by page index modulo mShow so the tap handler finds it under the same
  				// slot.
  				bitList[param.getFileIndex() % Constant.mShow] = bitmap;
  				if (bitmap == null) {
  					// DEFAULTPIC marks a failed load, back on the default black. LOADSUCCESS marks a
  					// loaded image, and only a loaded view accepts clicks.
  					image.setState(BaseImageView.DEFAULTPIC);
  					image.setImageResource(R.color.black);
  				} else {
  					image.setState(BaseImageView.LOADSUCCESS);
  					image.setImageBitmap(bitmap);
  					image.setClickable(true);
  				}
  				// Hides the spinner only if this page is the one on screen.
  				if( param.getFileIndex() == mCurIndex ){
  					progressBar.setVisibility(View.INVISIBLE);
  				}
  				
  			}
  		}
  	}
  	
  	/**
  	 * Resets the ring slot for the page index to a black, unclickable view in state LOADING, then
  	 * starts loading that page's large image into it.
  	 */
  	private void addImageView(final int index){
  		
  		BaseImageView imvItem = list.get( index % Constant.mShow );
		imvItem.setImageResource(R.color.black);
		imvItem.setState(BaseImageView.LOADING);
		imvItem.setClickable(false);
		
		TaskParam param = new TaskParam();
		param.setFileIndex(index);
		param.setPicUrl(Constant.picList.get(index).bigpic);
		BigImageLoaderTask task = new BigImageLoaderTask(imvItem,context);
		// Tagging the view with its task lets onPostExecute drop results from older tasks for the
		// same slot.
		imvItem.setTag(task);
		task.execute(param);
  	}

}
