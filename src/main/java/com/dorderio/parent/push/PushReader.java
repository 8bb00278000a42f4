/*
 * Reads the push socket on its own thread and splits the byte stream into packets. Each packet has
 * a 4-byte head, whose first byte must be type 1, 2 or 3 and whose last three bytes give the body
 * length, followed by the body. Chunks of up to 1024 bytes go through a head/body state machine
 * that keeps partial bytes between reads, so a packet may span chunks. Each finished packet is
 * decoded by IMPackage and passed to CoreService as a message, heartbeat or forced quit. init must
 * run after the socket connects and before run.
 */
package com.dorderio.parent.push;

import com.dorderio.parent.im.IMPackage;
import com.dorderio.parent.util.Utility;

import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class PushReader implements Runnable {

    private DataInputStream dis = null;
    private CoreService service;
    private static int STATUS_READ_HEAD = 1;
    private static int STATUS_READ_BODY = 2;
    private static int STATUS_READ_CLOSED = 3;
    private static int HEAD_SIZE = 4;

    private byte[] headBuffer = new byte[HEAD_SIZE];
    private int headOffset = 0;

    private int packageOffset = 0;
    private int packageSize = 0;
    private byte[] packageBuffer = null;

    private int status = STATUS_READ_HEAD;

    /**
     * When true, read failures still report errors but leave the service status unchanged.
     */
    public boolean isReConnect = false;

    public PushReader(CoreService srv) {
        service = srv;
    }

    public void init()
    {
        reset();

        try {
            if (dis != null) {
                dis = null;
            }

            // This needs a connected socket from the service; any failure is reported as error
            // 201.
            dis = new DataInputStream(service.getSocket().getInputStream());
        }catch (Exception exp)
        {
            if(!isReConnect) {
                service.setStatus(CoreService.STATUS_NOTLOGIN);
            }
            service.onError(201, "获得网络连接的输入流时发生意外错误：" + exp.getMessage());
        }
    }

    public void run()
    {
        try {
            read();
        }
        catch (Exception exp)
        {
            if(!isReConnect) {
                service.setStatus(CoreService.STATUS_NOTLOGIN);
            }
            service.onError(202,"读取数据时发生意外错误：" + exp.getMessage());
        }
    }

    private void read() throws Exception
    {
        byte[] rmsg = new byte[1024];

        // The status is checked again before each blocking read, so a status other than logging-in
        // or online stops the loop once the current read returns.
        while (service.getStatus() == CoreService.STATUS_LOGINING || service.getStatus() == CoreService.STATUS_ONLINE)
        {
            // A result of -1 means the server closed the stream; the exception reaches run, which
            // reports it as 202.
            int readLength = dis.read(rmsg, 0, rmsg.length);

            if(readLength == -1)
            {
                throw new Exception("读取到的数据长度有误，为-1。");
            }

            // Only the bytes actually read are copied, so parse sees the exact chunk length.
            byte[] data = Arrays.copyOfRange(rmsg, 0, readLength);
            rmsg = new byte[1024];

            try {

                parse(data);

            }catch (Exception exp)
            {
                // A parse error ends reading for good; the break leaves the loop without trying
                // later chunks.
                status = STATUS_READ_CLOSED;

                if(!isReConnect) {
                    service.setStatus(CoreService.STATUS_NOTLOGIN);
                }
                service.onError(203,"解析数据包时发生意外错误：" + exp.getMessage());

                break;
            }
        }

    }

    private void parse(byte[] data) throws Exception
    {
        int offset = 0;

        int end = data.length;

        // The type is checked only when a chunk starts a new packet, and only on its first byte; a
        // chunk that continues a head split across chunks is not checked.
        if(status == STATUS_READ_HEAD && packageBuffer == null && headOffset == 0)
        {
            if(!checkPackageType(data[0]))
            {
                throw new Exception("无效的数据包类型：" + data[0]);
            }
        }

        // Both branches can run in one pass: when readHead completes the head, readBody starts on
        // the same offset at once. Because of this, a zero-length body is finished even when the
        // chunk has no bytes left.
        while (offset < end && (service.getStatus() == CoreService.STATUS_LOGINING || service.getStatus() == CoreService.STATUS_ONLINE)) {

            if (status == STATUS_READ_HEAD) {
                offset = readHead(data, offset);
            }

            if (status == STATUS_READ_BODY) {
                offset = readBody(data, offset);
            }

        }
    }

    private int readHead(byte[] data,int offset) throws Exception
    {
        // Worked example: if a 1-byte chunk left headOffset at 1 and the next chunk has 10 bytes,
        // then hlen is 3, len is 3 and dend is offset + 3.
        int hlen = HEAD_SIZE - headOffset;
        int dlen = data.length - offset;
        int len = Math.min(hlen, dlen);
        int dend = offset + len;

        // copyArray takes an end index rather than a count, which is why dend is passed.
        copyArray(headBuffer, headOffset, data, offset, dend);

        headOffset += len;

        if(headOffset==HEAD_SIZE)
        {
            int size = getBodySize(headBuffer);
            if(size < 0)
            {
                throw new Exception("无效的数据包长度：" + size);
            }

            // The buffer holds the head as well as the body, so IMPackage.decode receives the
            // whole packet.
            packageSize = HEAD_SIZE + size;
            packageBuffer = new byte[packageSize];

            copyArray(packageBuffer, 0, headBuffer, 0, HEAD_SIZE);
            packageOffset = HEAD_SIZE;

            status = STATUS_READ_BODY;
        }

        return dend;
    }

    private int readBody(byte[] data,int offset) throws UnsupportedEncodingException
    {
        int blen = packageSize - packageOffset;
        int dlen = data.length - offset;
        int len = Math.min(blen, dlen);

        int dend = offset + len;
        copyArray(packageBuffer, packageOffset, data, offset, dend);

        packageOffset += len;

        // A packet is dispatched only when every body byte has arrived; otherwise the state is
        // kept for the next chunk.
        if(packageOffset == packageSize)
        {
           IMPackage.Package pg = IMPackage.decode(packageBuffer);
           if(pg.getType() == 1)
           {
                service.onMessage(new String(pg.getBody(),"utf8"));
           }else if(pg.getType() == 2)
           {
                Utility.DebugMsg("收到服务器心跳消息");
                service.alarmHeartBeat();
           }
           else if(pg.getType() == 3)
           {
                Utility.DebugMsg("收到服务器强制退出消息");
                // With the status closed, neither readHead nor readBody runs again in parse.
                status = STATUS_READ_CLOSED;
                service.quit();
                return 0;
           }

           // This clears the offsets and buffer so the next byte is read as the start of a new
           // head.
           reset();
        }

        return dend;
    }

    private void reset()
    {
        headOffset = 0;
        packageOffset = 0;
        packageSize = 0;
        packageBuffer = null;
        status = STATUS_READ_HEAD;
    }

    private void copyArray(byte[] desArr,int desOffset,byte[] srcArr,int srcOffset,int srcLength)
    {
        int offsetDes = desOffset;
        int offsetSrc = srcOffset;

        int index = 0;
        // This copies srcLength - srcOffset bytes. For example, srcOffset 2 and srcLength 5 copy
        // data[2..4].
        while (index < srcLength - srcOffset)
        {
            desArr[offsetDes++] = srcArr[offsetSrc++];
            index++;
        }
    }

    private int getBodySize(byte[] buffer)
    {
        // Byte 0 is the type, so the length starts at byte 1. For example, the bytes 0x00 0x01
        // 0x02 give 258.
        int index = 1;
        byte h = buffer[index++],m = buffer[index++],l = buffer[index++];
        // Each byte is masked to 0-255 before shifting, so a byte of 0x80 or above adds to the
        // size instead of making it negative.
        int len = (h & 0xff) << 16
                | (m & 0xff) << 8
                | l >>> 0 & 0xff;
        return len;
    }

    private boolean checkPackageType(byte type)
    {
        // These are the same three types that readBody dispatches on.
        return type == 1
                || type == 2
                || type == 3;
    }
}
