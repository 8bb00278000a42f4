/*
 * Shows an ongoing WebRTC call in a small draggable overlay window. onCreate sizes the window,
 * adds the inflated view to it, and after a short delay moves the shared client's remote and local
 * video onto renderers drawn in this window's GLSurfaceView, or shows the audio panel when the
 * call is not video. Tapping the window, or the client reporting a quit, pauses the client,
 * reopens the conversation screen with the client's stored call parameters and stops the service,
 * whose onDestroy removes the overlay. The client is given this service in its constructor, and of
 * the listener callbacks only onQuit and onUpdateTime have bodies.
 */
package com.dorderio.parent.ui.webrtc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.util.ApplicationHelper;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoTrack;

public class FloatService extends Service implements AndroidWebRtcClient.RtcListener  {
    private static final String TAG = "FloatService";
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams wmParams;
    private View mFloatView;
    private TextView tv_time;
    private Handler handler;
    private GLSurfaceView glsf;
    private int mFloatWinWidth, mFloatWinHeight;
    /**
     * Starting offsets of the window from the top and right screen edges in pixels, copied into
     * wmParams.y and wmParams.x.
     */
    private int mFloatWinMarginTop = 50, mFloatWinMarginRight = 30;
    private AndroidWebRtcClient client;
    // 悬浮窗口最后点击屏幕的位置和器偏移量
    private int mLastX = 0, mLastY = 0;
    // 悬浮窗口前开始移动的位置
    private int mStartX = 0, mStartY = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler is created on the main thread here, so every Runnable later posted to it,
        // including the timer text updates and the delayed renderer swap, runs on the UI thread.
        handler = new Handler();
        client = new AndroidWebRtcClient(this);
        createWindowManager();
        createFloatView();
    }

    private void createWindowManager() {
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metric);
        // Width is 80% of the screen width divided by three, and height keeps a 3:4 ratio; on a
        // 1080 px wide screen that is 1080*0.8/3 = 288 by 288*4/3 = 384.
        mFloatWinWidth = (int) (metric.widthPixels * 0.8 / 3);
        mFloatWinHeight = mFloatWinWidth * 4 / 3;
        wmParams = new WindowManager.LayoutParams();
        // API 26 and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps, so
        // the toast type is used only on older versions.
        wmParams.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_TOAST;                                              // 系统提示型窗口，一般都在应用程序窗口之上
        wmParams.format = PixelFormat.RGBA_8888;                                                     // 背景透明
        // Not focusable, so key input stays with whatever is underneath, and not touch modal, so
        // touches outside the small window reach the windows behind it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // With RIGHT|TOP gravity, x is measured leftwards from the right edge and y downwards from
        // the top, which is why the drag code subtracts the horizontal delta but adds the vertical
        // one.
        wmParams.gravity = Gravity.RIGHT | Gravity.TOP;
        wmParams.x = mFloatWinMarginRight;
        wmParams.y = mFloatWinMarginTop;
        wmParams.width = mFloatWinWidth;
        wmParams.height = mFloatWinHeight;
    }

    private void createFloatView() {
        mFloatView = LayoutInflater.from(getApplication()).inflate(R.layout.call_float_window, null);
        glsf= (GLSurfaceView) mFloatView.findViewById(R.id.glview_call);
        final RelativeLayout rl= (RelativeLayout) mFloatView.findViewById(R.id.rl_audio);
        tv_time= (TextView) mFloatView.findViewById(R.id.tv_time);
        glsf.setPreserveEGLContextOnPause(true);
        glsf.setKeepScreenOn(true);
        mWindowManager.addView(mFloatView, wmParams);
        VideoRendererGui.setView(glsf, new Runnable() {
            @Override
            public void run() {
            }
        });
        // Renderer regions are given in percent of the GLSurfaceView: remote video fills 0..100 on
        // both axes, and local video is a mirrored 25% square placed 72% across and 3% down.
        final VideoRenderer.Callbacks remoteRender=VideoRendererGui.create(0, 0, 100, 100,RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
        final VideoRenderer.Callbacks locRender=VideoRendererGui.create(72, 3, 25,25, RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);
        // DOWN records both the drag start and the last point; MOVE shifts the window by the
        // change since the last point and re-lays it out; UP returns true only when the pointer
        // ended more than 5 px from the start on either axis, which swallows the event so no click
        // fires. Example: down at (100,200), up at (103,202) gives 3 and 2, so it returns false
        // and the click listener runs.
        mFloatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (MotionEvent.ACTION_DOWN == action) {
                    mLastX = (int) event.getRawX();
                    mLastY = (int) event.getRawY();
                    mStartX = mLastX;
                    mStartY = mLastY;
                } else if (MotionEvent.ACTION_UP == action) {
                    int x = (int) event.getRawX() - mStartX;
                    int y = (int) event.getRawY() - mStartY;
                    // 移动过则消费事件，不触发点击
                    if (Math.abs(x) > 5 || Math.abs(y) > 5) {
                        return true;
                    }

                } else if (MotionEvent.ACTION_MOVE == action) {
                    int ddx = (int) event.getRawX() - mLastX;
                    int ddy = (int) event.getRawY() - mLastY;
                    wmParams.x -= ddx;
                    wmParams.y += ddy;
                    mWindowManager.updateViewLayout(mFloatView, wmParams);
                    mLastX = (int) event.getRawX();
                    mLastY = (int) event.getRawY();
                }
                return false;
            }
        });
        mFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the call is alive the client is paused and the full conversation screen
                // reopened with its stored parameters; the service stops either way, which removes
                // the overlay in onDestroy.
                if(AndroidWebRtcClient.isWebRtcAlive()){
                    client.onPause();
                    ApplicationHelper.openConverse(FloatService.this, client.getType(), client.getOtherId(),
                            client.getServerId(), client.getSendId(), client.getRoom(),client.getPub(),
                            client.getGroupType(), client.getUsersId(), client.isIsReceiver(),false,true);
                }
                stopSelf();
            }
        });
        // Runs 500 ms after setup: resumes the client, then for a video call detaches each
        // stream's current renderer, wraps this window's render callbacks in new VideoRenderer
        // objects stored back on the client and attaches those, so video draws here. Both streams
        // must hold at least one video track, since index 0 is read. Other call types only show
        // the audio panel.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                client.onResume();
                if(AndroidWebRtcClient.isWebRtcAlive())
                {
                    if(client.getType().equals("视频")){
                        VideoTrack videoTrack = client.getRemoteMs().videoTracks.get(0);
                        videoTrack.removeRenderer(client.getRemoteVr());
                        client.setRemoteVr(new VideoRenderer(remoteRender));
                        videoTrack.addRenderer(client.getRemoteVr());
                        VideoRendererGui.update(remoteRender,0, 0,100,100,RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);

                        client.getLocalMS().videoTracks.get(0).removeRenderer(client.getLocVr());
                        client.setLocVr(new VideoRenderer(locRender));
                        client.getLocalMS().videoTracks.get(0).addRenderer(client.getLocVr());
                        VideoRendererGui.update(locRender, 72, 3, 25, 25,RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);
                    }else{
                        rl.setVisibility(View.VISIBLE);
                    }
                }
            }
        },500);
    }

    @Override public void onServerOk() {
    }
    @Override public void onCallOk() {
    }
    @Override public void onLocalStream(MediaStream localStream) {
    }
    @Override public void onAddStream(MediaStream mediaStream, String pid) {
    }
    /**
     * Same hand-back as a tap, but it first records the quitting id on the client class and passes
     * true where the tap handler passes false.
     */
    @Override public void onQuit(String id, int liveCount) {
        if(AndroidWebRtcClient.isWebRtcAlive())
        {
            client.onPause();
            AndroidWebRtcClient.setQuitId(id);
            ApplicationHelper.openConverse(this, client.getType(), client.getOtherId(),
                    client.getServerId(), client.getSendId(), client.getRoom(), client.getPub(),
                    client.getGroupType(), client.getUsersId(), client.isIsReceiver(), true,true);
        }
        stopSelf();
    }

    @Override public void onUpdateTime(final String showTime) {
        // Posted so the TextView is changed on the main thread whatever thread the client calls
        // from.
        handler.post(new Runnable() {
            @Override public void run() {
                tv_time.setText(showTime);
            }
        });
    }

    @Override public void onRemoveStream(MediaStream mediaStream) {

    }

    @Override public void onLocalDescription(SessionDescription sdp, String tuid) {

    }

    @Override public void onIceCandidate(IceCandidate candidate, String tuid) {

    }
    @Override public void onIceConnectionChange(String state) {

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The overlay was added directly through WindowManager, so it stays on screen until
        // removed here.
        if (mFloatView != null && mWindowManager != null) {
            mWindowManager.removeView(mFloatView);
        }
    }
}
