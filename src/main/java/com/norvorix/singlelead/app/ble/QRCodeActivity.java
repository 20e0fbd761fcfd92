/*
 * Screen that scans a single QR code and hands its text back to the caller through the activity
 * result. A successful scan sets RESULT_OK with the raw text in the "mac" extra. The back button
 * in the top bar sets RESULT_CANCELED. The scanner view is started and stopped along with the
 * activity's resume and pause.
 */
package com.norvorix.singlelead.app.ble;

import android.content.Intent;
import android.graphics.Bitmap;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.common.BaseActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.mylhyl.zxing.scanner.OnScannerCompletionListener;
import com.mylhyl.zxing.scanner.ScannerOptions;
import com.mylhyl.zxing.scanner.ScannerView;
import com.qmuiteam.qmui.widget.QMUITopBar;

public class QRCodeActivity extends BaseActivity implements OnScannerCompletionListener {
    private ScannerView qrCodeView;
    private QMUITopBar topBar;

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.scan_to_connect));
        qrCodeView = findView(R.id.qrCodeView);
    }

    @Override
    protected void initData() {
        // Accepts only QR codes. The frame stroke is transparent, so only the blue corners and the
        // laser line are drawn, and the tip text is blank.
        ScannerOptions options = new ScannerOptions.Builder()
                .setScanMode(BarcodeFormat.QR_CODE)
                .setFrameCornerColor(getResources().getColor(R.color.blue))
                .setFrameStrokeColor(getResources().getColor(R.color.transparent))
                .setLaserLineColor(getResources().getColor(R.color.blue))
                .setTipText("")
                .setFrameCornerInside(true)
                .setLaserLineHeight(1)
                .build();
        qrCodeView.setScannerOptions(options);
    }

    @Override
    protected void initListener() {
        qrCodeView.setOnScannerCompletionListener(this);
        // Leaving through the top-bar back button reports RESULT_CANCELED explicitly before
        // finishing.
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_qr_code_view;
    }

    @Override
    protected void onResume() {
        // The scanner view resumes before the activity's own onResume and pauses after its
        // onPause.
        qrCodeView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        qrCodeView.onPause();
    }

    @Override
    public void onScannerCompletion(Result result, ParsedResult parsedResult, Bitmap bitmap) {
        // The scanned text is returned as is, with no check that it looks like a MAC address.
        String data = result.getText();
        Intent intent = new Intent();
        intent.putExtra("mac", data);
        setResult(RESULT_OK, intent);
        finish();
    }
}
