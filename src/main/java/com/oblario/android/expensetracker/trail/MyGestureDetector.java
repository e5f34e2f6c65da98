/*
 * Sorts a fling gesture into one of four directions and records the result in public boolean
 * fields for a caller to read. A fling that drifts too far on both axes, or is too short or too
 * slow, sets nothing.
 */
package com.oblario.android.expensetracker.trail;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener { 
    /**
     * Distances are in pixels, and the velocity limit is in pixels per second as GestureDetector
     * reports it. For example, a 150 px drag passes the 120 px minimum.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 100;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;
    
    /**
     * This class only ever sets these flags to true.
     */
    public boolean isLeftSwipe=false;
    public boolean isRightSwipe=false;
    
    public boolean isUpSwipe=false;
    public boolean isDownSwipe=false;
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) 
    {
    	Log.i("DD","Swipeeee");    	
        try 
        {            
            // A fling that drifts more than 100 px on both axes counts as no swipe at all.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH && Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH)
            {
            	// Too far off the path, not a swipe
            }
            else       
	            // right to left swipe
	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
	            {
	            	// For example, a fling from x 400 to x 250 gives 150 > 120, and with velocityX
	            	// of -500 its absolute value is over 100, so the fling counts as a left swipe.
	            	isLeftSwipe=true;
		            
	            }  
	            else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
            	{
            		isRightSwipe=true;
		            
		        }        
            	else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) 
            	{
            		// The vertical checks run only when neither horizontal check passed. So a
            		// fling with dx 150 and dy 90 counts as horizontal, while one with dx 90 and
            		// dy 150 can count as up or down.
            		isUpSwipe=true;
		        }             
            	else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
            	{
            		isDownSwipe=true;
		        }
        } 
        catch (Exception e) 
        {
            //ignore
        }
        // Returning false reports the fling as not consumed, including after a flag was set or an
        // exception was swallowed.
        return false;
    }
}
