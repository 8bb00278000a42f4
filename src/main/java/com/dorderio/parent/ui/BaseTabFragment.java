/*
 * Abstract base for tab pages: each has a title and a context, must react to being selected and to
 * the back key, and can fetch the application object through getApp.
 */
package com.dorderio.parent.ui;

import android.app.Fragment;
import android.content.Context;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.util.Utility;

public abstract  class BaseTabFragment extends Fragment {
        public String title="";
        public Context context;

        abstract  public  void onSelect();

        abstract public void onBackKey();

        public MeansApplication getApp(Context context) {
            return Utility.GetApplication(context);
        }
    }
