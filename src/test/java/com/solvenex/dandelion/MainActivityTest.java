/*
 * Drives MainActivity's update check against a MockWebServer and checks each outcome: no update or
 * a failed check opens WebViewActivity, an update shows a dialog, and confirming downloads and
 * installs the package. Responses are queued in the order the app asks for them, the version query
 * first and the package second. The helpers pump the main looper while the HTTP work runs on
 * another thread.
 */
package com.solvenex.dandelion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * %s becomes the update flag; the two comma-separated notes are expected back as lines
     * numbered 1. and 2.
     */
    private static final String UPDATE = "{\"data\":{\"update\":%s,\"installPkgUrl\":\"http://mch.app.vendor.example/d.apk\",\"updateDesc\":\"修复问题,新增定位\"}}";
    private final MockWebServer server = new MockWebServer();

    /** The update server, reached as the app reaches it: through the JVM proxy setting. */
    @Before
    public void startServer() throws Exception {
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() throws Exception {
        // Without a proxy host the port setting is ignored, so clearing the host alone turns the
        // proxy off.
        System.clearProperty("http.proxyHost");
        server.shutdown();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 100 ms on the main looper, about 50 seconds of looper time; the
        // real sleep lets OkHttp's thread post its result.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private MainActivity launch(MockResponse... responses) {
        for (MockResponse response : responses) {
            server.enqueue(response);
        }
        // setup brings the activity up to resumed and visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void assertWebScreenStarted(MainActivity activity) throws Exception {
        await(activity::isFinishing);
        assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static Dialog awaitDialog() throws Exception {
        // getLatestAlertDialog is the newest dialog of the whole test, so tests that launch twice
        // reset it between launches.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void noNewerVersionOpensWebScreenAfterOneSecond() throws Exception {
        MainActivity activity = launch(new MockResponse().setBody("{\"data\":null}"));
        // idle runs only tasks already due without moving the clock, so this waits for the answer
        // to arrive and schedule the delayed start; a zero next-task time means nothing is
        // scheduled yet.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("GET http://mch.app.vendor.example/version/queryDandelion HTTP/1.1", server.takeRequest().getRequestLine());
        // 999 ms and then 1 ms pin the delay at exactly one second from the moment it was
        // scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertWebScreenStarted(activity);
    }

    @Test
    public void unreachableOrBrokenAnswerOpensWebScreen() throws Exception {
        // DISCONNECT_AT_START makes the call fail, and "<html>" is no JSON object, so both cases
        // reach onError.
        assertWebScreenStarted(launch(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)));
        assertWebScreenStarted(launch(new MockResponse().setBody("<html>")));
    }

    @Test
    public void newerVersionIsListedAndOnlyOptionalOneCanBeSkipped() throws Exception {
        MainActivity activity = launch(new MockResponse().setBody(String.format(UPDATE, false)));
        Dialog dialog = awaitDialog();
        assertEquals("1.修复问题\n2.新增定位\n", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertWebScreenStarted(activity);

        ShadowAlertDialog.reset();
        activity = launch(new MockResponse().setBody(String.format(UPDATE, true)));
        dialog = awaitDialog();
        // With update true the dialog offers no skip: cancelling it finishes MainActivity without
        // opening anything.
        assertFalse(dialog.findViewById(R.id.cancel_btn).isEnabled());
        dialog.cancel();
        await(activity::isFinishing);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void confirmDownloadsAndInstallsPackageSignedLikeTheApp() throws Exception {
        MainActivity activity = launch(new MockResponse().setBody(String.format(UPDATE, true)), new MockResponse().setBody("apk"));
        File apk = new File(Environment.getExternalStorageDirectory(), "dandlion.apk");
        PackageInfo archive = new PackageInfo();
        archive.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        // Gives the downloaded archive and the installed app the same signature, the case in which
        // the app installs the package.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = archive.signatures;

        awaitDialog().findViewById(R.id.confirm_btn).performClick();
        await(activity::isFinishing);
        // The first request taken is the version query.
        server.takeRequest();
        assertEquals("GET http://mch.app.vendor.example/d.apk HTTP/1.1", server.takeRequest().getRequestLine());
        // A three-byte body of known length ends at progress 3/3, shown as 100%.
        assertEquals("正在下载：100%", ShadowToast.getTextOfLatestToast());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertTrue(apk.exists());
    }

    @Test
    public void otherOrFailedDownloadOpensWebScreen() throws Exception {
        MainActivity activity = launch(new MockResponse().setBody(String.format(UPDATE, false)), new MockResponse().setBody("apk"));
        awaitDialog().findViewById(R.id.confirm_btn).performClick();
        // With no archive info set for the file, the package is not taken as the app's own: the
        // web screen opens and no file remains.
        assertWebScreenStarted(activity);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "dandlion.apk").exists());

        ShadowAlertDialog.reset();
        // A 404 answer reaches the download callback as an error.
        activity = launch(new MockResponse().setBody(String.format(UPDATE, false)), new MockResponse().setResponseCode(404));
        awaitDialog().findViewById(R.id.confirm_btn).performClick();
        assertWebScreenStarted(activity);
    }
}
