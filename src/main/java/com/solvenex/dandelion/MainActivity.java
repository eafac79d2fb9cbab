/*
 * Entry screen that checks for an app update before handing over to the web screen. onCreate
 * records the installed version code and queries a version endpoint. When update data comes back,
 * a dialog is shown; accepting it leads to downLoadApk, which saves the package to external
 * storage and reports progress through one reused toast. The download is passed to the system
 * installer only if its signatures match this app's. A failed request, an empty response, a
 * rejected package or a declined optional update each end in delayToWebActivity, which opens
 * WebViewActivity after one second and finishes this screen.
 */
package com.solvenex.dandelion;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solvenex.dandelion.beans.BaseResponse;
import com.solvenex.dandelion.beans.UpdateInfo;
import com.solvenex.dandelion.callback.UpdateCallBack;
import com.solvenex.dandelion.utils.AppInfoUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.util.Arrays;

import okhttp3.Call;

public class MainActivity extends AppCompatActivity {
    public static final String VERSION_KEY = "VERSION_KEY";

    /**
     * Created during construction on the main thread, so the Runnable posted by delayToWebActivity
     * also runs there and may start activities.
     */
    private Handler mHandler = new Handler();   //获取一个Handler
    /**
     * Created lazily by showToast and then reused, so frequent progress updates change one toast's
     * text instead of queuing a new toast each time.
     */
    public Toast mToast;
    public AlertDialog update_dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        App.appVersion = AppInfoUtils.getAppVersionCode(getPackageName(),this);

        /*加载版本信息*/
        OkHttpUtils.get()
                .url("http://mch.app.vendor.example/version/queryDandelion")
                .build()
                .execute(new UpdateCallBack() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A failed version check must not block the user, so it falls through to
                        // the web screen.
                        Log.e("response","onError");
                        delayToWebActivity();
                    }

                    @Override
                    public void onResponse(BaseResponse<UpdateInfo> response, int id) {
                        UpdateInfo data = response.getData();
                        // A response without data means no update is offered.
                        if(data != null){
                            showUpdateDialog(data);
                        }else{
                            delayToWebActivity();
                        }
                    }
                });
    }

    /**
     * Waits 1000 ms, then opens WebViewActivity and finishes this activity, so Back on the web
     * screen never returns here. Each call posts its own Runnable.
     */
    public void delayToWebActivity(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(MainActivity.this,WebViewActivity.class));
                finish();
            }
        }, 1000);
    }

    private void showUpdateDialog(UpdateInfo data) {
        // True marks a forced update: the cancel button is disabled, and cancelling the dialog
        // (for example with Back) closes the app instead of moving on.
        final boolean enable = data.update;
        final String apkUrl = data.installPkgUrl;
        String desc = data.updateDesc;
        update_dialog = new AlertDialog.Builder(this).create();
        Window window = update_dialog.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        // The dialog is slightly translucent and does not dim the screen behind it.
        attrs.alpha = 0.9f;
        attrs.dimAmount=0;
        window.setAttributes(attrs);
        update_dialog.setView(getLayoutInflater().inflate(R.layout.update_dialog_layout,null));
        // The dialog is shown before setContentView so that its built-in content is already
        // installed and then replaced by the update layout; the findViewById calls below look in
        // that layout.
        update_dialog.show();
        // A touch outside cannot close the dialog, but Back still cancels it, and the listener
        // below decides what follows.
        update_dialog.setCanceledOnTouchOutside(false);
        update_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(enable){
                    finish();
                }else{
                    delayToWebActivity();
                }
            }
        });
        update_dialog.setContentView(R.layout.update_dialog_layout);
        // Each comma-separated item becomes one numbered line; for example, "fix A,add B" produces
        // "1.fix A\n2.add B\n".
        String[] descs = desc.split(",");
        TextView tv = window.findViewById(R.id.tv_content);
        String content = "";
        for(int i = 0;i<descs.length;i++){
            // i+1 is evaluated as an int before any string is involved, because + groups left to
            // right: i=0 gives "1.".
            content += i+1 + "." + descs[i]+"\n";
        }
        tv.setText(content);

        Button btn_ensure = window.findViewById(R.id.confirm_btn);
        Button btn_cancel = window.findViewById(R.id.cancel_btn);
        // For a forced update the cancel button is disabled, so only the confirm button can close
        // the dialog.
        if(enable){
            btn_cancel.setFocusable(false);
            btn_cancel.setEnabled(false);
        }
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss() does not fire the OnCancelListener, so for an optional update this
                // branch is the only place that moves on to the web screen.
                if(!enable){
                    delayToWebActivity();
                }
                update_dialog.dismiss();
            }
        });
        btn_ensure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity stays open while the download runs; its callbacks decide whether it
                // ends in the installer or in the web screen.
                downLoadApk(apkUrl);
                update_dialog.dismiss();
            }
        });
    }

    /**
     * Downloads url to a fixed file name in the external storage root. Errors fall back to the web
     * screen, and progress is shown as a toast.
     */
    public void downLoadApk(String url){
        OkHttpUtils
                .get()
                .url(url)
                .build()
                .execute(new FileCallBack(Environment.getExternalStorageDirectory().getAbsolutePath(), "dandlion.apk") {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        delayToWebActivity();
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        // A package that is not signed with this app's own certificates is deleted
                        // and not offered, so the installer only ever receives an update from the
                        // same signer.
                        if (!isSignedLikeThisApp(response)) {
                            response.delete();
                            delayToWebActivity();
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setDataAndType(Uri.fromFile(response), "application/vnd.android.package-archive");
                        // The archive goes to the system installer through ACTION_VIEW with the
                        // package-archive MIME type, and this screen closes right away.
                        startActivityForResult(intent,88);
                        finish();
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        // progress is treated as a fraction: 0.456 becomes Math.round(45.6) = 46,
                        // shown as 46%.
                        showToast("正在下载："+(Math.round(progress*100))+"%");
                    }
                });
    }

    /**
     * Reads the signatures of the downloaded archive and of the installed package and requires the
     * two arrays to be equal element by element, in order. An archive that cannot be parsed (null
     * info) or that has no signatures fails the check. A missing installed package lands in the
     * catch block and also fails.
     */
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null && archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reuses the single toast: the first call creates it, and every call resets its text and
     * centres it before showing.
     */
    public void showToast(String msg){
        if(mToast == null){
            mToast = Toast.makeText(this,msg,Toast.LENGTH_SHORT);
        }
        mToast.setText(msg);
        mToast.setGravity(Gravity.CENTER,0,0);
        mToast.show();
    }
}
