/*
 * Logs every push error message. Code 500 makes the service quit, while 202 and all other codes
 * are only logged.
 */
package com.dorderio.parent.push.listener;

import com.dorderio.parent.push.CoreService;
import com.dorderio.parent.push.PushErrorListener;
import com.dorderio.parent.util.Utility;

public class ErrorListener extends PushErrorListener {
    public ErrorListener(CoreService service) {
        super(service);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Utility.DebugMsg(errorMessage);

        // 202 is the code PushReader.run reports when reading fails, for example when the server
        // closes the stream.
        if(errorCode == 202)//202不做处理
        {
        }
        else if(errorCode == 500)
        {
            service.quit();
        }
    }
}
