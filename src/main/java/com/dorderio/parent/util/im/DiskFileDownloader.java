/*
 * Downloads a network-disk file over a raw TCP connection on a background thread, and reports each
 * stage to a listener. run() makes sure the target file and its directory exist, then calls
 * download(). download() picks a public or personal service name from look, sends a JSON request
 * framed by IMPackage, reads a one-line JSON reply with the file size, and writes the following
 * bytes straight into fileName. The readcount and downcount fields last across calls, so
 * download() retries a short transfer by calling itself and appending from the saved offset, for
 * up to three attempts.
 */
package com.dorderio.parent.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.im.IMPackage;
import com.dorderio.parent.im.messages.DownloadFileMsg;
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
 * 网盘文件读取器
 */
public class DiskFileDownloader implements Runnable {

    private Thread threadMain;
    private Socket socket;
    /**
     * Bytes already written to fileName. A retry sends this value as the start offset and opens
     * the file for appending rather than truncating it.
     */
    private long readcount = 0;
    /**
     * Incremented on every call, so when the third attempt ends short, failure is reported instead
     * of another retry.
     */
    private int downcount = 0;

    public MeansApplication app;
    /**
     * Only the value 1 selects the public service name; every other value, including 0, selects
     * the personal one.
     */
    public int look;
    public int fileId;
    public String fileName;
    /**
     * A value of 0 means no creator id is sent with the request.
     */
    public int createUid;
    public long fileSize;

    private DownloadFileListener listener;

    /**
     * 初始化网盘文件读取器
     *
     * @param app      MeansApplication 应用程序实例
     * @param look     Integer 挂载类型，1为公共网盘，其他为私人网盘
     * @param fileId   Integer 网盘目录与文件记录ID
     * @param fileName String 文件存储路径
     * @param createUid Integer 创建者ID，非0时随请求发送
     */
    public DiskFileDownloader(MeansApplication app,
                              int look, int fileId, String fileName, int createUid
    ) {
        this.app = app;
        this.look = look;
        this.fileId = fileId;
        this.fileName = fileName;
        this.createUid = createUid;
        this.listener = new DownloadFileListener(this);
    }

    public void start() {
        this.threadMain = new Thread(this);
        this.threadMain.start();
    }

    public void run() {
        try {
            File file = new File(this.fileName);
            // The empty file is created up front, so fileName exists even if the download then
            // fails; the first attempt opens it without append in any case.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            this.download();
        } catch (Exception exp) {
            System.out.println("下载文件时发生意外错误：" + exp.getMessage());
            if (this.listener != null) {
                listener.onError(exp.getMessage());
            }
        }
    }

    /**
     * 执行下载
     *
     * @throws Exception 执行出错
     */
    public void download() throws Exception {
        boolean isError = false;
        // 建立连接
        socket = new Socket();
        // Only the connect step is limited to 10000 ms; later reads have no timeout.
        socket.connect(new InetSocketAddress(
                InetAddress.getByName(app.getTcpServerAddr()), app.getTcpServerPort()), 10000);
        try {
            if (listener != null) {
                listener.onConnected();
            }
            // 发送下载命令
            // 根据挂载类型，确定操作名称
            String serviceName = "personal/downloadFile";
            // 公共网盘
            if (look == 1) {
                serviceName = "public/downloadFile";
            }
            // 组建读取请求内容
            DownloadFileMsg msg = new DownloadFileMsg(serviceName);
            msg.setSessionId(this.app.getSessionId());
            msg.setFileId(this.fileId);
            // 指定了创建者ID时才发送
            if (createUid!=0) {
                msg.setCreateUid(createUid);
            }
            // 检查是否需要从中间位置开始读取
            if(this.readcount>0){
                msg.setStart(this.readcount);
            }
            downcount++;
            OutputStream os = socket.getOutputStream();
            os.write(IMPackage.encode(1, (new Gson()).toJson(msg).getBytes()));
            os.flush();
            // 获取服务器回复
            BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String ret = br.readLine();
            // Any text before the first { in the reply line is dropped, so that Gson sees only the
            // JSON object.
            if(ret.indexOf("{")!=0){
                ret = ret.substring(ret.indexOf("{"),ret.length());
            }
            Utility.DebugMsg(ret);
            // 操作是否成功
            ReceiveFileRetMsg msgRet = Utility.CreateGson().fromJson(ret, ReceiveFileRetMsg.class);
            // A nonzero code sets isError, which skips the retry logic, so the server's refusal is
            // reported once.
            if(msgRet.getCode()==0){
                // 文件大小
                this.fileSize = msgRet.getFileSize();
                // onStart fires only while no bytes have been saved, so a resumed attempt does not
                // repeat it.
                if (this.listener != null && this.readcount==0) {
                    listener.onStart();
                }
                // 开始接收数据，续传时追加到已有内容之后
                InputStream is = socket.getInputStream();
                // Unlike the attachment downloader, data goes straight into fileName, so after a
                // failure that file holds a partial download.
                FileOutputStream fon = new FileOutputStream(this.fileName, this.readcount > 0);
                try {
                    // The zero byte written next goes out after the reply is parsed and the file
                    // is open, and it signals the server to start sending.
                    byte[] bytes = new byte[1024];
                    // 允许继续传输数据
                    os.write(0);
                    os.flush();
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
                    // A failing read or write is only printed, which leaves readcount short so
                    // that the retry checks below handle it.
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
            // Example: fileSize is 8192, 3072 bytes are saved, the session is active and downcount
            // is 1. The code waits a second and requests again from offset 3072. If the session id
            // is empty, the user is reported offline instead.
            if (this.readcount == this.fileSize) {
                // 传输成功完成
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
