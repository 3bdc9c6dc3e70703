/*
 * This class blinks the camera flash on a worker thread through the old Camera API, as one shared
 * instance. Callers set the on and off times, the repeat count and the normal-mode flag through
 * getInstance, then hand the instance to a Thread. run claims the loop and opens the camera. It
 * toggles torch mode with sleeps until stop is called or the repeat cycles finish, then turns the
 * flash off and releases the camera. stop only sets a flag, so the loop ends after its current
 * sleep.
 */
package com.calvatia.ringing.flashlight;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.SystemClock;

import com.calvatia.ringing.flashlight.util.Logcat;

import java.io.IOException;

public class FlashManager implements Runnable{
	
private Camera camera;
    private boolean isFlashOn=false;
	private CameraManager camManager;
	private Camera.Parameters params;
	private int time_on = 200;
	private int time_off = 200;
	private int repeat = 0;
	private boolean isNormalMode;
	private int countNormalMode;
	private Camera.Parameters parameters;
	/**
	 * True means no loop is running. It is volatile so that a stop from another thread is seen by
	 * the looping thread.
	 */
	private volatile boolean mFinished = true;
	public volatile boolean done = true;
	private Context context;

	   public int getTime_on() {
		return time_on;
	}
	public void setTime_on(int time_on) {
		this.time_on = time_on;
	}
	public int getTime_off() {
		return time_off;
	}
	public void setTime_off(int time_off) {
		this.time_off = time_off;
	}
	public int getRepeat() {
		return repeat;
	}
	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}
   public boolean isNormalMode() {
	   return isNormalMode;
   }

   public void setNormalMode(boolean normalMode) {
	   isNormalMode = normalMode;
   }
   public void increaseCountNormalMode() {
	   countNormalMode++;
   }
   public int getCountNormalMode() {
	   return  countNormalMode;
   }

	/**
	 * @param on interval, off interval, repeat times
	 */
	public static FlashManager getInstance(int on, int off, int repeat, boolean isNormalMode) {
		if(instance == null) {
			instance = new FlashManager();
		}

		instance.setNormalMode(isNormalMode);
		instance.setTime_on(on);
		instance.setTime_off(off);
		instance.setRepeat(repeat);

		return instance;
	}

	public static FlashManager getInstance() {
		if(instance == null) {
			instance = new FlashManager();
		}
		return instance;
	}

	/**
	 * These 500 ms defaults replace the 200 ms field initializers.
	 */
	private FlashManager() {
		time_on = 500;
		time_off = 500;
		repeat = 0;
	}

	private FlashManager(int on, int off, int repeat) {
		Logcat.v("Flash: on "+on+" off "+off+" repeat "+repeat);
		this.time_on = on;
		this.time_off = off;
		this.repeat = repeat;
	}

	 public void run() {
		 	// If another thread already runs the loop, this call returns at once without touching
		 	// the camera.
		 	if(claimLoop())
			{
				Logcat.v("Flash run: on "+time_on+" off "+time_off+" repeat "+repeat);
				getCamera();
				// With repeat 0, blinking continues until stop. With on 300, off 700 and repeat 3,
				// the loop lasts about three seconds.
				if (repeat == 0) {
					while (!mFinished) {
						turnOnFlash();
						SystemClock.sleep(time_on);
						turnOffFlash();
						SystemClock.sleep(time_off);
					}
				} else {
					// A negative repeat runs no cycles and goes straight to cleanup.
					for (int i = 0; i < repeat; i++) {
						// This check runs between full cycles, so a stop takes effect after up to
						// one on plus one off interval.
						if (mFinished)
							break;
						turnOnFlash();
						SystemClock.sleep(time_on);
						turnOffFlash();
						SystemClock.sleep(time_off);
					}
				}
				// This makes sure the light ends off, even when stop arrived during the loop.
				turnOffFlash();
				if (camera != null) {
					try {
						camera.stopPreview();
					} catch (RuntimeException re) {

					}

					try {
						camera.release();
						camera = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Releasing the claim here lets the next run start a new loop.
				mFinished = true;
			}
	}
	public void turnOnFlash() {
	       // The isFlashOn guard skips setParameters when the torch is already in the requested
	       // state.
	       if(!isFlashOn)
	         {       	  
	        	 // When the camera failed to open, the on and off calls return silently while the
	        	 // loop still sleeps through its timing.
	        	 if(camera==null||params==null)
	        	 {
	        		 Logcat.v("camera on == null");
	        		 return;
	        	 }
	      try{
	    	  params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	          camera.setParameters(params);
	          isFlashOn = true;
	       }
	        catch(RuntimeException ex){
	          	ex.printStackTrace();
	           }	          
	         }
	}
	  public void turnOffFlash() {
	       if(isFlashOn)
	         {        		  
	        	 if(camera==null||params==null)
	        	 {
	        		 Logcat.v("camera off == null");
	        		 return;
	        	 }
	          try{
	        	  params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	              camera.setParameters(params);
	              isFlashOn = false;
	            }
	        catch(RuntimeException ex){
	              ex.printStackTrace();
	        	    }
	           }
	     }
	      private void getCamera() {
	    	  
	    	  Logcat.v("Get camera");
	    		// Any camera left from an earlier run is released before a new one is opened.
	    		if (camera != null) {
	     		   try {
	     			   camera.release();
	     			   camera = null;
	     		   } catch (Exception e) {
	     			   e.printStackTrace();
	     		   }
	     	   }

	    	  if (camera == null) {
	    			try {
	    				camera = Camera.open();
	    				params = camera.getParameters();
	    				// Nexus models get an off-screen SurfaceTexture set as the preview target
	    				// before the preview starts.
	    				if(Build.MODEL.contains("Nexus")){
	    					try {

								camera.setPreviewTexture(new SurfaceTexture(0));
	    					} catch (IOException ex) {}
	    				}
						camera.startPreview();
	    			} catch (RuntimeException e) {
	    				e.printStackTrace();
	    			}
	    		}

	 }

	/**
	 * The running loop sees the flag and winds down on its own thread; the normal-mode counter is
	 * reset here too.
	 */
	public void stop() {
		Logcat.v("Flash stop");
		mFinished = true;
		countNormalMode = 0;
	}

	/** Checks that no loop runs and marks one running, in one step, so only one thread wins. */
	private synchronized boolean claimLoop() {
		boolean free = mFinished;
		mFinished = false;
		return free;
	}

	public boolean isRunning() {
		return !mFinished;
	}

	public static FlashManager instance;

}
