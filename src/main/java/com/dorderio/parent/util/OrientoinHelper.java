/*
 * Listens to device rotation angles and locks the hosting Activity to whichever of four screen
 * orientations matches as the device turns. The context given must be an Activity, because each
 * change casts it to request the new orientation.
 */
package com.dorderio.parent.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

/**
 * 设置屏幕旋转监听,划到对应的横竖屏,会固定当前横竖屏
 *
 */
public class OrientoinHelper extends OrientationEventListener {
	private Context context;
	public OrientoinHelper(Context context) {
		super(context);
		this.context = context;
	}

	public OrientoinHelper(Context context, int rate) {
		super(context, rate);
		this.context = context;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		// Angles are bucketed by range: near 0 (below 45 or above 315) asks for portrait, 225 to
		// 315 for landscape, 45 to 135 for reverse landscape and 135 to 225 for reverse portrait.
		// Exact boundaries such as 45 or 315, and negative angles, match no branch and change
		// nothing.
		int screenOrientation = context.getResources().getConfiguration().orientation;
		if ((orientation >= 0 && orientation < 45) || orientation > 315) {
			if (screenOrientation != Configuration.ORIENTATION_PORTRAIT && orientation != 9) {
				((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else if (orientation > 225 && orientation < 315) {
			if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else if (orientation > 45 && orientation < 135) {
			if (screenOrientation != 8) {
				((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		} else if (orientation > 135 && orientation < 225) {
			if (screenOrientation != 9) {
				((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
		}
	}
}
