/*
 * Shows a device's QR code image and serial number, both taken from the launching intent's
 * "qrcode" and "imei" extras.
 */
package com.quarirex.vbaby.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.utils.bitmapmanager.BitmapCacheManager;
import com.txtws.lvmeng.R;

/**
 * 设备二维码显示
 */
public class QrCodeActivity extends BaseActivity {
    private ImageView ivQrcode;
    private TextView tvImei;
    private String mImei;
    private String mQrcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        initTitleBar();
        ivQrcode = (ImageView) fView(R.id.qrcode_iv);
        tvImei = (TextView) fView(R.id.imei_tv);

        mQrcode = getIntent().getStringExtra("qrcode");
        mImei = getIntent().getStringExtra("imei");
        // A missing or empty imei hides the text with INVISIBLE, which keeps its space in the
        // layout.
        if(!TextUtils.isEmpty(mImei)){
            tvImei.setText(getString(R.string.serial_number,mImei));
        }else{
            tvImei.setVisibility(View.INVISIBLE);
        }
        // The qrcode extra is passed to BitmapCacheManager as the image source; without it the
        // image view keeps its layout default.
        if (!TextUtils.isEmpty(mQrcode)) {
            BitmapCacheManager.getInstance(this).displayImage(mQrcode, ivQrcode);
        }
    }

    private void initTitleBar() {
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.device_qrcode);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

}
