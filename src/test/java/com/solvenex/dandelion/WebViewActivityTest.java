/*
 * Checks WebViewActivity's behaviour through Robolectric shadows of its WebView: the page loaded
 * and its settings, the title bar and back handling, where links open, JavaScript dialogs and
 * geolocation, the no-network page, the location answer given to JavaScript and the location
 * permission request. Each test builds the activity with launch, then calls the WebView's client
 * callbacks or the "Android" JavaScript bridge directly, and idles the main looper where the
 * activity posts work to it.
 */
package com.solvenex.dandelion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import cn.pedant.SweetAlert.R.id;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as a field so a test can destroy the same activity later.
     */
    private final ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class);
    private WebViewActivity activity;
    private WebView webView;

    private void launch() {
        activity = controller.setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    private WebViewActivity.Android bridge() {
        // The page reaches the bridge under the name "Android"; the cast fails if another object
        // is registered under that name.
        return (WebViewActivity.Android) shadowOf(webView).getJavascriptInterface("Android");
    }

    private String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void loadsSiteWithJavaScriptAndDeviceUserAgent() {
        launch();
        assertEquals(WebViewActivity.BASE_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(WebViewActivity.BASE_URL.startsWith("https://"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // The user agent is replaced wholly by the device info, not appended to the WebView
        // default.
        assertEquals(WebViewActivity.getDeviceInfo(app), webView.getSettings().getUserAgentString());
    }

    @Test
    public void titleBarShowsPageAndJsTitlesAndGoesBackOnListPages() {
        launch();
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "订单");
        assertEquals("订单", text(activity.findViewById(R.id.tv_title)));
        // setTitle posts its work to the main looper, so the new title shows only after idling.
        bridge().setTitle("我的订单");
        ShadowLooper.idleMainLooper();
        assertEquals("我的订单", text(activity.findViewById(R.id.tv_title)));
        bridge().setTitle("登录");
        ShadowLooper.idleMainLooper();
        // A title of 登录 blanks the bar.
        assertEquals("", text(activity.findViewById(R.id.tv_title)));

        View back = activity.findViewById(R.id.ib_back);
        webView.loadUrl("https://h5.sale.vendor.example/index.html#/orders");
        // canGoBack stays true for the rest of the test, so on detail.html below it is the URL,
        // not the history, that hides the back button and lets the back key finish the activity.
        shadowOf(webView).setCanGoBack(true);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Both the on-screen back button and the back key on a #/orders page go back in the
        // WebView history.
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webView.loadUrl("https://h5.sale.vendor.example/detail.html");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        assertEquals(View.GONE, back.getVisibility());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void telAndOtherSitesOpenOutsideOwnSiteLoadsInPlace() {
        launch();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:4001234567");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:4001234567", dial.getDataString());
        // Another host, and even the site's own host over plain http, are handed to another app
        // through an intent; only the own host over https loads in place.
        for (String url : new String[]{"https://other.example/a.html", "http://h5.sale.vendor.example/a.html"}) {
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
            assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
        }
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://h5.sale.vendor.example/about-us.html");
        assertEquals("https://h5.sale.vendor.example/about-us.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void jsDialogsShowSweetAlertsAndGeolocationIsGrantedToOwnSiteOnly() {
        launch();
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        boolean[] granted = new boolean[3];
        String[] origins = {"https://h5.sale.vendor.example/", "https://other.example/", "http://h5.sale.vendor.example/"};
        for (int i = 0; i < 3; i++) {
            int n = i;
            // Only the exact https origin of the site is allowed; the same host over http is
            // refused.
            client.onGeolocationPermissionsShowPrompt(origins[i], (origin, allow, retain) -> granted[n] = allow);
        }
        assertTrue(granted[0]);
        assertFalse(granted[1] || granted[2]);

        // The receiver is a no-op here; getResult tells which way the result was settled.
        JsResult alert = new JsResult(r -> { });
        client.onJsAlert(webView, "", "已提交", alert);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("提示", text(dialog.findViewById(id.title_text)));
        assertEquals("已提交", text(dialog.findViewById(id.content_text)));
        // The alert's result is confirmed as soon as the dialog shows, without any click.
        assertTrue(alert.getResult());

        for (String button : new String[]{"确定", "取消"}) {
            JsResult confirm = new JsResult(r -> { });
            client.onJsConfirm(webView, "", "确认删除？", confirm);
            // id is the SweetAlert library's R, whose ids name the dialog's views.
            View view = ShadowDialog.getLatestDialog().findViewById(button.equals("确定") ? id.confirm_button : id.cancel_button);
            assertEquals(button, text(view));
            view.performClick();
            assertEquals(button.equals("确定"), confirm.getResult());
        }
    }

    @Test
    public void lostNetworkShowsErrorScreenUntilItIsBack() {
        launch();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With neither mobile nor wifi info, the activity treats the device as offline when the
        // broadcast arrives.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        ViewGroup progress = activity.findViewById(R.id.progressActivity);
        // Child 0 is the content; child 1 is the error page, whose children are image, title,
        // message and button.
        ViewGroup error = (ViewGroup) progress.getChildAt(1);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals("网络连接失败", text(error.getChildAt(1)));
        error.getChildAt(3).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, webView.getVisibility());
        // Reconnecting removes the error page, leaving the content as the only child.
        assertEquals(1, progress.getChildCount());

        controller.destroy();
        // destroy must unregister the connectivity receiver.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    @Test
    public void jsGetLocationAnswersOnceLocated() {
        // Granted before launch, so the activity starts locating right away.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        // Before any fix the bridge answers an empty string.
        assertEquals("", bridge().getLocation());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(114.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        // The answer is a JavaScript object literal, not strict JSON: unquoted keys, single-quoted
        // names, and here the text null for name and code.
        assertEquals("{cityName:'null', cityCode:'null', latitude:30.5, longitude:114.25}", bridge().getLocation());
    }

    @Test
    public void locationPermissionIsRequestedThenGrantedOrRefused() {
        launch();
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // The fine location permission is asked for with request code 100 when the activity
        // starts.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        // -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(100, permissions, new int[]{-1});
        assertEquals("请开启定位权限", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(permissions);
        activity.onRequestPermissionsResult(100, permissions, new int[]{0});
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A grant registers one location request on the GPS provider.
        assertEquals(1, shadowOf(manager).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size());
    }
}
