/*
 * Hosts one WebView page and serves as its native side: onCreate turns the requested address into
 * a server or bundled-asset URL, fills user placeholders and loads it, and public methods let the
 * page move attachments, open files, pick media, read Wi-Fi, pay and log in. Results return as
 * JavaScript calls to page-supplied function names kept in resultProcessor by request code, in
 * callbacks, or in wxProcessor by prepay id. Transfer progress arrives as broadcasts that Receiver
 * matches against the pending code fields. showMultiFuncsInputBar must run before the input bar's
 * send, record or grid actions, which index into callbacks.
 */
package com.dorderio.parent.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.google.gson.Gson;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.audio.AudioRecorder;
import com.dorderio.parent.audio.RecordButton;
import com.dorderio.parent.bean.Location;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.keyboard.XhsEmoticonsKeyBoardBar;
import com.dorderio.parent.keyboard.bean.EmoticonBean;
import com.dorderio.parent.keyboard.view.EmoticonsToolBarView;
import com.dorderio.parent.keyboard.view.I.IView;
import com.dorderio.parent.plugin.UploadAdapter;
import com.dorderio.parent.plugin.UploadElement;
import com.dorderio.parent.ui.chat.AppBean;
import com.dorderio.parent.ui.chat.AppsAdapter;
import com.dorderio.parent.ui.chat.EmoticonsUtils;
import com.dorderio.parent.ui.more.App;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.DensityHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.LocationHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.OrientoinHelper;
import com.dorderio.parent.util.SecurityHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.ShakeHelper;
import com.dorderio.parent.util.ShareUtil;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;
import com.dorderio.parent.util.WebHelper;
import com.dorderio.parent.util.listener.HttpUploadAttachListener;
import com.dorderio.parent.wxapi.WxUtil;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The webView and resultProcessor fields used throughout are inherited from WebViewActivity, since
 * neither is declared here. The activity is also the touch and gesture listener for its own
 * WebView: onTouch feeds every event to detector, whose callbacks below close the input bar panel
 * or trigger a back swipe.
 */
public class BlankActivity extends WebViewActivity implements View.OnTouchListener, GestureDetector.OnGestureListener{
    private Receiver receiver;
    MeansApplication app;
    String defaultBackText;
    String defaultTitle;
    /**
     * When true, a relative url is prefixed with the server address and then gets a sessionId and
     * user placeholders filled in; when false, a relative url is read from the bundled www assets
     * with no further changes.
     */
    public Boolean isRemote;
    private Button btnMore;
    private Button btnBack;
    String url;
    List<Map<String, Object>> moreMenuList;
    PopupWindow popMoreMenu;
    private ProgressBar pb_loading;
    private LinearLayout ll_error;
    GestureDetector detector;
    /**
     * Off by default; only when it is set does a rightward fling in onFling call goBack.
     */
    public boolean enableFling = false;
    /**
     * Checked in goBack together with the WebView history: when false, back finishes the activity
     * even if the page has history to return to.
     */
    public Boolean enableBack = true;
    /**
     * Name of a page function that goBack calls instead of webView.goBack() when history exists
     * and enableBack holds; empty or null means plain WebView history navigation.
     */
    public String backKeyJsListener;
    /**
     * Created in onCreate on the main thread, so runnables posted from worker threads and
     * receivers run there, in the order they were posted.
     */
    Handler handler=null;
    private ProgressDialog downloadDialog;
    /**
     * Code of the single attachment transfer in progress; Receiver ignores single-dialog upload
     * and download-finish broadcasts whose code differs. Every upload or download call overwrites
     * it.
     */
    private String fileCode;
    /**
     * These three are set by showPdf, showImage and playAudio when a download starts; the
     * download-finish broadcast checks imageCode, then audioCode, then pdfCode, acts on the first
     * non-empty one and clears it.
     */
    private String pdfCode;
    private String imageCode;
    private String audioCode;
    LayoutInflater inflater;
    /**
     * Position of the last tapped grid item; grid-launched results go to callbacks.get(currentId +
     * 2), because entries from index 2 on follow the order of choices, the same order in which
     * mAppBeanList is built.
     */
    private int currentId;
    private XhsEmoticonsKeyBoardBar kv_bar;
    private ShakeHelper sh;
    /**
     * Static handle assigned this in onCreate, so it refers to the most recently created instance.
     */
    public static BlankActivity bt;
    /**
     * Filled by showMultiFuncsInputBar: index 0 is the text-send function or the marker "text",
     * index 1 the audio function or the marker "audio", then one entry per enabled grid feature. A
     * size above 2 means grid features exist, which onActivityResult uses to route results.
     */
    private List<String> callbacks = new ArrayList<String>();
    private List<String> choices = new ArrayList<String>();
    /**
     * Backing list of adapter, shared by reference: showMultiFuncsInputBar clears and refills it
     * and then notifies the adapter so the grid redraws.
     */
    private ArrayList<AppBean> mAppBeanList = new ArrayList<>();
    private AppsAdapter adapter;
    private IWXAPI wxapi;
    private ProgressDialog pd;
    /**
     * Maps a payment's prepay id to the page function called when the wxresult broadcast reports
     * success for that id.
     */
    private HashMap<String, String> wxProcessor = new HashMap<>();
    /**
     * Decoded unified-order reply, written on getWXHttp's worker thread and read on the main
     * thread by the posted result check and by getPayReq.
     */
    private Map<String, String> resultMap;
    private ArrayList<UploadElement> uploadElements;
    private ProgressDialog uploadDialog;
    private UploadAdapter uploadAdapter;
    private AlertDialog uploadsDialog;
    private ListView uploadsList;
    /**
     * Finished rows in the current batch upload; reset by uploadAttachs, raised once per finish
     * broadcast and compared with the adapter's row count to decide when the batch is done.
     */
    private int uploadCount=0;
    private OrientoinHelper orientoinHelper;
    /**
     * Created only by qiaomaLogin; onDestroy unregisters it when set.
     */
    private LoginReceiver loginReceiver=null;

    /**
     * Order matters here: handler, inflater, views and app must exist before the URL is built and
     * loaded, the receiver is registered before any transfer can start, and initKeyboard needs the
     * inflater and the current user. A launch from a notification also marks that app's messages
     * as viewed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens so the bottom input bar
        // stays visible; STATE_HIDDEN keeps the keyboard closed on entry.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_blank);
        handler=new Handler();

        inflater = (LayoutInflater) this .getSystemService( LAYOUT_INFLATER_SERVICE );

        Intent intent=this.getIntent();
        // Launch extras: url must be present, since the startsWith checks below dereference it;
        // the two texts fill the back button and the title.
        isRemote=intent.getBooleanExtra("isRemote", false);
        url=intent.getStringExtra("url");
        defaultBackText=intent.getStringExtra("defaultBackText");
        defaultTitle=intent.getStringExtra("defaultTitle");
        app= Utility.GetApplication(this);
        wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");

        ll_error = (LinearLayout)findViewById(R.id.error);

        btnMore = (Button) findViewById(R.id.btn_more);
        btnBack=(Button)findViewById(R.id.btn_back);
        btnBack.setText(Utility.ToLength(defaultBackText, 8));

        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(Utility.ToLength(defaultTitle, 16));

        pb_loading=(ProgressBar)findViewById(R.id.pb_loading);

        webView = (WebView)findViewById(R.id.webViewBlank);

        WebHelper.InitWebView(webView, this);

        // The activity itself is the listener, and onTouch passes every WebView touch here. The
        // gesture callbacks below return false, so the detector observes gestures without taking
        // the touches the WebView needs for scrolling and clicks.
        detector = new GestureDetector(this);
        detector.setIsLongpressEnabled(true);
        webView.setOnTouchListener(this);

        webView.setLongClickable(true);
        // A long press on an image offers to save it through onSaveImage. Whenever a hit-test
        // result exists the press is reported as handled, whatever element was hit, so the
        // WebView's own long-press behaviour does not run; only a null result passes it on.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView wvml = (WebView) v;
                WebView.HitTestResult htr = wvml.getHitTestResult();
                boolean flag = false;
                if(htr==null){
                    flag = false;
                }
                else {
                    if (htr.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                        final String imgurl = htr.getExtra();
                        if(!TextUtils.isEmpty(imgurl)) {
                            onSaveImage(imgurl);
                        }
                    }
                    flag = true;
                }
                return flag;
            }
        });


        if(!url.startsWith("http://") && !url.startsWith("https://")){
            if(isRemote){
                url=app.getServerUrl()+url;
            }
            else{
                url="file:///android_asset/www/" + url;
            }
        }
        if(isRemote){
            Utility.URLRequest(url);
            //自动添加sessionId参数
            if(!url.contains("?sessionId=") && !url.contains("&sessionId=")  && !TextUtils.isEmpty(app.getSessionId())){
                // A sessionId is appended only when the URL has none yet and the app's id is
                // non-empty: "a.html?x=1" becomes "a.html?x=1&sessionId=S", and "a.html" becomes
                // "a.html?sessionId=S".
                if(url.contains("?")){
                    url=url+"&sessionId="+app.getSessionId();
                }
                else{
                    url=url+"?sessionId="+app.getSessionId();
                }
            }

            //自动替换参数
            Local_user currentUser= app.getCurrentUser(false);
            // Placeholders are filled only when a current user exists; without one, tokens such as
            // {userId} stay in the loaded URL.
            if(currentUser!=null){
                try{
                    // Each {name} token is replaced with the current user's value; replaceAll
                    // reads the target as a regex and gives $ and backslash in a value special
                    // meaning. The whole chain is evaluated before url is assigned, so if any
                    // getter or replacement throws, url keeps its unreplaced form and loading
                    // still goes on.
                    url=url
                            .replaceAll("\\{userId\\}", currentUser.getUser_id().toString())
                            .replaceAll("\\{userName\\}", currentUser.getName())
                            .replaceAll("\\{userCode\\}", currentUser.getUser_code())
                            .replaceAll("\\{loginName\\}", currentUser.getLoginname())
                            .replaceAll("\\{password\\}", currentUser.getPassword())
                            .replaceAll("\\{encryptPwd\\}", currentUser.getEncryptPassword())
                            .replaceAll("\\{orgId\\}", currentUser.getOrg_id().toString())
                            .replaceAll("\\{orgCode\\}", currentUser.getOrg_code())
                            .replaceAll("\\{encryptUserInfo\\}", SecurityHelper.EncryptDES(currentUser.getOrg_code() + "," + currentUser.getUser_code() + "," + currentUser.getPassword() + "," + System.currentTimeMillis(), "YOUR_DES_KEY"))
                            ;
                }
                catch(Exception ex){
                    Utility.DebugError(ex);
                }
            }
        }

        webView.loadUrl(url);

        bt=this;

        // Registered before any page call can start a transfer, since transfer progress and
        // completion reach this activity as broadcasts.
        initReceiver();

        // initKeyboard builds the bottom bar, including the grid adapter that
        // showMultiFuncsInputBar later refills; hideKeyBoard then posts a hide so the bar starts
        // collapsed until the page asks for it.
        initKeyboard();

        hideKeyBoard();

        // Opened from a notification: the app's notification is cancelled through MessageHelper,
        // its messages are marked viewed in the msg table, the message group is saved, and a
        // chatMsgView broadcast is sent.
        boolean fromNotify=intent.getBooleanExtra("fromNotify",false);
        if(fromNotify){
            try{
                String appCode=intent.getStringExtra("appCode");
                int appDataId=intent.getIntExtra("appDataId",0);
                String appDataType=intent.getStringExtra("appDataType");
                if(app.appMap.containsKey(appCode)){
                    App theApp = app.appMap.get(appCode);
                    MessageHelper.cancelNotification(this, MessageHelper.NotificationTag_APPBASE + theApp.getApp_code(), theApp.getId());

                    // For an app without message grouping and a non-zero appDataId only that
                    // record is marked, e.g. " user_id=5 and app_code='x' and record_id=12";
                    // otherwise every message of the user for that app is marked.
                    String whereStr=" user_id="+ app.getCurrentUser(false).getUser_id() +" and app_code='"+ theApp.getApp_code() +"'";
                    if(!theApp.isMsgGroup() && appDataId!=0) {
                        whereStr+=" and record_id="+appDataId;
                    }
                    DBHelper.executeSql(app.getApplicationContext(), "update msg set view_status = 1 where "+whereStr, null);
                    MessageHelper.saveMsgGroup("app_msg", theApp.getApp_code(), theApp.isMsgGroup(), appDataId, appDataType, null, null, null, null, app);

                    BroadcastHelper.getInstance().sendNativeBroadcast(app.getApplicationContext(), "com.dorderio.parent.chatMsgView", "");
                }
            }
            catch (Exception ex){
                // Any failure in this block is only printed; the page was already asked to load
                // above.
                ex.printStackTrace();
            }
        }
   }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
        }
    }

    // 判断目标文件是否位于指定目录之内
    private static boolean isInsideDir(File baseDir, File target) {
        // Compares canonical paths, which resolve ".", ".." and symbolic links, so a fileName of
        // "../../x" is caught. The added trailing separator stops a sibling prefix from matching:
        // base /c/attach/ rejects /c/attachX/f. An IOException counts as outside, so callers
        // refuse the path.
        try {
            String base = baseDir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    // 转义字符串以便放入JS单引号字符串
    private static String escapeJs(String value) {
        // Escapes for a single-quoted JS string literal. Backslashes are doubled first; doing that
        // later would double the backslashes just added before quotes. A value of it's followed by
        // a newline becomes it\'s\n written as two characters. Null is returned as null, which
        // string concatenation then writes as the text null.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * 初始化底部按钮布局
     */
    public void initKeyboard() {
        // Wires the bottom input bar: a fixed delete button, the media grid page from
        // showMultimedia and the recorder from showAudioRecorder, with the face page hidden.
        // Relies on the inflater field and app having been set in onCreate.
        kv_bar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);

