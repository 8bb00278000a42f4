/*
 * Logs the seed user in against loopback servers and then pushes a login reply over the IM
 * connection that carries a private-cloud organisation's web, IM, file and signalling addresses.
 * It checks that the application object takes up those addresses and that the core service logs in
 * again there. It then logs out through the side menu and checks that the addresses fall back to
 * the defaults. setUp and tearDown give every test its own servers and stop them afterwards, so no
 * session outlives a test.
 */
package com.dorderio.parent;

import com.dorderio.parent.stubs.server.Servers;
import com.dorderio.parent.stubs.server.Store;
import com.dorderio.parent.ui.TaskmsgActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app object's server addresses: a private-cloud answer (code 2017) moves them until the account is switched. */
@RunWith(RobolectricTestRunner.class)
public class MeansApplicationTest {

    private Servers servers;

    @Before
    public void setUp() {
        servers = AppRun.servers();
    }

    @After
    public void tearDown() {
        AppRun.stop(servers);
    }

    @Test
    public void aPrivateCloudAnswerMovesTheServersUntilLogout() {
        TaskmsgActivity main = AppRun.loginAs("zhangsan");
        // The message goes to user id 1, the account logged in just above, and has the shape of a
        // login answer so the app handles it as one.
        servers.im().pushTo(1, Store.map("type", "loginRet", "code", 2017, "message", "私有云组织",
                "im_addr", "localhost", "im_port", "8181", "web_addr", "localhost", "web_port", "8180",
                "tcpfile_addr", "localhost", "tcpfile_port", "8182", "rtc_addr", "localhost", "rtc_port", "8183"));
        // The switch happens asynchronously on the connection's side, so the test polls for up to
        // 15 seconds; the web URL is built from web_addr and web_port with a trailing slash.
        assertTrue(AppRun.waitFor(15000, () -> "http://localhost:8180/".equals(AppRun.app().getServerUrl())));
        assertEquals("localhost", AppRun.app().getImServerAddr());
        // tcpfile_port becomes the TCP file port, while rtc_addr and rtc_port become the signal
        // server URL.
        assertEquals(8182, AppRun.app().getTcpServerPort().intValue());
        assertEquals("ws://localhost:8183/", AppRun.app().getSignalServer());
        // the service logs in again at the private addresses
        assertTrue(AppRun.waitFor(15000, () -> servers.sessions().stream().anyMatch(s -> s.userId == 1 && s.conn != null
                && s.conn.isOpen() && s.id.equals(AppRun.app().getSessionId()))));
        assertEquals("localhost", AppRun.coreService().getServerAddress());

        AppRun.openMenu(main);
        AppRun.tap(main.findViewById(R.id.line_logout));  // switching account forgets them
        // After logout the web port stays the same but the host returns to loopback, so the
        // private values were not kept.
        assertTrue(AppRun.waitFor(15000, () -> "http://127.0.0.1:8180/".equals(AppRun.app().getServerUrl())));
        assertEquals("127.0.0.1", AppRun.app().getImServerAddr());
    }
}
