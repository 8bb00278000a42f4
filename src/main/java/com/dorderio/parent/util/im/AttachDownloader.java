/*
 * Downloads one attachment over a raw TCP connection to the application's server on a background
 * thread, and reports each stage to a listener. start() runs run(), which creates the target
 * directory and calls download(). download() sends a JSON request framed by IMPackage, reads a
 * one-line JSON reply that carries the file size, and then streams the bytes into fileName.part.
 * The readcount and downcount fields last across calls, so download() retries a short transfer by
 * calling itself and resuming at the byte offset already written.
 */
package com.dorderio.parent.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.im.IMPackage;
import com.dorderio.parent.im.messages.DownloadAttachMsg;
import com.dorderio.parent.im.messages.ReceiveFileRetMsg;
import com.dorderio.parent.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 附件下载器
 */
public class AttachDownloader implements Runnable {

    private Thread threadMain;
    private Socket socket;
    /**
     * Bytes already written to the part file. It is kept across retries, so a new request starts
     * at this offset and the file is opened for appending instead of being truncated.
     */
    private long readcount = 0;
    /**
     * Counts the requests sent. The retry check after the transfer allows three attempts in all.
     */
    private int downcount = 0;

    public MeansApplication app;

    public int fileId;
    public String fileCode;
    public String fileName;
    public String appCode;
    public int appDataId;

    public long fileSize;

    private DownloadAttachListener listener;

    /**
     * 附件下载器
     * @param app MeansApplication 应用程序实例
     * @param fileId int 文件ID
     * @param fileCode String 文件编码
     * @param fileName String 文件存储地址
     * @param appCode String AppCode
     * @param appDataId int 业务数据ID
     */
    public AttachDownloader(MeansApplication app, int fileId, String fileCode, String fileName, String appCode,
                            int appDataId){
        this.app = app;
        this.fileId = fileId;
        this.fileCode = fileCode;
        this.fileName = fileName;
        this.appCode = appCode;
        this.appDataId = appDataId;
        this.listener = new DownloadAttachListener(this);
    }

    /**
     * 开始下载
     */
    public void start(){
        threadMain = new Thread(this);
        threadMain.start();
    }

    public void run() {
        try {
            // The bytes go to fileName.part, renamed to fileName once all have arrived, so the
            // file exists only complete.
            new File(this.fileName + ".part").getParentFile().mkdirs();
            this.download();
        } catch(Exception exp){
            // Any failure that escapes download, such as a connect timeout or a failed parse of
            // the reply, reaches the listener only as its message text.
            if (this.listener != null) {
                listener.onError(exp.getMessage());
            }
        }
    }

    /**
     * 执行下载
     * @throws Exception 执行出错
     */
    public void download() throws Exception {
        // 建立连接
        socket = new Socket();
        // Only the connect step is limited to 10000 ms; no read timeout is set, so a silent server
        // blocks readLine or read.
        socket.connect(new InetSocketAddress(
                InetAddress.getByName(app.getTcpServerAddr()), app.getTcpServerPort()), 10000);
        boolean isError = false;
        try {
            if (listener != null) {
                listener.onConnected();
            }
            // 发送下载请求
            DownloadAttachMsg msg = new DownloadAttachMsg();
            msg.setSessionId(this.app.getSessionId());
            msg.setFileId(this.fileId);
            msg.setFileCode(this.fileCode);
            msg.setAppCode(this.appCode);
            msg.setAppDataId(this.appDataId);
            // 检查是否需要从中间位置开始读取
            if(this.readcount>0){
                // On a retry, readcount holds the bytes already saved (for example 4096), and the
                // request asks the server to send from that offset.
                msg.setStart(this.readcount);
            }
            // Incremented on every call, including the first, so after the third call downcount is
            // 3 and no further retry happens.
            downcount++;
            OutputStream os = socket.getOutputStream();
            os.write(IMPackage.encode(1, (new Gson()).toJson(msg).getBytes()));
            os.flush();
            // 获取服务器回复
            BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // The reply must arrive as a single line of JSON.
            String ret = br.readLine();
            Utility.DebugMsg(ret);

            // 操作是否成功
            ReceiveFileRetMsg msgRet = Utility.CreateGson().fromJson(ret, ReceiveFileRetMsg.class);
            // A nonzero code sets isError, which skips both the completion check and the retry
            // below, so the server's refusal is reported once.
            if(msgRet.getCode()==0){
                // 文件大小
                this.fileSize = msgRet.getFileSize();
                // onStart fires only while nothing has been saved, so a resumed attempt does not
                // repeat it.
                if (this.listener != null && this.readcount==0) {
                    listener.onStart();
                }
                // 开始接收数据，续传时追加到已有内容之后
                InputStream is = socket.getInputStream();
                FileOutputStream fon = new FileOutputStream(this.fileName + ".part", this.readcount > 0);
                try {
                    // The zero byte written next goes out only after the reply is parsed and the
                    // part file is open, and it signals the server to start sending file data.
                    byte[] bytes = new byte[1024];
                    // 允许继续传输数据
                    os.write(0);
                    os.flush();
                    // The loop also stops when the session id becomes empty; the check after the
                    // socket closes then reports the user as offline.
                    while (readcount < fileSize && !TextUtils.isEmpty(app.getSessionId())) {
                        // 读取输入流填充缓存
                        int readRet = is.read(bytes, 0, bytes.length);
                        // 缓存填充失败，退出循环
                        if(readRet==-1 ){
                            break;
                        }
                        // 把缓存里的数据写入文件
                        fon.write(bytes, 0 , readRet);
                        // 当前读取计数递增
                        readcount = readcount+readRet;
                        if (listener != null) {
                            listener.onProgress(readcount);
                        }
                    }
                } catch (Exception ex) {
                    // A read or write failure is only printed here, so it shows up as a short
                    // readcount and goes through the retry logic below instead of reaching run().
                    ex.printStackTrace();
                } finally {
                    fon.close();
                }
            } else {
                if (listener != null) {
                    listener.onError(msgRet.getMessage());
                }
                isError = true;
            }
        } finally{
            socket.close();
        }

        // 检查下载完成情况
        if (!isError) {
            // Example: fileSize is 10000, 6144 bytes are saved, the session is active and
            // downcount is 1. The code waits one second and calls download again, which requests
            // offset 6144 and appends.
            if (this.readcount == this.fileSize) {
                // 传输成功完成
                new File(this.fileName + ".part").renameTo(new File(this.fileName));
                if (this.listener != null) {
                    listener.onFinish();
                }
            } else {
                // 传输失败
                if (TextUtils.isEmpty(this.app.getSessionId())) {
                    if (this.listener != null) {
                        listener.onError("下载失败，用户已离线。");
                    }
                } else {
                    if (downcount < 3) {
                        // 等待 1秒 后继续下载
                        Thread.sleep(1000);
                        this.download();
                    } else {
                        if (this.listener != null) {
                            listener.onError("下载失败，请稍后再试。");
                        }
                    }
                }
            }
        }
    }

}
