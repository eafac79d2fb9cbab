/*
 * Hosts the app's web front end in a single WebView. onCreate first asks for location, then builds
 * the views and the WebView, registers a connectivity receiver and loads the base page. The
 * WebChromeClient sends page titles to the native title bar and shows JS alerts and confirms as
 * SweetAlert dialogs; it grants geolocation only to the base site's https origin. The
 * WebViewClient keeps same-site links inside the WebView and sends tel: and off-site http(s) links
 * to other apps. The Android inner class lets page scripts set the title and read the location
 * held by App, and the receiver switches between the content view and an error view.
 */
package com.solvenex.dandelion;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.solvenex.dandelion.constant.Constant;
import com.solvenex.dandelion.viewtype.ProgressActivity;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Its host also decides which URLs isOwnSite accepts.
     */
    public static final String BASE_URL = "https://h5.sale.vendor.example/index.html";
     private WebView webView;
    private TextView tv_title;
    private ImageButton ib_back;
    private ProgressActivity progressActivity;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, or
     * unregisterReceiver throws on a receiver that was never registered.
     */
    private NetWorkReceiver netWorkReceiver;
    public App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before getLocation below, which calls app.startLocation.
        app = (App) getApplication();

        // If the permission is not yet held, the answer arrives later in
        // onRequestPermissionsResult.
        getLocation(); //获取位置信息
        setContentView(R.layout.activity_web_view);
        initView();
        initWebView();
        netWorkReceiver = new NetWorkReceiver();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION is a sticky broadcast, so onReceive fires soon after registration
        // with the current state. This is why initView must already have set progressActivity.
        registerReceiver(netWorkReceiver, intentFilter);
        webView.loadUrl(BASE_URL);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(netWorkReceiver);
    }



    private void initView() {
        progressActivity = findViewById(R.id.progressActivity);
        tv_title = findViewById(R.id.tv_title);
        ib_back = findViewById(R.id.ib_back);
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no history the button does nothing; onPageFinished normally hides it in
                // that case.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        // webView is assigned here, so initView must run before initWebView.
        webView = findViewById(R.id.webView);
    }


    private void initWebView() {
        // true also clears the disk cache, so every launch fetches the page resources again.
        webView.clearCache(true);
        WebSettings webSettings = webView.getSettings();

        // 设置与Js交互的权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setAllowContentAccess(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setAllowContentAccess(true);
        }

        // 去除WebView的滚动条
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // 设置UA信息
        webSettings.setUserAgentString(getDeviceInfo(this));

        Log.e("agent", getDeviceInfo(this));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setAllowContentAccess(true);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);



        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabasePath("/data/data/" + "vendor.android.view" + "/databases/");

        webSettings.setUseWideViewPort(false);


        webSettings.setGeolocationDatabasePath("/data/data/"
                + "vendor.android.view" + "/app_database");
        // Each page's location access is then decided in onGeolocationPermissionsShowPrompt.
        webSettings.setGeolocationEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);

        // 1024 * 1024 * 10 = 10,485,760 bytes, which is 10 MiB.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 10);

        webSettings.setAppCachePath("/data/data/"+"vendor.android.view"+"/app_cache");


        /**
         * 为WebView设置WebChromeClient类
         */
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title_web) {
                // The native title bar mirrors the page's title; Android.setTitle can overwrite it
                // later.
                tv_title.setText(title_web);
                Log.e("onReceivedTitle", title_web);
            }

            /**
             * 当JS代码调用Alert函数时，会触发此函数。
             * url: 当前页面的URL
             * message: 定义在JS代码里的消息内容
             * result: <code>result.confirm()</code>表示处理了该Alert消息；否则
             *                 取消该消息的处理过程。
             */
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                Log.d("onJsAlert", message);

                SweetAlertDialog sd = new SweetAlertDialog(WebViewActivity.this);
                sd.setTitleText("提示");
                sd.setContentText(message);
                sd.setCancelable(true);
                sd.setCanceledOnTouchOutside(true);
                sd.show();

                // The alert is confirmed as soon as the dialog appears, so the page's alert()
                // returns at once and the script keeps running without waiting for the user.
                result.confirm();
                return true;
            }

            /**
             * 当JS代码调用Confirm函数时，会触发此函数。
             * @param view WebView 对象
             * @param url 当前页面的URL。
             * @param message 定义在JS代码里的消息。
             * @param result <code>result.confirm()</code>表示处理了该Confirm消息；否则
             *                 取消该Confirm消息的处理过程。
             * @return true 表示由本方法处理该对话框
             */
            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       final JsResult result) {
                Log.d("onJsConfirm", message);
                // Returning true keeps the page's confirm() blocked until a button runs
                // result.cancel() (confirm returns false) or result.confirm() (confirm returns
                // true).
                new SweetAlertDialog(WebViewActivity.this)
                        .setTitleText("提示")
                        .setContentText(message)
                        .setConfirmText("确定")
                        .setCancelText("取消")
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                result.cancel();
                            }
                        }).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        result.confirm();
                    }
                }).show();
                return true;
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                super.onGeolocationPermissionsHidePrompt();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // Access is allowed only when isOwnSite accepts the origin (https on the BASE_URL
                // host). retain=true makes the WebView remember both grants and refusals.
                callback.invoke(origin, isOwnSite(origin), true);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });

        //这里不是覆盖原来的类，而是写一个WebViewClient的子类
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The back button appears only on hash-routed index pages or the about-us page,
                // and only when there is history to go back to.
                if (webView.getUrl().contains("index.html#") || webView.getUrl().contains("about-us.html")) {
                    if(webView.canGoBack()){
                        ib_back.setVisibility(View.VISIBLE);
                    }else{
                        ib_back.setVisibility(View.GONE);
                    }

                } else {
                    ib_back.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // && binds tighter than ||, so the test reads tel: OR (starts with http AND not
                // own site). https on another host goes to an external app; https on the own host
                // stays in the WebView; "mailto:" matches neither test and is loaded here. Every
                // branch returns true, so navigation always goes through this method.
                if (url.startsWith("tel:") || url.startsWith("http") && !isOwnSite(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                    startActivity(intent);
                } else {
                    view.loadUrl(url);
                }
                Log.e("url", url);
                return true;
            }
        });
        // Page scripts reach this object as Android.setTitle(...) and Android.getLocation().
        webView.addJavascriptInterface(new Android(),"Android");
    }

    /**
     * js接口
     *
     */
    public class Android {
        @JavascriptInterface
        public void setTitle(final String title){
            // Bridge methods are called off the UI thread, so the title change is posted back to
            // it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("Android.setTitle()",title);
                    // The login page shows an empty title.
                    if("登录".equals(title)){
                        tv_title.setText("");
                    } else {
                        tv_title.setText(title);
                    }
                }
            });
        }

        @JavascriptInterface
        public String getLocation(){
            String locationJsonStr = "";
            // Returns an empty string until App reports a successful fix. After that it returns
            // CityLocation.toString, for example {cityName:'A', cityCode:'1', latitude:1.0,
            // longitude:2.0}.
            if(app.isLocationSuccess){
                CityLocation cityLocation = app.cityLocation;
                locationJsonStr = cityLocation.toString();
            }
            return locationJsonStr;
        }
    }




    // 仅本站（https）可用定位和 js 接口，站外链接交给系统浏览器
    static boolean isOwnSite(String url) {
        Uri uri = Uri.parse(url);
        // Scheme and host must both match: "http" on the same host returns false. BASE_URL's host
        // is the receiver of equals, so a URL with no host just returns false.
        return "https".equals(uri.getScheme()) && Uri.parse(BASE_URL).getHost().equals(uri.getHost());
    }

    public static String getDeviceInfo(Context context) {
        return "Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + "(Vendor Dandelion/1.0.0)";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with history goes back on matching pages and closes the activity on any other page.
        // Back without history, and every other key, goes to the default handling, whose result is
        // returned.
        boolean flag = true;

        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            if (webView.getUrl().contains("index.html#") || webView.getUrl().contains("about-us.html")) {
                webView.goBack();
            } else {
                finish();
            }
        }else
            flag = super.onKeyDown(keyCode, event);
        return flag;
    }

    private void showError() {
        // The error view's button opens system settings: general settings above API 10, wireless
        // settings otherwise.
        progressActivity.showError(
                getResources().getDrawable(R.mipmap.monkey_cry),
                Constant.ERROR_TITLE,
                Constant.ERROR_CONTENT,
                Constant.ERROR_BUTTON,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                            intent = new Intent(Settings.ACTION_SETTINGS);
                        } else {
                            intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        }
                        startActivity(intent);
                    }
                });

    }

    private void showContent() {
        progressActivity.showContent();
    }

    public class NetWorkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // 无移动网络的设备上 getNetworkInfo 可能返回 null
            if ((gprs != null && gprs.isConnected()) || (wifi != null && wifi.isConnected())) {
                showContent();

            } else {
                showError();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 100 is the request code used in getLocation; only one permission is requested, so only
        // grantResults[0] is checked. Any other request code also ends in the toast.
        if(requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            app.startLocation(null);
        }else{
            Toast.makeText(this,"请开启定位权限",Toast.LENGTH_SHORT).show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void getLocation(){
        int locationPermissionState = ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION);
        if(locationPermissionState == PackageManager.PERMISSION_GRANTED){
            app.startLocation(null);

        }else{
            // The request is asynchronous, and its result arrives in onRequestPermissionsResult
            // with code 100.
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},100);
        }
    }
}
