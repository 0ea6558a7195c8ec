/*
 * Runs Act's update check against an in-process HTTPS server that each test starts with a fixed
 * body at /version.json. Act checks by itself on a background thread when created, and
 * awaitUpdateCheck waits until the status line changes from its in-progress text. A version code
 * of 6 produces a dialog, forced or not, and 5 counts as current. No server, or a body that is not
 * JSON, counts as a failure. Automatic checks stay silent when there is no update or the check
 * fails, while manual checks through the button always end in a toast.
 */
package com.example.susuzhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check as Act runs it, against an HTTPS server on 127.0.0.1:8899 (stubs/hosts). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * Each test starts its own server, and stopServer frees the port for the next one.
     */
    private HttpsServer server;

    private void serve(String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A backlog of 0 lets the system choose the default queue length.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8899), 0);
        // The key that the pom makes and gives as javax.net.ssl.keyStore and trustStore.
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        // The context path matches by prefix, so anything under /version.json gets the same body.
        server.createContext("/version.json", exchange -> {
            // The length is the UTF-8 byte count, which differs from the character count because
            // the body has Chinese text.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private static String version(int code, boolean force) {
        // Only the version code and the force flag vary; update_log holds an escaped newline that
        // the dialog splits into bullet lines.
        return "{\"version_code\":" + code + ",\"version_name\":\"1.1\","
                + "\"download_url\":\"https://update.example:8899/app.apk\","
                + "\"update_log\":\"新增样式\\n修复拖动\",\"force_update\":" + force + "}";
    }

    @After
    public void stopServer() {
        // server stays null in the test that never serves, so this guard is needed.
        if (server != null) server.stop(0);
    }

    @Test
    public void newerVersionShowsDialogThatOpensTheDownload() throws Exception {
        serve(version(6, false));
        Act act = AppDriver.startAct();

        // On success, the status line shows the time of the check as four two-digit groups.
        assertTrue(AppDriver.awaitUpdateCheck(act).matches("上次检查：\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals(View.GONE, act.findViewById(R.id.progress_bar_update).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 v1.1", shadowOf(dialog).getTitle().toString());
        // Each log line gets a bullet prefix and a trailing newline.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("• 新增样式\n• 修复拖动\n"));
        assertEquals("以后再说", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // An update that is not forced can be dismissed or put off.
        assertTrue(shadowOf(dialog).isCancelable());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle(0) flushes whatever the button click posted before the started activity is read.
        AppDriver.idle(0);
        Intent download = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://update.example:8899/app.apk", download.getDataString());
    }

    @Test
    public void forcedUpdateCanNotBePutOff() throws Exception {
        serve(version(6, true));
        Act act = AppDriver.startAct();
        AppDriver.awaitUpdateCheck(act);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("立即更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // A forced update hides the put-off button and cannot be cancelled.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void sameVersionShowsNoDialogAndManualCheckSaysLatest() throws Exception {
        serve(version(5, false));
        Act act = AppDriver.startAct();
        AppDriver.awaitUpdateCheck(act);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // When there is no update, the automatic check shows neither a dialog nor a toast.
        assertNull(ShadowToast.getLatestToast());

        act.findViewById(R.id.btn_check_update).performClick();
        AppDriver.awaitUpdateCheck(act);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, act.findViewById(R.id.progress_bar_update).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedCheckSaysSoAndManualCheckToastsTheError() throws Exception {
        // No server is listening yet, so the automatic check fails; its status says so, but it
        // shows no toast.
        Act act = AppDriver.startAct();
        assertEquals("检查失败", AppDriver.awaitUpdateCheck(act));
        assertNull(ShadowToast.getLatestToast());

        // The server now answers with HTML, so the manual check fails to parse it and toasts an
        // error with a fixed prefix.
        serve("<html>not json</html>");
        act.findViewById(R.id.btn_check_update).performClick();
        assertEquals("检查失败", AppDriver.awaitUpdateCheck(act));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("错误: "));
    }
}
