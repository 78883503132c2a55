/*
 * Draws a looping arrow animation between a center picture and a phone picture on a SurfaceView.
 * init decodes the bitmaps and registers the view as its own surface callback, and surfaceCreated
 * stores the holder. surfaceChanged records the horizontal center and posts mRunnable, which draws
 * one of five frames and reposts itself every 200 ms while a holder is set. stopThread, which
 * surfaceDestroyed calls, cancels the pending tick and clears the Handler and the holder.
 */
package omms.com.hamoride.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import omms.com.hamoride.R;
import omms.com.hamoride.utils.LogUtils;

public class ProgressReadyToStartView  extends SurfaceView implements SurfaceHolder.Callback2 {
	public static final String TAG = "ProgressReadyToStartView";
	
	/**
	 * Both lists are indexed by frames 0 to 4. The up list is filled from resource 05 down to 01,
	 * so the up arrow steps through its images in reverse while the down arrow steps forward.
	 */
	private List<Bitmap> arrowUpBitmapList;
	private List<Bitmap> arrowDownBitmapList;
	private Bitmap mCenterImageBitmap;
	private Bitmap mSpImageBitmap;
	private int mCenterX = 0;

	/**
	 * Counts ticks since the last surfaceChanged; only its value modulo 5 picks a frame.
	 */
	private int mPos = 0;
	private Handler mHandler;
	private SurfaceHolder mHolder;

	public ProgressReadyToStartView(Context context) {
		super(context);
		init();
	}

	public ProgressReadyToStartView(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}
	
	public ProgressReadyToStartView(Context context, AttributeSet attr, int style) {
		super(context, attr, style);
		init();
	}

	private synchronized void setHolder(SurfaceHolder holder) {
		this.mHolder = holder;
	}

	private synchronized SurfaceHolder getSurfaceHolder() {
		return this.mHolder;
	}

	private void init() {
		arrowUpBitmapList = new ArrayList<Bitmap>();
		Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.animation_icon_arrowup01);
		Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.animation_icon_arrowup02);
		Bitmap bmp3 = BitmapFactory.decodeResource(getResources(), R.drawable.animation_icon_arrowup03);
		Bitmap bmp4 = BitmapFactory.decodeResource(getResources(), R.drawable.animation_icon_arrowup04);
		Bitmap bmp5 = BitmapFactory.decodeResource(getResources(), R.drawable.animation_icon_arrowup05);

		arrowUpBitmapList.add(bmp5);
		arrowUpBitmapList.add(bmp4);
		arrowUpBitmapList.add(bmp3);
		arrowUpBitmapList.add(bmp2);
		arrowUpBitmapList.add(bmp1);

		arrowDownBitmapList = new ArrayList<Bitmap>();
		bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.animation_icon_arrowbottom01);
		bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.animation_icon_arrowbottom02);
		bmp3 = BitmapFactory.decodeResource(getResources(), R.drawable.animation_icon_arrowbottom03);
		bmp4 = BitmapFactory.decodeResource(getResources(), R.drawable.animation_icon_arrowbottom04);
		bmp5 = BitmapFactory.decodeResource(getResources(), R.drawable.animation_icon_arrowbottom05);
		
		arrowDownBitmapList.add(bmp1);
		arrowDownBitmapList.add(bmp2);
		arrowDownBitmapList.add(bmp3);
		arrowDownBitmapList.add(bmp4);
		arrowDownBitmapList.add(bmp5);

		mCenterImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.animation_icon_ev);
		mSpImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_smart_phone);
		mHandler = new Handler();
		// Puts the surface above the window, so the drawn frames are not covered by other views.
		setZOrderOnTop(true);
		getHolder().addCallback(this);
	}

	private Runnable mRunnable = new Runnable() {
		public void run() {
			// Dropping any queued copy first keeps at most one tick pending.
			mHandler.removeCallbacks(mRunnable);
			SurfaceHolder surfaceHolder = getSurfaceHolder();
			// A null holder means the surface is gone or stopThread ran, so the loop ends without
			// rescheduling.
			if (surfaceHolder != null) {
				// For example, mPos 7 draws frame 2; at 200 ms per tick, all five frames play once
				// per second.
				drawProgress(mPos % 5);
				mPos++;
				mHandler.postDelayed(mRunnable, 200);
			}
		}
	};

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		LogUtils.d(TAG, "surfaceChanged()");
		// A 1080-pixel-wide surface gives a center of 540, and every drawing position is measured
		// from it.
		mCenterX = w/2;
		mPos = 0;
		// mHandler is null after stopThread, so it is created again before the loop restarts.
		if(mHandler == null){
			mHandler = new Handler();
		}
		// Removing before posting restarts the loop with a single tick, even if surfaceChanged
		// fires again while the loop is running.
		if(mHandler != null){
			mHandler.removeCallbacks(mRunnable);
			mHandler.post(mRunnable);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		LogUtils.d(TAG, "surfaceCreated()");
		setHolder(holder);
	}

	public void surfaceDestroyed(SurfaceHolder arg0) {
		LogUtils.d(TAG, "surfaceDestroyed()");
		stopThread();
	}

	public void surfaceRedrawNeeded(SurfaceHolder arg0) {
		LogUtils.d(TAG, "surfaceRedrawNeeded()");
	}

	private void drawProgress(int pos) {
		LogUtils.d(TAG, "drawProgress(" + pos + ")");
		Canvas canvas = null;
		Paint paint = new Paint();

		paint.setColor(Color.WHITE);
		try {
			synchronized (this.mHolder) {
				canvas = this.mHolder.lockCanvas();
				// lockCanvas can return null when the surface is not ready, and then the frame is
				// skipped.
				if (canvas != null) {
					canvas.drawColor(Color.WHITE); 
					Bitmap arrowUp = arrowUpBitmapList.get(pos);
					Bitmap arrowDown = arrowDownBitmapList.get(pos);

					canvas.drawBitmap(mCenterImageBitmap, mCenterX - mCenterImageBitmap.getWidth()/2, 70, paint);
					// The up arrow ends at the center line and the down arrow starts there, so the
					// two sit side by side; the y positions 70, 300 and 550 are raw pixels.
					canvas.drawBitmap(arrowUp, mCenterX - arrowUp.getWidth(), 300, paint);
					canvas.drawBitmap(arrowDown, mCenterX, 300, paint);
					canvas.drawBitmap(mSpImageBitmap, mCenterX - mSpImageBitmap.getWidth()/2, 550, paint); 
				}
			}
		}finally {
			if (canvas != null && this.mHolder != null) {
				this.mHolder.unlockCanvasAndPost(canvas);
			}
		}
	}
	/**
	 * mHandler is cleared here and created again on the next surface change.
	 */
	public void stopThread() {
		LogUtils.d(TAG, "stopThread()");
		if(mHandler != null){
			mHandler.removeCallbacks(mRunnable);
		}
		mHandler = null;
		setHolder(null);
	}
}
