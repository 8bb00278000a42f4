/*
 * Builds the current user's side panel. Its view is inflated once and filled with the user's head
 * photo, motto and name, and the change-password row is hidden when the user has it disabled.
 * btnClick routes taps by view id to the settings, motto, password and photo screens, or to
 * quitting the app and switching accounts. Changing the photo is a result chain: the selector
 * returns the chosen files and the clip screen is launched with their paths. The clipped file is
 * then moved into the cache, announced by a local broadcast and uploaded on a worker thread.
 */
package com.dorderio.parent.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welroza.clippic.MainActivity;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.ui.set.ChangePassActivity;
import com.dorderio.parent.ui.set.SetCenterActivity;
import com.dorderio.parent.ui.set.SetMottoActivity;
import com.dorderio.parent.ui.widget.CircularImageView;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.ServiceHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class LeftFragment extends Fragment {

    /**
     * Set on the first onCreateView and used by every other method, so none of them may run before
     * the view is created.
     */
    MeansApplication app;
    private View currentView;

    public View getCurrentView() {
        return currentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused whenever the fragment's view is requested again, so
        // the show methods run only on first creation and must be called again to refresh it.
        if (currentView == null) {
            app = Utility.GetApplication(getActivity());
            currentView = inflater.inflate(R.layout.fragment_left, container, false);
            showPhoto();
            showMotto();
            showUserName();
            showChpwd();
        }
        return currentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
              //照片选取
              if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value() && data != null && data.getExtras() != null) {
                  //  取出结果照片列表
                  String type = data.getExtras().getString("type");
                  // Only selector results marked "clip" continue to the clip screen.
                  if (type != null && type.equals("clip")) {
                      @SuppressWarnings("unchecked")
                      List<PhotoModel> photoLists = (List<PhotoModel>) data.getExtras().getSerializable("photos");

                      if (photoLists == null || photoLists.isEmpty()) return;

                      // Each path gets a leading bar and substring(1) drops the first one, so
                      // paths "/a.jpg" and "/b.jpg" become "/a.jpg|/b.jpg".
                      StringBuffer sb = new StringBuffer();
                      for (PhotoModel photo : photoLists) {
                          sb.append("|" + photo.getOriginalPath());
                      }
                      if (!TextUtils.isEmpty(sb.toString())) {
                          String path = sb.toString().substring(1);
                          Intent i = new Intent(getActivity(), MainActivity.class);
                          i.putExtra("path", path);
                          // Returns here; the clipped image comes back later as a separate
                          // ClipPhoto result.
                          CommonUtils.launchActivityForResult(LeftFragment.this, i, MediaHelper.ActivityRequestCode.ClipPhoto.value());
                          return;
                      }
                  }
              }
            if (requestCode == MediaHelper.ActivityRequestCode.ClipPhoto.value()) {
                //在线程中处理文件，避免阻塞界面
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Moving the file and uploading it run on a new thread so the UI is not
                        // blocked; the broadcast carries the new head image's full path.
                        if (data != null) {
                            if (data.hasExtra("path")) {
                                String path = data.getExtras().getString("path");
                                String folder = FileHelper.getCacheDir("users/selfHead/");
                                // The cached file is named after the user id, so user 42 gets
                                // users/selfHead/42.timg, one fixed name per user.
                                String newFileName = app.getCurrentUser(false).getUser_id() + ".timg";
                                FileHelper.cutGeneralFile(path, folder, newFileName);

                        /* 通知界面图像文件变化 */
                                BroadcastHelper.getInstance().sendNativeBroadcast(getActivity(), "com.dorderio.parent.changeSelfHead", folder + newFileName);
                                // Uploaded under the "sys.userHead" key with a freshly generated
                                // GUID and the user's id.
                                IMHelper.uploadAttach(app, "sys.userHead", folder + newFileName, Utility.GetGUID(), app.getCurrentUser(false).getUser_id(), true);

                            }
                        }
                    }
                }).start();
            }
        }
    }

    public void showPhoto() {
        if (app.getCurrentUser(false) != null) {
            CircularImageView photo = (CircularImageView) currentView.findViewById(R.id.photo);
            ArrayList<Bitmap> photoList = new ArrayList<>();
            // The head bitmap is requested at 100 by 100 and passed as a one-element list, the
            // form CircularImageView takes.
            photoList.add(UserHelper.getUserHeader(app.getCurrentUser(false).getUser_id(), app, 100, 100));
            photo.setImageBitmaps(photoList);

        }

    }


    public void showMotto() {
        if (app.getCurrentUser(false) != null && app.getCurrentUser(false).getMotto() != null) {
            String mValue = app.getCurrentUser(false).getMotto();
            // An empty motto shows a prompt inviting the user to set one; a null motto leaves the
            // view's text as it is.
            if (mValue.equals("")) mValue = "您还没有设置个性签名，请点击这里设置";
            TextView motto = (TextView) currentView.findViewById(R.id.motto);
            motto.setText(mValue);
        }
    }

    public void showUserName() {
        if (app.getCurrentUser(false) != null && !TextUtils.isEmpty(app.getCurrentUser(false).getName())) {
            TextView  motto  = (TextView) currentView.findViewById(R.id.username);
             motto.setText(app.getCurrentUser(false).getName());
        }
    }

    public  void  showChpwd(){
        // A disable_chpwd value of 1 hides the change-password row, and any other value keeps it.
        if(app.getCurrentUser(false)!=null && app.getCurrentUser(false).getDisable_chpwd()==1){
            LinearLayout  line_changepass = (LinearLayout) currentView.findViewById(R.id.line_changepass);
            line_changepass.setVisibility(View.GONE);
        }

    }

    /**
     * Dispatches on the clicked view's id. Two ids each lead to the motto action and the photo
     * action, and any other id does nothing.
     */
    public void btnClick(View v) {
        if (v.getId() == R.id.line_set) {
            onSetClick();
        } else if (v.getId() == R.id.line_quit) {
            onQuitClick();
        } else if (v.getId() == R.id.line_logout) {
            onLogoutClick();
        } else if (v.getId() == R.id.line_motto || v.getId() == R.id.line_set_motto) {
            onMottoClick();
        } else if (v.getId() == R.id.line_changepass) {
            onChangePasswordClick();
        } else if (v.getId() == R.id.line_changephoto || v.getId() == R.id.photoframe) {
            onChangePhotoClick();
        }
    }

    public void onSetClick() {
        //设置
        CommonUtils.launchActivity(this, SetCenterActivity.class);

    }

    /**
     * Each step sits in its own try block, so a failure still lets the later steps run, ending
     * with System.exit to stop the process.
     */
    public void onQuitClick() {
        //结束APP
        try {
            ServiceHelper.stopFloatService(getActivity());
        /* 清空通知栏 */
            NotificationManager mn = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            mn.cancelAll();
            app.quit();
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        try {
            app.mainActivity.finish();
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        try {
            System.exit(0);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    public void onLogoutClick() {
        //切换账号

        if (ServiceHelper.isServiceWork(getActivity(), "com.dorderio.parent.ui.webrtc.FloatService")) {
            // Switching accounts is refused while FloatService runs, and a toast asks the user to
            // end the current call first.
            Toast.makeText(getActivity(), "切换账号前请先结束当前通话...", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
                NotificationManager mn = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                mn.cancelAll();
                app.mainActivity.finish();
            } catch (Exception ex) {
                Utility.DebugError(ex);
            }
            try {
                // The timer flag and token are cleared before logout, and the clearPrivateCache
                // broadcast lets other components drop the previous user's cached data.
                app.isTimer = false;
                app.QIAOMA_TOKEN = null;
                app.logout(true, null);
                BroadcastHelper.getInstance().sendNativeBroadcast(getActivity(), "com.dorderio.parent.clearPrivateCache",null);
            } catch (Exception e) {
                Utility.DebugError(e);
            }

    }

    public void onMottoClick() {
        //个性签名
        CommonUtils.launchActivity(this, SetMottoActivity.class);
    }

    public void onChangePasswordClick() {
        //修改密码
        CommonUtils.launchActivity(this, ChangePassActivity.class);
    }

    public void onChangePhotoClick() {

        // Starts the chain that comes back through onActivityResult, first as a PhotoSelector
        // result and then as ClipPhoto.
        MediaHelper.ClipPhoto(this);

    }
}