        /**绑定控件*/
        kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toolBtnView = inflater.inflate(R.layout.view_toolbtn_right_simple, null);
        toolBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kv_bar.del();
            }
        });
        kv_bar.addFixedView(toolBtnView, true);

        kv_bar.setFaceVisibility(false);
        showMultimedia();
        showAudioRecorder();

        // Toolbar positions 3, 4 and 5 open the matching page of the bar; a tap on any other
        // position does nothing here.
        kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int position) {
                if (position == 3)
                    kv_bar.show(3);
                else if (position == 4)
                    kv_bar.show(4);
                else if (position == 5)
                    kv_bar.show(5);
            }
        });
        kv_bar.getEmoticonsPageView().addIViewListener(new IView() {
            @Override
            public void onItemClick(EmoticonBean bean) {
                if (bean.getEventType() == 2L) {

                }
            }

            @Override
            public void onItemDisplay(EmoticonBean bean) {

            }

            @Override
            public void onPageChangeTo(int position) {

            }
        });
        kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {
            @Override
            public void OnKeyBoardStateChange(int state, int height) {

            }

            @Override
            public void OnSendBtnClick(String msg) {
                // The msg argument is not used; the text is read from the edit field, and empty
                // input leaves the bar untouched. After clearing, the text goes to the page only
                // when onSendText was registered; the marker "text" means none, and an empty
                // callbacks list would make get(0) throw, so showMultiFuncsInputBar must run
                // first.
                String content = kv_bar.getEt_chat().getText().toString();
                if (!content.isEmpty()) {
                    kv_bar.hideAutoView();
                    kv_bar.clearEditText();
                    if (!callbacks.get(0).equals("text")) {
                        WebHelper.CallJs(webView, callbacks.get(0) + "('" + escapeJs(content) + "')");
                    }
                }
            }

            @Override
            public void OnVideoBtnClick() {
            }

            @Override
            public void OnMultimediaBtnClick() {
            }
        });

    }

    /**
     * Posted so any thread can call it. A disabled back button also makes onKeyDown swallow the
     * hardware back key without navigating.
     */
    public void setTitleButtonEnable(boolean enable) {
        final boolean f = enable;
        handler.post(new Runnable() {
            @Override
            public void run() {
                btnBack.setEnabled(f);
                btnMore.setEnabled(f);
            }
        });
    }

    /**
     * Swaps the WebView for the error layout; nothing in this class swaps them back.
     */
    public void errPage()
    {
        handler.post(new Runnable() {
            public void run() {
                ll_error.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Like hideLoading and progress, the change is posted through handler, so these can be called
     * from any thread.
     */
    public void showLoading() {
        handler.post(new Runnable() {
            public void run() {
                pb_loading.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideLoading() {
        handler.post(new Runnable() {
            public void run() {
                pb_loading.setVisibility(View.GONE);
            }
        });
    }

    public void progress(int val) {
        final int value = val;
        handler.post(new Runnable() {
            public void run() {
                pb_loading.setProgress(value);
            }
        });

    }
    /**
     * Copies the file into the user's attach/<fileCode>/ cache, then uploads the original path on
     * the calling thread while a posted dialog shows its name. Code "0" calls
     * callbackFunction(fileId,'fileCode'), e.g. cb(42,'ab12'); any other code is thrown so it
     * shares the failure alert. A failed copy only toasts, with no upload and no callback.
     */
    public void uploadAttach(String fileCode, String filePath, String appCode, int appDataId, boolean retainExt, final String callbackFunction){
        this.fileCode=fileCode;
        String fileDir = app.getCurrentUser(false).getCacheDir() + "attach/" + fileCode + "/";
        final String fileName= FileHelper.getFileName(filePath);
        if(FileHelper.copyGeneralFile(filePath, fileDir, null)){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    uploadDialog = new ProgressDialog(BlankActivity.this);
                    uploadDialog.setTitle("正在上传附件");
                    uploadDialog.setMessage(fileName);
                    uploadDialog.setIcon(R.drawable.icon_attach);
                    uploadDialog.setIndeterminate(false);
                    uploadDialog.setCancelable(false);
                    uploadDialog.show();
                }
            });
            try{
                HashMap<String, Object> resMap = ServerHelper.uploadAttach(filePath,appCode,appDataId,retainExt,app,null);
                // A reply without a code entry fails inside toString and lands in the same catch
                // as a non-zero code.
                if(resMap.get("code").toString().equals("0")){
                    WebHelper.CallJs(webView, callbackFunction + "(" + resMap.get("fileId").toString() + ",'"+resMap.get("fileCode").toString()+"')");
                }
                else {
                    throw new Exception(resMap.get("code").toString());
                }
            }
            catch (Exception ex){
                Utility.DebugError(ex);
                WebHelper.CallJs(webView, "alert('上传失败，请重试')");
            }
            finally {
                // Posted to the same handler as the show, so the dismiss runs after it even when
                // the upload returns at once; the finishing check keeps it from touching the
                // dialog of an activity being closed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(uploadDialog!=null && uploadDialog.isShowing() && BlankActivity.this!=null && !BlankActivity.this.isFinishing()) {
                            uploadDialog.dismiss();
                        }
                    }
                });
            }
        }
        else {
            ApplicationHelper.toastShort(this, "复制文件出错");
        }
    }
    /**
     * Adds encrypted user info to url, optionally posts a horizontal progress dialog, and uploads
     * on the calling thread. Progress reaches the dialog through Receiver's
     * attachHttpUploadProgress branch, which matches the first broadcast argument against the
     * fileCode set first here. The callback form and failure alert match uploadAttach.
     */
    public void uploadToUrl(String url, String fileCode, String filePath, boolean isShowProgress, final String callbackFunction){
        this.fileCode=fileCode;
        Local_user currentUser= app.getCurrentUser(false);
        // A URL holding the {encryptUserInfo} token gets it replaced; otherwise the parameter is
        // appended with ? or &, so "u?x=1" becomes "u?x=1&encryptUserInfo=E". A URL that mentions
        // encryptUserInfo in any other form is left unchanged.
        if(url.contains("encryptUserInfo")){
            url=url.replaceAll("\\{encryptUserInfo\\}", SecurityHelper.EncryptDES(currentUser.getOrg_code()+","+currentUser.getUser_code()+","+currentUser.getPassword()+","+System.currentTimeMillis(),"YOUR_DES_KEY"));
        }
        else {
            url = url + (url.contains("?") ? "&" : "?") + "encryptUserInfo=" + SecurityHelper.EncryptDES(currentUser.getOrg_code() + "," + currentUser.getUser_code() + "," + currentUser.getPassword() + "," + System.currentTimeMillis(), "YOUR_DES_KEY");
        }
        final String fileName= FileHelper.getFileName(filePath);

        if(isShowProgress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    uploadDialog = new ProgressDialog(BlankActivity.this);
                    uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    uploadDialog.setTitle("正在上传附件");
                    uploadDialog.setMessage(fileName);
                    uploadDialog.setIcon(R.drawable.icon_attach);
                    uploadDialog.setIndeterminate(false);
                    uploadDialog.setCancelable(false);
                    uploadDialog.show();
                }
            });
        }
        try{

            File file=new File(filePath);
            HashMap<String, Object> resMap = ServerHelper.uploadToUrl(url,filePath,app,new HttpUploadAttachListener("upload",fileCode,file.length(),this));
            if(resMap.get("code").toString().equals("0")){
                WebHelper.CallJs(webView, callbackFunction + "(" + resMap.get("fileId").toString() + ",'"+resMap.get("fileCode").toString()+"')");
            }
            else {
                throw new Exception(resMap.get("code").toString());
            }
        }
        catch (Exception ex){
            Utility.DebugError(ex);
            WebHelper.CallJs(webView, "alert('上传失败，请重试')");
        }
        finally {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(uploadDialog!=null && uploadDialog.isShowing() && BlankActivity.this!=null && !BlankActivity.this.isFinishing()) {
                        uploadDialog.dismiss();
                    }
                }
            });
        }
    }
    /**
     * Batch upload: the callback is stored under the UploadAttachs request code, then on the main
     * thread one row and one worker thread are created per file. Each row gets a fresh GUID code,
     * handed to the listener, so progress and finish broadcasts find their row through
     * uploadAdapter.getItem(code). When the finish count reaches the row count, Receiver sends the
     * callback an array of path and code pairs.
     */
    public void uploadAttachs(final String callbackFunction,final Object[] files,final boolean isShowProgress){
        resultProcessor.put(MediaHelper.ActivityRequestCode.UploadAttachs.value(), callbackFunction);
        uploadCount =0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout linearLayoutMain = new LinearLayout(BlankActivity.this);
                linearLayoutMain.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                uploadElements=new ArrayList<UploadElement>();
                for(Object fileObj:files){
                    // Each entry must be a HashMap holding filePath and appCode; appDataId
                    // defaults to 0 and retainExt to false when absent.
                    HashMap<String,Object> fileMap=(HashMap<String,Object>)fileObj;
                    final UploadElement element=new UploadElement();
                    element.setCode(Utility.GetGUID());
                    element.setProgress(0);
                    element.setFinish(false);
                    element.setPath(fileMap.get("filePath").toString());
                    element.setName(FileHelper.getFileName(element.getPath()));
                    element.setRetainExt(fileMap.containsKey("retainExt") ? Boolean.parseBoolean(fileMap.get("retainExt").toString()) : false);
                    uploadElements.add(element);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                File file=new File(element.getPath());
                                ServerHelper.uploadAttach(element.getPath(), fileMap.get("appCode").toString(), fileMap.containsKey("appDataId") ? Integer.parseInt(fileMap.get("appDataId").toString()) : 0, element.isRetainExt(), app, new HttpUploadAttachListener(fileMap.get("appCode").toString(), element.getCode(), file.length(), BlankActivity.this));
                            }
                            catch (Exception ex){
                                Utility.DebugError(ex);
                                // The first failing thread dismisses the batch dialog and alerts;
                                // later failures find it no longer showing and stay silent, so one
                                // alert appears per batch.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(uploadsDialog!=null && uploadsDialog.isShowing() && !BlankActivity.this.isFinishing()) {
                                            uploadsDialog.dismiss();
                                            WebHelper.CallJs(webView, "alert('上传失败，请重试');");
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                }
                // The list is added after the dialog is shown; the layout is already the dialog's
                // view, so the list still appears in it.
                uploadsDialog=new AlertDialog.Builder(BlankActivity.this)
                        .setView(linearLayoutMain)
                        .setTitle("文件上传")
                        .setCancelable(false)
                        .show();

                uploadsList=new ListView(BlankActivity.this);
                uploadsList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                uploadAdapter=new UploadAdapter(BlankActivity.this);
                uploadAdapter.setData(uploadElements);
                uploadsList.setAdapter(uploadAdapter);
                linearLayoutMain.addView(uploadsList);
            }
        });
    }

    /**
     * Rejects a fileCode or fileName that resolves outside the user's attach directory, such as a
     * fileName of "../../x", with an alert. Otherwise it posts a progress dialog and starts
     * IMHelper.downloadAttach. When no image, audio or pdf code is pending, Receiver later calls
     * the DownloadAttach function with (null,'filePath') for a finish whose code equals fileCode.
     */
    public void downloadAttach(final String fileCode, final String fileName, String appCode, int appDataId) {
        this.fileCode=fileCode;
        String attachDir = app.getCurrentUser(false).getCacheDir() + "attach/";
        if(!isInsideDir(new File(attachDir), new File(attachDir + fileCode + "/" + fileName))){
            WebHelper.CallJs(webView, "alert('下载失败，请重试')");
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                downloadDialog = new ProgressDialog(BlankActivity.this);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setTitle("正在下载");
                downloadDialog.setMessage(fileName);
                downloadDialog.setIcon(R.drawable.icon_attach);
                downloadDialog.setIndeterminate(false);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
            }
        });
        String filePath = app.getCurrentUser(false).getCacheDir() + "attach/" + fileCode + "/" + fileName;
        IMHelper.downloadAttach(app, 0, fileCode, filePath, appCode, appDataId);
    }
    /**
     * Caches under appCode/, then appDataId/ when non-zero and fileCode/ when non-empty: appCode
     * "notice", id 7, code "f1" and name "a.pdf" give cache path notice/7/f1/a.pdf. A file already
     * there opens at once with no request and no callback. Otherwise the download goes to a .tmp
     * file on the calling thread, the callback runs with no arguments, and the file is renamed and
     * opened.
     */
    public void downloadFromUrl(String url, String fileCode, final String fileName, String appCode, int appDataId,boolean isShowProgress, String callbackFunction){
        this.fileCode=fileCode;

        String cachePath= FileHelper.getCacheDir(appCode + "/") ;
        if(appDataId!=0){
            cachePath+=appDataId+"/";
        }
        if(!TextUtils.isEmpty(fileCode)) {
            cachePath+=fileCode+"/";
        }
        File file=new File(cachePath+fileName);
        // The check uses the cache root, so any component, appCode included, that climbs out of it
        // is refused before directories are made.
        if(!isInsideDir(new File(FileHelper.getCacheDir("")), file)){
            WebHelper.CallJs(webView, "alert('下载失败，请重试')");
            return;
        }
        if(appDataId!=0 || !TextUtils.isEmpty(fileCode)){
            File dirFile = new File(cachePath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
        }
        if(file.exists()){
            String suffix= FileHelper.getExtensionName(file.getPath());
            // These extensions open in the app's image viewer; anything else goes through
            // MediaHelper.openFile, where a null intent opens nothing and a failed start shows a
            // toast that no app can open the file.
            if(suffix.equals("jpg") || suffix.equals("gif") || suffix.equals("png") || suffix.equals("jpeg") || suffix.equals("bmp") || suffix.equals("timg")){
                ApplicationHelper.openImage(this,file.getPath());
            }
            else {
                Intent intent= MediaHelper.openFile(file.getPath());
                if(intent!=null){
                    try {
                        startActivity(intent);
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                        Toast.makeText(this, "没有找到适合的程序打开该文件，请先安装", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        else {
            String filePath = file.getPath() + ".tmp";
            Local_user currentUser= app.getCurrentUser(false);
            //自动添加sessionId参数
            if(!url.contains("?sessionId=") && !url.contains("&sessionId=")){
                // Unlike onCreate, the session id is appended here even when it is empty.
                if(url.contains("?")){
                    url=url+"&sessionId="+app.getSessionId();
                }
                else{
                    url=url+"?sessionId="+app.getSessionId();
                }
            }
            if(url.contains("encryptUserInfo")){
                url=url.replaceAll("\\{encryptUserInfo\\}", SecurityHelper.EncryptDES(currentUser.getOrg_code()+","+currentUser.getUser_code()+","+currentUser.getPassword()+","+System.currentTimeMillis(),"YOUR_DES_KEY"));
            }
            else {
                // Appended with & unconditionally, relying on the sessionId step above having
                // given the URL a query part.
                url = url + "&encryptUserInfo=" + SecurityHelper.EncryptDES(currentUser.getOrg_code() + "," + currentUser.getUser_code() + "," + currentUser.getPassword() + "," + System.currentTimeMillis(), "YOUR_DES_KEY");
            }
            if(isShowProgress) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        uploadDialog = new ProgressDialog(BlankActivity.this);
                        uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        uploadDialog.setTitle("正在下载附件");
                        uploadDialog.setMessage(fileName);
                        uploadDialog.setIcon(R.drawable.icon_attach);
                        uploadDialog.setIndeterminate(false);
                        uploadDialog.setCancelable(false);
                        uploadDialog.show();
                    }
                });
            }
            try{
                // The callback runs before the rename; the file is opened only if the rename left
                // it at its final name.
                HashMap<String, Object> resMap = ServerHelper.downloadFromUrl(url,filePath,app,new HttpUploadAttachListener("download",fileCode,file.length(),this));
                if(resMap.get("code").toString().equals("0")){
                    WebHelper.CallJs(webView, callbackFunction + "();");
                    File f = new File(filePath);
                    f.renameTo(file);
                    if (file.exists()) {
                        String suffix = FileHelper.getExtensionName(file.getPath());
                        if (suffix.equals("jpg") || suffix.equals("gif") || suffix.equals("png") || suffix.equals("jpeg") || suffix.equals("bmp") || suffix.equals("timg")) {
                            ApplicationHelper.openImage(this, file.getPath());
                        } else {
                            Intent intent = MediaHelper.openFile(file.getPath());
                            if (intent != null) {
                                try {
                                    startActivity(intent);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Toast.makeText(this, "没有找到适合的程序打开该文件，请先安装", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
                else {
                    throw new Exception(resMap.get("code").toString());
                }
            }
            catch (Exception ex){
                Utility.DebugError(ex);
                WebHelper.CallJs(webView, "alert('下载失败，请重试')");
            }
            finally {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(uploadDialog!=null && uploadDialog.isShowing() && BlankActivity.this!=null && !BlankActivity.this.isFinishing()) {
                            uploadDialog.dismiss();
                        }
                    }
                });
            }
        }
    }
    /**
     * Takes JSON args. A non-empty pdfPath opens directly; otherwise pdfCode maps to
     * <cache>attach/<code>/<code>.pdf, opened if cached, else downloaded behind a dialog, after
     * which Receiver opens it and clears pdfCode. Unlike downloadAttach, the dialog is created and
     * shown directly rather than posted through handler.
     */
    public void showPdf(String args) {
        HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
        if(argsMap.containsKey("pdfPath") && argsMap.get("pdfPath")!=null && !TextUtils.isEmpty(argsMap.get("pdfPath").toString())){
            String pdfPath=argsMap.get("pdfPath").toString();
            openPdf(pdfPath);
        }
        else if(argsMap.containsKey("pdfCode")){
            pdfCode=argsMap.get("pdfCode").toString();
            String pdfPath=app.getCurrentUser(false).getCacheDir()+"attach/"+pdfCode+"/"+pdfCode+".pdf";
            File file=new File(pdfPath);
            if(file.exists()){
                openPdf(pdfPath);
            }
            else {
                downloadDialog = new ProgressDialog(this);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setTitle("正在下载附件");
                downloadDialog.setMessage(pdfCode);
                downloadDialog.setIcon(R.drawable.icon_attach);
                downloadDialog.setIndeterminate(false);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
                IMHelper.downloadAttach(app, 0, pdfCode, file.getPath(), null, 0);
            }
        }
    }
    /**
     * Same flow as showPdf with imagePath, imageCode and a .timg name; the finish broadcast opens
     * the image and clears imageCode.
     */
    public void showImage(String args) {
        HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
        if(argsMap.containsKey("imagePath") && argsMap.get("imagePath")!=null && !TextUtils.isEmpty(argsMap.get("imagePath").toString())){
            String imagePath=argsMap.get("imagePath").toString();
            openImageFile(imagePath);
        }
        else if(argsMap.containsKey("imageCode")){
            imageCode=argsMap.get("imageCode").toString();
            String imagePath = app.getCurrentUser(false).getCacheDir() + "attach/" + imageCode + "/" + imageCode + ".timg";
            File file=new File(imagePath);
            if(file.exists()){
                openImageFile(imagePath);
            }
            else {
                downloadDialog = new ProgressDialog(this);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setTitle("正在下载");
                downloadDialog.setMessage(imageCode);
                downloadDialog.setIcon(R.drawable.icon_attach);
                downloadDialog.setIndeterminate(false);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
                IMHelper.downloadAttach(app, 0, imageCode, file.getPath(), null, 0);
            }
        }
    }
    /**
     * Same flow with an .amr name, except that filePath is used whenever the key is present, even
     * when its value is empty.
     */
    public void playAudio(String args){
        HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
        if(argsMap.containsKey("filePath")){
            String audioPath=argsMap.get("filePath").toString();
            playAudioFile(audioPath);
        }
        else if(argsMap.containsKey("fileCode")){
            audioCode=argsMap.get("fileCode").toString();
            String audioPath=app.getCurrentUser(false).getCacheDir()+"attach/"+ audioCode + "/" + audioCode + ".amr";
            File file=new File(audioPath);
            if(file.exists()){
                playAudioFile(audioPath);
            }
            else {
                downloadDialog = new ProgressDialog(this);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setTitle("正在下载");
                downloadDialog.setMessage(audioCode);
                downloadDialog.setIcon(R.drawable.icon_attach);
                downloadDialog.setIndeterminate(false);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
                IMHelper.downloadAttach(app, 0, audioCode, file.getPath(), null, 0);
            }
        }
    }
    /**
     * Each call builds a new sh with its own listener. On a shake it schedules sh.setShake(true)
     * 2500 ms later, calls the page's callback when one was given, and shows a toast. goBack calls
     * sh.stop().
     */
    public void registerShakeCallback(String args){
        HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
        final String callbackFunction=argsMap.containsKey("callback") ? argsMap.get("callback").toString() : null;
        sh = new ShakeHelper(this);
        sh.setOnShakeListener(new ShakeHelper.OnShakeListener() {
            @Override
            public void onShake() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sh.setShake(true);
                    }
                }, 2500);
                if(!TextUtils.isEmpty(callbackFunction)){
                    WebHelper.CallJs(webView, callbackFunction + "();");
                }
                Toast.makeText(BlankActivity.this, "你在摇哦！", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Rebuilds callbacks, choices and the grid from JSON flags. Example: {onSendText:"send",
     * canTakePhoto:true, onTakePhoto:"photo", canGetLocation:true, onGetLocation:"loc"} gives
     * callbacks [send, audio, photo, loc] and choices [onTakePhoto, onGetLocation]; tapping grid
     * item 1 sets currentId 1, so the location goes to callbacks.get(3), which is loc. Features
     * are added in the fixed order below, not the JSON's order.
     */
    public void showMultiFuncsInputBar(String args){
        callbacks.clear();
        choices.clear();
        mAppBeanList.clear();
        HashMap<String, Object> argsMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
        String onSendText=argsMap.containsKey("onSendText") ? argsMap.get("onSendText").toString() : "text";
        callbacks.add(onSendText);
        // A true can* flag needs its matching on* key, since a missing key makes toString fail on
        // null; canAudioRecord also shows the record button.
        boolean canAudioRecord = argsMap.containsKey("canAudioRecord") ? Boolean.parseBoolean(argsMap.get("canAudioRecord").toString()) : false;
        if (canAudioRecord) {
            String onAudioRecord = argsMap.get("onAudioRecord").toString();
            callbacks.add(onAudioRecord);
            kv_bar.setVideoVisibility(true);
        } else {
            callbacks.add("audio");
            kv_bar.setVideoVisibility(false);
        }
        boolean canSelectImages = argsMap.containsKey("canSelectImages") ? Boolean.parseBoolean(argsMap.get("canSelectImages").toString()) : false;
        if (canSelectImages) {
            String onSelectImages = argsMap.get("onSelectImages").toString();
            callbacks.add(onSelectImages);
            choices.add("onSelectImages");
        }
        boolean canTakePhoto = argsMap.containsKey("canTakePhoto") ? Boolean.parseBoolean(argsMap.get("canTakePhoto").toString()) : false;
        if (canTakePhoto) {
            String onTakePhoto = argsMap.get("onTakePhoto").toString();
            callbacks.add(onTakePhoto);
            choices.add("onTakePhoto");
        }
        boolean canSelectFiles = argsMap.containsKey("canSelectFiles") ? Boolean.parseBoolean(argsMap.get("canSelectFiles").toString()) : false;
        if (canSelectFiles) {
            String onSelectFiles = argsMap.get("onSelectFiles").toString();
            callbacks.add(onSelectFiles);
            choices.add("onSelectFiles");
        }
        boolean canGetLocation = argsMap.containsKey("canGetLocation") ? Boolean.parseBoolean(argsMap.get("canGetLocation").toString()) : false;
        if (canGetLocation) {
            String onGetLocation = argsMap.get("onGetLocation").toString();
            callbacks.add(onGetLocation);
            choices.add("onGetLocation");
        }
        boolean canScanBarCode = argsMap.containsKey("canScanBarCode") ? Boolean.parseBoolean(argsMap.get("canScanBarCode").toString()) : false;
        if (canScanBarCode) {
            String onScanBarCode = argsMap.get("onScanBarCode").toString();
            callbacks.add(onScanBarCode);
            choices.add("onScanBarCode");
        }
        boolean canVideoRecord = argsMap.containsKey("canVideoRecord") ? Boolean.parseBoolean(argsMap.get("canVideoRecord").toString()) : false;
        if (canVideoRecord) {
            String onVideoRecord = argsMap.get("onVideoRecord").toString();
            callbacks.add(onVideoRecord);
            choices.add("onVideoRecord");
        }
        // The three resource arrays are parallel; each choice is matched by callback name and
        // takes that index's icon and label. Every choice must appear in apps_func_callback, or
        // grid positions stop lining up with callbacks entries from index 2.
        if (choices.size() > 0) {
            kv_bar.setMultimediaVisibility(true);
            String[] funcArray=getResources().getStringArray(R.array.apps_func);
            String[] funcIconArray=getResources().getStringArray(R.array.apps_func_icon);
            String[] callbackArray=getResources().getStringArray(R.array.apps_func_callback);
            for (String choice : choices) {
                for(int i=0;i<callbackArray.length;i++){
                    if(choice.equals(callbackArray[i])) {
                        AppBean bean=new AppBean();
                        bean.setId(i);
                        bean.setIcon(funcIconArray[i]);
                        bean.setFuncName(funcArray[i]);
                        mAppBeanList.add(bean);
                        break;
                    }
                }
            }
            // adapter wraps mAppBeanList itself, so notifying it is enough for the grid to show
            // the refilled list.
            adapter.notifyDataSetChanged();
        } else {
            kv_bar.setMultimediaVisibility(false);
        }
        showKeyBoard();
    }

    /**
     * With inUse it reports the connected network as {ssid,bssid} with quotes removed, so
     * "\"Office\"" becomes Office; Wi-Fi off gives empty strings. Otherwise it lists the last scan
     * results in a dialog and reports the tapped one; an empty list shows nothing and Wi-Fi off
     * only toasts, so the callback never runs in those two cases.
     */
    public void getWifiInfo(boolean inUse,final String callback){
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if(inUse){
            WifiInfo info = wifi.getConnectionInfo();
            if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                String ssid=info.getSSID().replace("\"","");
                String bssid=info.getBSSID();
                WebHelper.CallJs(webView,callback+"({ssid:'"+escapeJs(ssid)+"',bssid:'"+escapeJs(bssid)+"'});");
            }
            else {
                WebHelper.CallJs(webView,callback+"({ssid:'',bssid:''});");
            }
        }
        else {
            if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                List<ScanResult> scanResults = wifi.getScanResults();
                final List<HashMap<String, Object>> lists = new ArrayList<HashMap<String, Object>>();
                for (ScanResult scanResult : scanResults) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("ssid", scanResult.SSID);
                    map.put("bssid", scanResult.BSSID);
                    lists.add(map);
                }
                if(lists.size()>0) {
                    View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_listview, null);
                    ListView listView = (ListView) contentView.findViewById(R.id.listview);
                    SimpleAdapter adp = new SimpleAdapter(this, lists, R.layout.dialog_listview_item, new String[]{"ssid", "bssid"}, new int[]{R.id.text_ssid, R.id.text_bssid});
                    listView.setAdapter(adp);
                    final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Wifi列表")
                            .setView(contentView)
                            .create();
                    dialog.show();
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            String ssid=lists.get(position).get("ssid").toString();
                            String bssid=lists.get(position).get("bssid").toString();
                            WebHelper.CallJs(webView,callback+"({ssid:'"+escapeJs(ssid)+"',bssid:'"+escapeJs(bssid)+"'});");
                            dialog.cancel();
                        }
                    });

                }
            } else {
                Toast.makeText(this, "请检查Wifi是否连接", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void playAudioFile(final String audioPath) {
        // Plays on a new thread; mode is 1 when the user's chatVoiceCall setting parses as true,
        // else 0, and is passed on to MediaHelper.PlayVoiceFile.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int mode = 0;
                if (Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue())) {
                    mode = 1;
                }
                MediaHelper.PlayVoiceFile(audioPath, mode,BlankActivity.this,null);
            }
        }).start();
    }
    private void openImageFile(String imagePath) {
        ApplicationHelper.openImage(this,imagePath);
    }
    /**
     * Opens any file, not only PDF, through MediaHelper.openFile's intent; a null intent does
     * nothing and a failed start shows a toast.
     */
    private void openPdf(String pdfPath){
        Intent intent= MediaHelper.openFile(pdfPath);
        if(intent!=null){
            try {
                startActivity(intent);
            }
            catch (Exception ex){
                ex.printStackTrace();
                Toast.makeText(this, "没有找到适合的程序打开该文件，请先安装", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * The WebView is paused and resumed with the activity; on every resume, including the first
     * one right after onCreate, the page's onResume() is called.
     */
    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        WebHelper.CallJs(webView, "onResume();");
    }

    /**
     * Only RESULT_OK is handled. A code without a resultProcessor entry, while no grid features
     * exist (callbacks size 2 or less), goes to MediaHelper.OnActivityResult. Otherwise each code
     * has a branch; picker results use callbacks.get(currentId + 2) when grid features exist and
     * resultProcessor has no entry for the code, else the registered function. Grid taps remove
     * their four request codes from resultProcessor for that reason.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (!resultProcessor.containsKey(requestCode) && callbacks.size() <= 2) {
                MediaHelper.OnActivityResult(requestCode, resultCode, data, this, webView);
            } else {
                // The scanned text arrives in the value extra and is passed on as an escaped
                // string.
                if (requestCode == MediaHelper.ActivityRequestCode.BarScanner.value()) {
                    Bundle bundle = data.getExtras();
                    String value = bundle.getString("value");
                    if (callbacks.size() > 2 && !resultProcessor.containsKey(requestCode)) {
                        kv_bar.hideAutoView();
                        WebHelper.CallJs(webView, callbacks.get(currentId + 2) + "('" + escapeJs(value) + "');");
                    } else {
                        WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "('" + escapeJs(value) + "');");
                    }
                }
                else {
                    // QiaoMaSelector only signals completion; its callback gets no arguments.
                    if (requestCode == MediaHelper.ActivityRequestCode.QiaoMaSelector.value()) {
                        WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "();");
                    } else {
                        // Builds a JS array literal from the chosen paths, e.g.
                        // [{name:'a.txt',path:'/d/a.txt',size:10},{...}]; a missing file reports
                        // size 0, and a null or empty list makes no call.
                        if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value() && data != null) {
                            List<String> paths = (List<String>) data.getSerializableExtra("data");
                            if (paths != null && paths.size() > 0) {
                                StringBuffer buffer = new StringBuffer();
                                for (int i = 0; i < paths.size(); i++) {
                                    String path = paths.get(i);
                                    File file = new File(path);
                                    long size = 0;
                                    if (file.exists()) {
                                        size = file.length();
                                    }
                                    buffer.append("{name:'" + file.getName() + "',path:'" + path + "',size:" + size + "}");
                                    if (i < paths.size() - 1) {
                                        buffer.append(",");
                                    }
                                }
                                if (callbacks.size() > 2 && !resultProcessor.containsKey(requestCode)) {
                                    kv_bar.hideAutoView();
                                    WebHelper.CallJs(webView, callbacks.get(currentId + 2) + "([" + buffer.toString() + "]);");
                                } else {
                                    WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "([" + buffer.toString() + "]);");
                                }
                            }
                        } else {
                            // Each photo is prefixed with a comma and the leading one is cut by
                            // substring(1); a null or empty photo list returns without calling the
                            // page.
                            if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                                if (data.getExtras() != null) {
                                    List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                                    if (photos == null || photos.isEmpty()) {
                                        return;
                                    }
                                    StringBuffer sb = new StringBuffer();
                                    for (PhotoModel photo : photos) {
                                        File file = new File(photo.getOriginalPath());
                                        long size = 0;
                                        if (file.exists()) {
                                            size = file.length();
                                        }
                                        sb.append(",{name:'" + file.getName() + "',path:'" + photo.getOriginalPath() + "',size:" + size + "}");
                                    }
                                    if (!TextUtils.isEmpty(sb.toString())) {
                                        String result = sb.toString().substring(1);
                                        if (callbacks.size() > 2 && !resultProcessor.containsKey(requestCode)) {
                                            kv_bar.hideAutoView();
                                            WebHelper.CallJs(webView, callbacks.get(currentId + 2) + "([" + result + "]);");
                                        } else {
                                            WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "([" + result + "]);");
                                        }
                                    }
                                }
                            } else {
                                // Reads the capture path saved under MediaHelper.PicturePath. When
                                // resultProcessor holds text under key 1001, that text is drawn on
                                // a copy of the photo and saved as a new file, whose path and size
                                // are reported instead of the original's. This branch always
                                // answers the registered function.
                                if (requestCode == MediaHelper.ActivityRequestCode.ImageCapture.value()) {
                                    final String PicturePath = CommonUtils.query(getApplicationContext(), MediaHelper.PicturePath);
                                    String newPicturePath = PicturePath;
                                    Bitmap bitmap = BitmapFactory.decodeFile(PicturePath);
                                    String text = resultProcessor.get(1001);
                                    if (!TextUtils.isEmpty(text)) {
                                        final Bitmap btp = drawTextToBitmap(bitmap, text);
                                        newPicturePath = saveWatermarkPic(btp);
                                    }
                                    File file = new File(newPicturePath);
                                    long size = 0;
                                    if (file.exists()) {
                                        size = file.length();
                                    }
                                    WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "({path:'" + newPicturePath + "',size:" + size + "});");
                                } else {
                                    // Compresses the capture through BitmapHelper into a timg
                                    // file. The input bar gets it without watermark; the
                                    // registered function gets it watermarked when key 1001 holds
                                    // text, as in the ImageCapture branch.
                                    if (requestCode == MediaHelper.ActivityRequestCode.ImageCaptureCompress.value()) {
                                        String path = BitmapHelper.compressBitmap(this, app.getCurrentUser(false).getUser_id().toString(), CommonUtils.query(getApplicationContext(), MediaHelper.PicturePath), "timg", 1024, 1024, false);

                                        if (callbacks.size() > 2 && !resultProcessor.containsKey(requestCode)) {
                                            kv_bar.hideAutoView();
                                            File file = new File(path);
                                            long size = 0;
                                            if (file.exists()) {
                                                size = file.length();
                                            }
                                            WebHelper.CallJs(webView, callbacks.get(currentId + 2) + "({path:'" + path + "',size:" + size + "});");
                                        } else {

                                            Bitmap bitmap = BitmapFactory.decodeFile(path);

                                            String text = resultProcessor.get(1001);
                                            if (!TextUtils.isEmpty(text)) {
                                                final Bitmap btp = drawTextToBitmap(bitmap, text);
                                                String newPicturePath = saveWatermarkPic(btp);
                                                path = newPicturePath;
                                            }
                                            File file = new File(path);
                                            long size = 0;
                                            if (file.exists()) {
                                                size = file.length();
                                            }
                                            WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "({path:'" + path + "',size:" + size + "});");
                                        }
                                    } else {
                                        // The recorder returns path and second; both are reported
                                        // with the file size, e.g.
                                        // {path:'/d/r.amr',seconds:5,size:8000}.
                                        if (requestCode == MediaHelper.ActivityRequestCode.AudioRecorder.value()) {
                                            Bundle bundle = data.getExtras();
                                            String path = bundle.getString("path");
                                            int seconds = 0;
                                            seconds = data.getIntExtra("second", 0);
                                            File file=new File(path);
                                            long size=0;
                                            if(file.exists()){
                                                size=file.length();
                                            }
                                            WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "({path:'" + path + "',seconds:" + seconds + ",size:" + size + "});");
                                        } else {
                                            // Video results always go to the input bar's
                                            // callbacks.get(currentId + 2), whatever
                                            // resultProcessor holds, and close its panel.
                                            if (requestCode == MediaHelper.ActivityRequestCode.VideoRecord.value()) {
                                                kv_bar.hideAutoView();
                                                Bundle bundle = data.getExtras();
                                                String path = bundle.getString("path");
                                                int seconds = bundle.getInt("second", 0);
                                                File file=new File(path);
                                                long size=0;
                                                if(file.exists()){
                                                    size=file.length();
                                                }
                                                WebHelper.CallJs(webView, callbacks.get(currentId + 2) + "({path:'" + path + "',seconds:" + seconds + ",size:" + size + "});");
                                            } else {
                                                // The location and tree strings are inserted as JS
                                                // source, so the opened activity must return a valid
                                                // object literal.
                                                if (requestCode == MediaHelper.ActivityRequestCode.LocationMap.value()) {
                                                    Bundle bundle = data.getExtras();
                                                    String location = bundle.getString("location");
                                                    WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "(" + location + ");");
                                                } else {
                                                    if (requestCode == MediaHelper.ActivityRequestCode.TreeData.value()) {
                                                        Bundle bundle = data.getExtras();
                                                        String treedata = bundle.getString("args");
                                                        WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "(" + treedata + ");");
                                                    } else if (data.hasExtra("args")) {
                                                        String result = data.getStringExtra("args");
                                                        if ((result.startsWith("[") && result.endsWith("]")) || (result.startsWith("{") && result.endsWith("}"))) {
                                                            WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "(" + result + ")");
                                                        } else {
                                                            WebHelper.CallJs(webView, resultProcessor.get(requestCode) + "('" + result + "')");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // 重绘bitmap
    public Bitmap drawTextToBitmap(Bitmap bitmap, String text) {

        //Android的图形配置类
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // Bitmap.getConfig can return null; ARGB_8888 then gives copy a concrete config, and the
        // true flag makes the copy mutable so the canvas can draw on it.
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        //创建一张bitmap
        Bitmap bitmap1 = bitmap.copy(bitmapConfig, true);
        //新建一个Canvas
        Canvas canvas = new Canvas(bitmap1);
        //创建TextPaint对象
        TextPaint textPaint = new TextPaint();
        //设置文字颜色
        textPaint.setARGB(255, 255, 255, 255);
        //设置文字大小
        textPaint.setTextSize(DensityHelper.dip2px(this, 16.0F));
        //设置是否抗锯齿
        textPaint.setAntiAlias(true);
        //文字对齐方式
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Lines wrap at the bitmap width minus 50. With the paint aligned RIGHT, each line's text
        // ends at the layout's left edge, which the translate below moves to 50 px from the right,
        // so the text is right-aligned against that margin.
        StaticLayout myStaticLayout = new StaticLayout(text, textPaint, bitmap1.getWidth() - 50, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        canvas.save();
        int textW = 0;
        int textH = 0;
        //获得行数
        int lc = myStaticLayout.getLineCount();
        Rect lb = new Rect();
        // Line heights add up to the block height, and y puts the block's bottom 100 px above the
        // image's bottom: a 1000 px tall image with two 40 px lines starts drawing at y = 1000 -
        // 80 - 100 = 820.
        for (int i = 0; i < lc; i++) {
            myStaticLayout.getLineBounds(i, lb);
            if (lb.width() > textW) {
                textW = lb.width();
            }
            textH += lb.height();
        }
        int x = bitmap1.getWidth() - 50;
        int y = bitmap1.getHeight() - textH - 100;
        //移动画布坐标系
        canvas.translate(x, y);
        //绘制字符串
        myStaticLayout.draw(canvas);
        canvas.restore();
        return bitmap1;
    }

    /**
     * Names the file after the current millisecond in the user's image cache and writes JPEG at
     * quality 70 under the .timg extension. A write failure is only logged and the path is still
     * returned, so callers then find no file and report size 0.
     */
    private String saveWatermarkPic(Bitmap bitmap) {
        String desPath = BitmapHelper.getImageCacheDir(this, app.getCurrentUser(false).getUser_id().toString()) + System.currentTimeMillis() + ".timg";
        try {
            File file = new File(desPath);
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            fos.close();
        } catch (Exception e) {
            Log.e("bitmap", "" + e.getMessage());
        }
        return desPath;
    }
    /**
     * Hands args back to the opener and closes: the opener's onActivityResult receives them in its
     * args fallback, or in the TreeData branch when opened with that request code.
     */
    public void result(String args){
        Intent data=new Intent();
        data.putExtra("args",args);
        this.setResult(RESULT_OK, data);
        this.finish();
    }
    /**
     * Runs script in the page of the activity just below this one in app.activities. Nothing runs
     * when this is first or absent (index 0 or -1) or when that activity is not a BlankActivity;
     * errors are only logged.
     */
    public void evalOpenerScript(String js){
        try{
            int current= app.activities.indexOf(this);
            if(current>0){
                Activity openerActivity=app.activities.get(current-1);
                if(openerActivity instanceof BlankActivity ){
                    WebHelper.CallJs(((BlankActivity)openerActivity).webView,js);
                }
            }
        }
        catch (Exception ex){
            Utility.DebugError(ex);
        }
    }
    /**
     * Stops sh if a shake callback was registered. With history and enableBack the page goes back,
     * or backKeyJsListener decides when set; otherwise the activity finishes.
     */
    private void goBack(){
        if(sh!=null){
            sh.stop();
        }
        if (webView.canGoBack() && enableBack) {
            if(TextUtils.isEmpty(backKeyJsListener)) {
                webView.goBack();
            }
            else{
                WebHelper.CallJs(webView, backKeyJsListener+"();");
            }
        } else {
            this.finish();
        }
    }
    /**
     * btn_more is visible and routed here only when createMoreMenu got two or more items, the case
     * that builds popMoreMenu.
     */
    public void onToolButtonClick(View v){
        if(v.getId()==R.id.btn_back){
            goBack();
        }
        if(v.getId()==R.id.btn_more){
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }
    @Override
    public void changeTitle(String title){
        TextView txtTitle=(TextView)findViewById(R.id.txt_title);
        txtTitle.setText(Utility.ToLength(title,16));
    }
    /**
     * Each map carries img (an Integer drawable id or null), text and onClick (a
     * View.OnClickListener). No items: the button stays invisible. One item: the button shows its
     * text, or its icon when img is set, and runs its onClick directly. More: the button opens a
     * popup list whose rows run their onClick and then close the popup.
     */
    @Override
    public void createMoreMenu(List<Map<String,Object>> dataList) {
        this.btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onToolButtonClick(btnMore);
            }
        });
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);
        if(dataList.size()==0){
        }
        else if(dataList.size()==1){
            HashMap<String,Object> menu=(HashMap<String,Object>)dataList.get(0);
            Integer iconId=(Integer)menu.get("img");
            if(iconId==null){
                btnMore.setText(menu.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            }
            else {
                btnMore.setText("");
                Drawable icon = getResources().getDrawable(iconId);
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, icon, null);
            }
            View.OnClickListener onClickListener=(View.OnClickListener)menu.get("onClick");
            this.btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);
        }
        else {
            View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
            moreMenuList = dataList;
            SimpleAdapter adp = new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu, new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            listView.setAdapter(adp);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    View.OnClickListener onClickListener = (View.OnClickListener) moreMenuList.get(position).get("onClick");
                    onClickListener.onClick(view);
                    if(BlankActivity.this!=null && !BlankActivity.this.isFinishing()){
                        popMoreMenu.dismiss();
                    }
                }
            });
            popMoreMenu = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            // A non-null background is what lets the popup close on outside touches on older
            // platform versions.
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

            btnMore.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Back is always consumed here; it navigates only while the title back button is enabled, so
     * setTitleButtonEnable(false) also blocks the hardware key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean flag=false;
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            if(btnBack.isEnabled()) {
                goBack();
            }
            flag=true;
        }
        else
        {
            flag=super.onKeyDown(keyCode, event);
        }
        return flag;
    }
	/**
	 * Called by the base class; unlike onKeyDown it does not check the back button's enabled
	 * state.
	 */
	@Override
	public void onBackKey() {
        goBack();
	}
    /**
     * Any touch on the page closes the input bar's open panel; returning false leaves the touch to
     * the WebView.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        kv_bar.hideAutoView();
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // A rightward fling goes back when it travels more than 200 px horizontally, less than 400
        // px vertically and faster than 100 px/s horizontally, for example from x=50 to x=400 with
        // 30 px of vertical drift.
        if(enableFling) {
            if (e1.getX() - e2.getX() > 200 && Math.abs(e1.getY()-e2.getY())<400 && Math.abs(velocityX) > velocityY) {
                //向左滑

            } else if (e2.getX() - e1.getX() > 200 && Math.abs(e1.getY()-e2.getY())<400 && Math.abs(velocityX) > 100) {
                //向右滑
                goBack();
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        // Scrolling the page also closes the input bar panel.
        kv_bar.hideAutoView();
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return this.detector.onTouchEvent(event);
    }
    /**
     * Listens for the app's attachment upload, HTTP upload, download and payment-result
     * broadcasts, all handled by Receiver; onDestroy unregisters it.
     */
    private void initReceiver() {
        receiver = new Receiver();

        IntentFilter filter = new IntentFilter();

        filter.addAction("com.dorderio.parent.attachmentUploadStart");
        filter.addAction("com.dorderio.parent.attachmentUploadProgress");
        filter.addAction("com.dorderio.parent.attachmentUploadFinish");
        filter.addAction("com.dorderio.parent.attachmentUploadFail");
        filter.addAction("com.dorderio.parent.attachHttpUploadStart");
        filter.addAction("com.dorderio.parent.attachHttpUploadProgress");
        filter.addAction("com.dorderio.parent.attachHttpUploadFinish");
        filter.addAction("com.dorderio.parent.attachHttpUploadFail");
        filter.addAction("com.dorderio.parent.attachmentDownloadStart");
        filter.addAction("com.dorderio.parent.attachmentDownloadProgress");
        filter.addAction("com.dorderio.parent.attachmentDownloadFinish");
        filter.addAction("com.dorderio.parent.attachmentDownloadFail");
        filter.addAction("com.dorderio.parent.wxresult");
        BroadcastHelper.registerAppReceiver(this, receiver, filter);
    }

    /**
     * Progress broadcasts carry args as "code,percent", parsed as a double and truncated, so
     * "ab12,37.5" sets 37. Most branches act only while their dialog is showing and only for the
     * current fileCode; download progress skips the code check, and download finish needs neither.
     * Dialog changes are posted to handler.
     */
    public class Receiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.dorderio.parent.attachmentDownloadStart")){
            }
            else if(action.equals("com.dorderio.parent.attachmentDownloadProgress")){
                if(downloadDialog!=null && downloadDialog.isShowing()) {
                    final String[] args = intent.getStringExtra("args").split(",");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadDialog.setProgress(Double.valueOf(args[1]).intValue());
                        }
                    });
                }
            }
            else if(action.equals("com.dorderio.parent.attachmentDownloadFinish")){
                // Posted as one runnable so the dismiss and the follow-up run together. A pending
                // image, audio or pdf code is served first, in that order, and cleared; only when
                // none is pending does a finish whose code equals fileCode call the DownloadAttach
                // function with the saved path.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(downloadDialog!=null && downloadDialog.isShowing() && BlankActivity.this!=null && !BlankActivity.this.isFinishing()) {
                            downloadDialog.dismiss();
                        }
                        if(!TextUtils.isEmpty(imageCode)){
                            String imagePath = app.getCurrentUser(false).getCacheDir() + "attach/" + imageCode + "/" + imageCode + ".timg";
                            openImageFile(imagePath);
                            imageCode=null;
                        }
                        else if(!TextUtils.isEmpty(audioCode)){
                            String audioPath=app.getCurrentUser(false).getCacheDir()+"attach/"+ audioCode + "/" +audioCode+".amr";
                            playAudioFile(audioPath);
                            audioCode=null;
                        }
                        else if(!TextUtils.isEmpty(pdfCode)){
                            String pdfPath=app.getCurrentUser(false).getCacheDir()+"attach/"+pdfCode+"/"+pdfCode+".pdf";
                            openPdf(pdfPath);
                            pdfCode=null;
                        }
                        else {
                            String fc = intent.getStringExtra("args");
                            String filePath = intent.getStringExtra("filePath");
                            if (fileCode != null && fc.equals(fileCode)) {
                                if (resultProcessor.containsKey(MediaHelper.ActivityRequestCode.DownloadAttach.value())) {
                                    WebHelper.CallJs(webView, resultProcessor.get(MediaHelper.ActivityRequestCode.DownloadAttach.value()) + "(null,'" + escapeJs(filePath) + "');");
                                }
                            }
                        }
                    }
                });
            }
            else if(action.equals("com.dorderio.parent.attachmentDownloadFail")){
                if(downloadDialog!=null && downloadDialog.isShowing()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BlankActivity.this != null && !BlankActivity.this.isFinishing()) {
                                downloadDialog.dismiss();
                            }
                            WebHelper.CallJs(webView, "alert('下载失败');");
                        }
                    });
                }
            }
            else if(action.equals("com.dorderio.parent.attachmentUploadProgress")){
                // attachmentUploadProgress feeds only the single-upload dialog, and only for the
                // current fileCode.
                if(uploadDialog!=null && uploadDialog.isShowing()) {
                    final String[] args=intent.getStringExtra("args").split(",");
                    String fc=args[0];
                    if(fileCode!=null && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                uploadDialog.setProgress(Double.valueOf(args[1]).intValue());
                            }
                        });
                    }
                }
            }
            else if(action.equals("com.dorderio.parent.attachHttpUploadProgress")){
                // A showing single dialog takes precedence; otherwise the batch row whose code
                // equals args[0] gets the percentage.
                if(uploadDialog!=null && uploadDialog.isShowing()) {
                    final String[] args=intent.getStringExtra("args").split(",");
                    String lc=args[0];
                    if(fileCode!=null && lc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                uploadDialog.setProgress(Double.valueOf(args[1]).intValue());
                            }
                        });
                    }
                }
                else if(uploadsDialog!=null && uploadsDialog.isShowing()){
                    final String[] args=intent.getStringExtra("args").split(",");
                    final String lc=args[0];
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadAdapter.getItem(lc).setProgress(Double.valueOf(args[1]).intValue());
                            uploadAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
            else if(action.equals("com.dorderio.parent.attachmentUploadFinish")){
                // This broadcast carries no file id, so the UploadAttach function receives -1
                // together with the current fileCode.
                if(uploadDialog!=null && uploadDialog.isShowing()) {
                    String fc=intent.getStringExtra("args");
                    if(fileCode!=null && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(BlankActivity.this!=null && !BlankActivity.this.isFinishing()) {
                                    uploadDialog.dismiss();
                                }
                                if(resultProcessor.containsKey(MediaHelper.ActivityRequestCode.UploadAttach.value())){
                                    WebHelper.CallJs(webView, resultProcessor.get(MediaHelper.ActivityRequestCode.UploadAttach.value()) + "(-1,'" + fileCode + "');");
                                }
                            }
                        });
                    }
                }
            }
            else if(action.equals("com.dorderio.parent.attachHttpUploadFinish")){
                // Here the server id and file code come as extras, while args holds the local
                // code, matched against fileCode for a single upload or used to find the row in a
                // batch.
                if(uploadDialog!=null && uploadDialog.isShowing()) {
                    final String lc=intent.getStringExtra("args");
                    final String fc=intent.getStringExtra("fileCode");
                    final String fileId=intent.getStringExtra("fileId");
                    if(fileCode!=null && lc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (BlankActivity.this != null && !BlankActivity.this.isFinishing()) {
                                    uploadDialog.dismiss();
                                }
                                if(resultProcessor.containsKey(MediaHelper.ActivityRequestCode.UploadAttach.value())){
                                    WebHelper.CallJs(webView, resultProcessor.get(MediaHelper.ActivityRequestCode.UploadAttach.value()) + "(" + fileId + ",'" + fc + "');");
                                }
                            }
                        });
                    }
                }
                else if(uploadsDialog!=null && uploadsDialog.isShowing()){
                    final String lc=intent.getStringExtra("args");
                    final String fc=intent.getStringExtra("fileCode");
                    final String fileId=intent.getStringExtra("fileId");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            final UploadElement ue=uploadAdapter.getItem(lc);
                            ue.setFinish(true);
                            ue.setFileCode(fc);
                            ue.setFileId(fileId);
                            // Each finish marks its row and bumps uploadCount; at the row count,
                            // e.g. the third finish of three files, the dialog closes and the
                            // UploadAttachs function gets
                            // [{path:'/d/a',code:'c1'},{path:'/d/b',code:'c2'},{path:'/d/c',code:'c3'}]
                            // in row order.
                            uploadCount++;
                            uploadAdapter.notifyDataSetChanged();
                            if(uploadCount>=uploadAdapter.getCount()){
                                if(BlankActivity.this!=null && !BlankActivity.this.isFinishing()) {
                                    uploadsDialog.dismiss();
                                }
                                if(resultProcessor.containsKey(MediaHelper.ActivityRequestCode.UploadAttachs.value())){
                                    String result="";
                                    List<UploadElement> elements=uploadAdapter.getData();
                                    for(UploadElement element:elements){
                                        result+=",{path:'"+element.getPath()+"',code:'"+element.getFileCode()+"'}";
                                    }
                                    if(!result.equals("")){
                                        result=result.substring(1);
                                    }
                                    result="["+result+"]";
                                    WebHelper.CallJs(webView, resultProcessor.get(MediaHelper.ActivityRequestCode.UploadAttachs.value()) + "(" +result + ");");
                                }
                            }
                        }
                    });
                }
            }
            else if(action.equals("com.dorderio.parent.attachmentUploadFail")){
                if(uploadDialog!=null && uploadDialog.isShowing()) {
                    String fc=intent.getStringExtra("args");
                    if(fileCode!=null && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(BlankActivity.this!=null && !BlankActivity.this.isFinishing()) {
                                    uploadDialog.dismiss();
                                }
                                WebHelper.CallJs(webView, "alert('上传失败，请重试');");
                            }
                        });
                    }
                }
            }
            else if(action.equals("com.dorderio.parent.attachHttpUploadFail")){
                // In batch mode a failure closes the whole batch dialog without checking which row
                // failed.
                if(uploadDialog!=null && uploadDialog.isShowing()) {
                    String fc=intent.getStringExtra("args");
                    if(fileCode!=null && fc.equals(fileCode)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(BlankActivity.this!=null && !BlankActivity.this.isFinishing()) {
                                    uploadDialog.dismiss();
                                }
                                WebHelper.CallJs(webView, "alert('上传失败，请重试');");
                            }
                        });
                    }
                }
                else if(uploadsDialog!=null && uploadsDialog.isShowing()){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(BlankActivity.this!=null && !BlankActivity.this.isFinishing()) {
                                uploadsDialog.dismiss();
                            }
                            WebHelper.CallJs(webView, "alert('上传失败，请重试');");
                        }
                    });
                }

            }
            else if (action.equals("com.dorderio.parent.wxresult")) {
                // errCode "0" calls the function registered for this prepay id, if any, with that
                // id; "-1" and "-2" alert failure or cancellation; any other code is ignored.
                final String errCode=intent.getStringExtra("errCode");
                final String prepayId=intent.getStringExtra("prepayId");
                String s = "";
                if (errCode.equals("0")) {
                    s += "支付成功";
                    if(wxProcessor.get(prepayId)!=null){
                        WebHelper.CallJs(webView, wxProcessor.get(prepayId)+"('"+prepayId+"');");
                    }
                } else if (errCode.equals("-1")) {
                    s += "发生了错误,支付失败,请重新支付";
                    WebHelper.CallJs(webView, "alert('" + s + "');");
                } else if (errCode.equals("-2")) {
                    s += "用户取消了支付";
                    WebHelper.CallJs(webView, "alert('" + s + "');");
                }
            }
        }
    }

    /**
     * Unregisters whichever receivers were created and disables the orientation helper if
     * showScreenRotation made one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(receiver!=null) {
            unregisterReceiver(receiver);
        }
        if(loginReceiver!=null) {
            unregisterReceiver(loginReceiver);
        }
        if(orientoinHelper!=null) {
            orientoinHelper.disable();
        }
    }
    /**
     * These two change visibility directly rather than through handler, so they act on the calling
     * thread.
     */
    public void hideTitlebar() {
        RelativeLayout rll_titlebar = (RelativeLayout) findViewById(R.id.rl_titlebar);
        rll_titlebar.setVisibility(View.GONE);
    }
    public void showTitlebar() {
        RelativeLayout rll_titlebar = (RelativeLayout) findViewById(R.id.rl_titlebar);
        rll_titlebar.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the grid page to the bar and binds adapter to mAppBeanList, which stays empty until
     * showMultiFuncsInputBar fills it. Needs the inflater field set in onCreate.
     */
    public void showMultimedia() {
        /*----------------------多媒体菜单栏----------------------------*/
        View view=inflater.inflate(R.layout.view_apps,null);

        kv_bar.add(view);
        GridView gv_apps=(GridView)view.findViewById(R.id.gv_apps);

        adapter = new AppsAdapter(this, mAppBeanList);
        gv_apps.setAdapter(adapter);
        gv_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped position is stored for result routing, and the four picker request
                // codes are dropped from resultProcessor so their results go to the input bar's
                // callbacks rather than to earlier registered functions. The action is chosen by
                // the item's label, which must match these strings exactly.
                currentId = i;
                resultProcessor.keySet().removeAll(java.util.Arrays.asList(MediaHelper.ActivityRequestCode.PhotoSelector.value(), MediaHelper.ActivityRequestCode.ImageCaptureCompress.value(), MediaHelper.ActivityRequestCode.FilesSelector.value(), MediaHelper.ActivityRequestCode.BarScanner.value()));
                AppBean bean = (AppBean) adapter.getItem(i);
                String name = bean.getFuncName();
                if (name.equals("图片")) {
                    MediaHelper.SelectorPhoto(BlankActivity.this, 9, true);
                } else if (name.equals("拍照")) {
                    MediaHelper.CatchPicture(BlankActivity.this, true);
                } else if (name.equals("文件")) {
                    MediaHelper.SelectorAttachs(BlankActivity.this, true, false);
                } else if (name.equals("位置")) {
                    // The client's listener stops it after the first report, so each tap yields at
                    // most one location result.
                    final LocationClient locationClient = LocationHelper.GetLocationClient(BlankActivity.this, 0, true);
                    ChatLocationListener cll = new ChatLocationListener(locationClient, UIHelper.showLoadingDialog(BlankActivity.this, "正在获取位置，请稍候...."));
                    locationClient.registerLocationListener(cll);
                    locationClient.start();
                } else if (name.equals("扫码")) {
                    MediaHelper.BarcodeScanner(BlankActivity.this);
                } else if (name.equals("小视频")) {
                    MediaHelper.VideoRecord(BlankActivity.this);
                }
            }
        });
    }
    /**
     * Records into browseVoice under the user's cache; without a current user no recorder is set.
     * On record end the result is posted and sent to callbacks.get(1), unless that holds the
     * marker "audio", meaning no function was registered.
     */
    public void showAudioRecorder() {
        Local_user currentUser= app.getCurrentUser(false);
        if(currentUser!=null) {
            kv_bar.setAudioRecorder(new AudioRecorder(currentUser.getCacheDir() + "browseVoice", this));
            kv_bar.setRecordListener(new RecordButton.RecordListener() {
                @Override
                public void recordStart() {

                }
                @Override
                public void recordEnd(final String filePath, final int second) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!callbacks.get(1).equals("audio")) {
                                File file=new File(filePath);
                                long size=0;
                                if(file.exists()){
                                    size=file.length();
                                }
                                WebHelper.CallJs(webView, callbacks.get(1) + "({path:'" + filePath + "',seconds:" + second + ",size:"+size+"});");
                                kv_bar.hideAutoView();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the bar and focuses its edit field. toggleSoftInput flips the keyboard's state, so it
     * opens the keyboard only when it is currently closed.
     */
    public void showKeyBoard() {
        kv_bar.getKeyboardLayout().setVisibility(View.VISIBLE);
        kv_bar.getEt_chat().setFocusable(true);
        kv_bar.getEt_chat().setFocusableInTouchMode(true);
        kv_bar.getEt_chat().requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Posted, so it takes effect after the current work; onCreate relies on this to collapse the
     * bar once setup ends.
     */
    public void hideKeyBoard() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                kv_bar.hideAutoView();
                kv_bar.getKeyboardLayout().setVisibility(View.GONE);
            }
        });
    }
    /**
     * The orientation helper is created once and enabled on each call; onDestroy disables it.
     */
    public void showScreenRotation(){
        if(orientoinHelper==null){
            orientoinHelper=new OrientoinHelper(this);
        }
        orientoinHelper.enable();
    }

    /*----------------微信支付----------------------*/
    public void showWxPayByMobile(String args) {
        // Order built on the device: args need callback, out_trade_no, total_fee and notify_url.
        // If getProductArgs fails it returns null, no request is made and the page gets no call.
        HashMap<String, Object> resMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
        String callbackFunction=resMap.get("callback").toString();
        String tradeNumber=resMap.get("out_trade_no").toString();

        double money= Double.parseDouble(resMap.get("total_fee").toString());
        String noticeUrl=resMap.get("notify_url").toString();
        String params = getProductArgs(tradeNumber,money, noticeUrl);
        if(params != null){
            Utility.DebugMsg("----------pay_params: "+params);
            getWXHttp(params, callbackFunction);
        }
    }
    /**
     * Every PayReq field comes from args, signed beforehand; the prepay id is mapped to callback
     * before sendReq so the wxresult broadcast can find it.
     */
    public void showWxPayByServer(String args) {
        HashMap<String, Object> resMap = Utility.CreateGson().fromJson(args, app.mapTypeToken);
        final String callbackFunction=resMap.get("callback").toString();
        wxapi.registerApp( "YOUR_WX_APP_ID");
        PayReq payReq = new PayReq();
        payReq.appId = resMap.get("appid").toString();
        payReq.partnerId = resMap.get("partnerid").toString();
        payReq.prepayId = resMap.get("prepayid").toString();
        payReq.packageValue = resMap.get("package").toString();
        payReq.nonceStr = resMap.get("noncestr").toString();
        payReq.timeStamp = resMap.get("timestamp").toString();
        payReq.sign = resMap.get("sign").toString();
        Utility.DebugMsg(Utility.CreateGson().toJson(payReq));
        wxProcessor.put(payReq.prepayId, callbackFunction);
        wxapi.sendReq(payReq);
    }
    /**
     * Builds the request from the unified-order reply in resultMap, so it runs only after
     * getWXHttp decoded a successful reply. The sign covers the six fields listed in ascending key
     * order.
     */
    private PayReq getPayReq(){
        PayReq req = new PayReq();
        req.appId			= "YOUR_WX_APP_ID";
        req.partnerId		= "YOUR_WX_MCH_ID";
        req.prepayId		= resultMap.get("prepay_id").toString();
        req.packageValue	= "Sign=WXPay";
        req.nonceStr		= resultMap.get("nonce_str").toString();
        req.timeStamp		= String.valueOf(WxUtil.genTimeStamp());

        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        signParams.add(new BasicNameValuePair("appid", req.appId));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

        req.sign			= WxUtil.getSign(signParams);
        Utility.DebugMsg(Utility.CreateGson().toJson(req));
        return req;
    }

    private String getProductArgs(String tradeNumber,double money,String noticeUrl) {
        String entity=null;
        try {
            // The amount is scaled by 100 and rounded, so 12.34 becomes fee 1234; rounding matters
            // because 0.29 * 100 is 28.999999999999996 in double arithmetic, which a plain cast
            // would cut to 28.
            final int fee=(int)Math.round(money*100);
            //生成支付实体对象
            List<NameValuePair> packageParams = new LinkedList<NameValuePair>();
            packageParams.add(new BasicNameValuePair("appid", "YOUR_WX_APP_ID"));
            packageParams.add(new BasicNameValuePair("body", "示例应用-支付"));
            packageParams.add(new BasicNameValuePair("mch_id", "YOUR_WX_MCH_ID"));
            packageParams.add(new BasicNameValuePair("nonce_str", WxUtil.getNonceStr()));
            packageParams.add(new BasicNameValuePair("notify_url", noticeUrl));
            packageParams.add(new BasicNameValuePair("out_trade_no", tradeNumber));
            packageParams.add(new BasicNameValuePair("spbill_create_ip",WxUtil.getLocalIpAddress(this)));
            packageParams.add(new BasicNameValuePair("total_fee", fee+""));
            packageParams.add(new BasicNameValuePair("trade_type", "APP"));
            // The sign is computed over the eight parameters before it and then appended as the
            // last one.
            packageParams.add(new BasicNameValuePair("sign",  WxUtil.getSign(packageParams)));
            //生成实体对象就一起转换为xml加到entity里
            String xmlstring= WxUtil.toXml(packageParams);
            // Decoding the UTF-8 bytes as ISO-8859-1 maps each byte to one char, so writing the
            // string back as ISO-8859-1 reproduces the UTF-8 bytes of the non-ASCII body text.
            xmlstring = new String(xmlstring.getBytes("UTF-8"),"ISO-8859-1");
            entity = xmlstring;

            return entity;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Posts the loading dialog, then calls the unified-order endpoint on a new thread. SUCCESS in
     * both return_code and result_code leads to a signed PayReq whose prepay id is mapped to
     * callbackFunction; other outcomes toast the server's message. A null reply only closes the
     * dialog, which the finally posts in every case after any result runnable.
     */
    private void getWXHttp(String params,final String callbackFunction){
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(BlankActivity.this, "订单提交中,请稍候......");
            }
        });
        final String entity=params;
        new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                    byte[] buf = WxUtil.httpPost("https://api.mch.weixin.qq.com/pay/unifiedorder", entity);
                    if(buf != null){
                        String content = new String(buf);
                        Utility.DebugMsg("------------unifiedorder: "+content);
                        resultMap = WxUtil.decodeXml(content);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 连接服务器成功，才有resqt的返回，才去判断业务返回码
                                if (resultMap.get("return_code").toString().equals("SUCCESS")) {
                                    // 判断resultcode是否为SUCCESS，即订单的业务处理是否成功
                                    if (resultMap.get("result_code").toString().equals("SUCCESS")) {
                                        Toast.makeText(BlankActivity.this, "订单提交成功", Toast.LENGTH_SHORT).show();
                                        wxapi.registerApp("YOUR_WX_APP_ID");
                                        PayReq req = getPayReq();
                                        wxProcessor.put(req.prepayId, callbackFunction);
                                        wxapi.sendReq(req);
                                    } else {
                                        // 此时订单的其余业务处理失败，比如商户订单号已经存在
                                        Toast.makeText(BlankActivity.this,resultMap.get("err_code_des").toString(),Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    // 连接服务器成功后，业务处理失败
                                    Toast.makeText(BlankActivity.this,resultMap.get("return_msg").toString(),Toast.LENGTH_LONG).show();
                                }

                            }
                        });
                    }
                }
                catch(final Exception e){
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BlankActivity.this,"订单提交失败："+e.getMessage(),Toast.LENGTH_LONG).show();
                        }
                    });
                }
                finally{
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, BlankActivity.this);
                        }
                    });
                }
            }
        }).start();

    }
    /**
     * Both login broadcasts, success and error, go to the same LoginReceiver.
     */
    private void initLoginReceiver() {
        loginReceiver = new LoginReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorderio.parent.push.loginRet");
        filter.addAction("com.dorderio.parent.push.loginError");
        BroadcastHelper.registerAppReceiver(this, loginReceiver, filter);
    }
    /**
     * Stores "name,password" under the default org code through ShareUtil, registers the login
     * receiver, posts a loading dialog and starts app.login; LoginReceiver closes the dialog and
     * this activity one second after either outcome.
     */
    public void qiaomaLogin(String name, String password) {
        final String code = getResources().getString(
                R.string.default_orgcode);
        ShareUtil.putString(this, code, name + "," + password);
        initLoginReceiver();
        showLoadingDialog();
        app.login(code, name, "", password, "username", 1);
    }
    /**
     * Uses the same pd field as getWXHttp, so only the most recent of those dialogs is tracked.
     */
    private void showLoadingDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = DialogHelper.showDialog(BlankActivity.this, "正在登陆中...", true);
            }
        });
    }

    /**
     * pd is cleared after dismissing; a failing dismiss is printed and pd is still cleared.
     */
    private void hideLoadingDialog() {
        try {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            pd = null;
        }
    }
    /**
     * One-shot listener for the grid's location action; its pd field hides the activity's pd. A
     * fix is rejected when both coordinates equal the value checked below or are both 0, or when
     * its type is not GPS, network, offline or cache, and the rejection is toasted. A valid fix
     * goes to callbacks.get(currentId + 2) as JSON, and the client is always stopped in finally.
     */
    class ChatLocationListener implements BDLocationListener {
        LocationClient client ;
        private ProgressDialog pd ;
        public ChatLocationListener(LocationClient client , ProgressDialog pd){
            this.client = client;
            this.pd = pd;
        }
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            try {
                if(pd !=null){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, BlankActivity.this);
                        }
                    });
                }
                if (bdLocation.getLatitude() == 4.9E-324 && bdLocation.getLongitude() == 4.9E-324 ||(bdLocation.getLatitude() == 0 && bdLocation.getLongitude() == 0)) {
                    throw new Exception("0,位置返回结果无效");
                }
                int tmp = bdLocation.getLocType();
                if (tmp == BDLocation.TypeGpsLocation || tmp == BDLocation.TypeNetWorkLocation || tmp == BDLocation.TypeOffLineLocation || tmp == BDLocation.TypeCacheLocation) {
                } else {
                    throw new Exception("1,位置信息类型无效");
                }
                Location location = new Location();
                location.initFromBDLocation(bdLocation);
                Gson gson = Utility.CreateGson();
                String jsonStr = gson.toJson(location);
                WebHelper.CallJs(webView, callbacks.get(currentId + 2) + "(" + jsonStr + ");");
                kv_bar.hideAutoView();
            }
             catch (Exception ex) {
                try {
                    ApplicationHelper.toastLong(BlankActivity.this, "获取位置信息失败：" + ex.getMessage());
                }
                catch (Exception ex1){
                    Utility.DebugError(ex1);
                }
            }
            finally {
                try {
                    client.stop();
                } catch (Exception ex) {
                }
            }
        }
    }
    /**
     * Success and failure are treated alike: after 1000 ms the loading dialog is hidden and the
     * activity finishes.
     */
    public class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDialog();
                        finish();
                    }
                }, 1000);
            } catch (Exception ex) {
                Utility.DebugError(ex);
            }

        }

    }
    /**
     * Derives a file name: a URL containing fileCode= uses the text after its last '=' plus .png,
     * so ".../get?fileCode=ab12" gives ab12.png; otherwise File.getName keeps the part after the
     * last '/', such as p.jpg. After the user confirms, an existing file only toasts; otherwise a
     * thread downloads into the user's attach folder.
     */
    private void onSaveImage(String imgurl){
        Utility.DebugMsg(imgurl);
        final String fileName;
        if(imgurl.contains("fileCode=")){
            int dex=imgurl.lastIndexOf("=");
            fileName=imgurl.substring(dex+1)+".png";
        }
        else {
            File f = new File(imgurl);
            fileName = f.getName();
        }
        if(!TextUtils.isEmpty(fileName)) {
            DialogHelper dialogHelper = new DialogHelper(this, "保存图片");
            dialogHelper.showDialog(new DialogHelper.OnDialogListener() {
                @Override
                public void onClick() {
                    String filePath = app.getCurrentUser(false).getCacheDir() + "attach/" + fileName;
                    Utility.DebugMsg(filePath);
                    final File file = new File(filePath);
                    if (file.exists()) {
                        Toast.makeText(BlankActivity.this, "图片已保存", Toast.LENGTH_SHORT).show();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    file.getParentFile().mkdirs();
                                    file.createNewFile();
                                    HashMap<String, Object> resMap = ServerHelper.downloadFromUrl(imgurl, filePath, BlankActivity.this.app, null);
                                    if (resMap.get("code").toString().equals("0")) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                                    Uri uri = Uri.fromFile(file);
                                                    intent.setData(uri);
                                                    BlankActivity.this.sendBroadcast(intent);
                                                }
                                                catch (Exception ex){
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });
                                        // Success also goes through the catch: after posting the
                                        // media scan, the success message is thrown so the same
                                        // handler alerts it; a non-zero code is alerted as the
                                        // message instead.
                                        throw new Exception("图片保存成功");
                                    } else {
                                        throw new Exception(resMap.get("code").toString());
                                    }
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ApplicationHelper.Alert(BlankActivity.this, e.getMessage());
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }
            });
        }
    }
}
