/*
 * Shows an available app update as a dialog that cannot be dismissed, then installs the downloaded
 * package. The UpdateInfo passed in the intent extra "info" supplies the text, version, force flag
 * and download URL. Tapping update creates the target file under the app's private files
 * directory, hides both buttons and asks the presenter to download. The presenter then drives the
 * view through downloadProgress, downloadError or downloadFinish; downloadFinish launches the
 * system installer and closes the screen.
 */
package com.norvorix.singlelead.app.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.common.MvpBaseActivity;
import com.norvorix.singlelead.model.UpdateInfo;
import com.qmuiteam.qmui.widget.QMUIProgressBar;

import java.io.File;
import java.io.IOException;

public class AppVersionActivity extends MvpBaseActivity<AppVersionContract.Presenter> implements AppVersionContract.View{
    private TextView remark;
    private TextView textCancel;
    private TextView textUpdate;
    private UpdateInfo info;
    private QMUIProgressBar progressBar;

    @Override
    protected AppVersionContract.Presenter getPresenter() {
        return new AppVersionPresenter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        // Touches outside the window do not close this update screen.
        setFinishOnTouchOutside(false);
        return R.layout.activity_app_version;
    }

    @Override
    protected void initView() {
        remark = findView(R.id.remark);
        textCancel = findView(R.id.textCancel);
        textUpdate = findView(R.id.textUpdate);
        progressBar = findView(R.id.progressBar);
    }

    @Override
    protected void initData() {
        // Precondition: the starting intent carries an UpdateInfo under "info", since its fields
        // are read immediately.
        info = (UpdateInfo) getIntent().getSerializableExtra("info");
        if(!TextUtils.isEmpty(info.remark)){
            remark.setText(info.remark);
        }else{
            // With no remark, a generic message is formatted with the version string.
            remark.setText(String.format(this.getString(R.string.new_version_detected),info.version));
        }

        progressBar.setVisibility(View.INVISIBLE);
        // force==1 hides cancel, and back is ignored, so the user can only update. Any other value
        // allows skipping.
        textCancel.setVisibility(info.force==1?View.GONE: View.VISIBLE);
    }

    @Override
    protected void initListener() {
        textCancel.setOnClickListener(this);
        textUpdate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.textCancel){
            finish();
        }

        if(v.getId()==R.id.textUpdate){
            try{
                // The package is kept in internal storage, which is why newer Android versions
                // share it through the FileProvider in installApk.
                String filePath = this.getFilesDir().getAbsolutePath() + "/download/";
                File downloadDir = new File(filePath);
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }

                // The same file name is reused for every update download.
                File file = new File(filePath, "ai_patch.apk");
                if (!file.exists()) {
                    file.createNewFile();
                }

                progressBar.setVisibility(View.VISIBLE);
                remark.setText(R.string.app_downloading);
                // Both buttons are hidden during the download so it cannot be started twice.
                // downloadError brings back only cancel.
                textCancel.setVisibility(View.GONE);
                textUpdate.setVisibility(View.GONE);
                mPresenter.downloadApk(info.downloadUrl, file);
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored so the update dialog cannot be dismissed
    }

    @Override
    public void downloadProgress(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public void downloadError() {
        // Update stays hidden, so after a failure the user can only close the screen. A retry
        // means opening it again.
        textUpdate.setVisibility(View.GONE);
        textCancel.setVisibility(View.VISIBLE);
        Toast.makeText(this,R.string.download_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void downloadFinish(String path) {
        System.out.println("apk path is "+path);
        installApk(this,new File(path));
    }

    public void installApk(Context context, File apkFile) {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            apkUri = FileProvider.getUriForFile(this, "com.norvorix.singlelead.fileProvider", apkFile);
        } else {
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            apkUri = Uri.fromFile(apkFile);
        }

        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        context.startActivity(installIntent);
        // Closes the update screen once the installer has been launched.
        finish();
    }
}
