/*
 * Touch-event gesture contract: feed events, ask whether scaling is under way, and register a
 * listener.
 */
package com.dorderio.parent.ui.workcircleImage;

import android.view.MotionEvent;

public interface GestureDetector {

	public boolean onTouchEvent(MotionEvent ev);
	
	public boolean isScaling();
	
	public void setOnGestureListener(OnGestureListener listener);
}
