/*
 * Screen shown after login that lets the user fill in a device's profile and bind to it. onCreate
 * reads the intent extras, uses the imei when no sn is given, and treats role 0 as admin. It then
 * calls initData, which loads the current profile from the server and writes it into the views
 * through setInfo. The edit dialogs write straight back into those TextViews, and bindDevice later
 * reads them as the form state. A picked or photographed head image goes through onActivityResult
 * and setHeadIcon to changeFace, which uploads it and keeps the returned URL for bindDevice.
 */
package com.quarirex.vbaby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.entity.DeviceInfoBean;
import com.quarirex.vbaby.entity.UserBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.Constant;
import com.quarirex.vbaby.utils.FileUtils;
import com.quarirex.vbaby.utils.PathUtil;
import com.quarirex.vbaby.utils.PictureUtil;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.ValidationUtils;
import com.quarirex.vbaby.utils.bitmapmanager.BitmapCacheManager;
import com.quarirex.vbaby.view.CircleImageView;
import com.quarirex.vbaby.view.MultiLayoutRadioGroup;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:登录后，首次登陆设备信息
 */
public class LoginEntryDeviceDetailActivity extends Activity implements OnClickListener {
    /**
     * Device identifier from the "imei" extra; sent as "imei" when binding and used as the serial
     * when no "sn" extra is given.
     */
    private String mImei;
    /** 关联关系 */
    private int mRole = 1;
    /**
     * From the "userId" extra, 0 when absent; used as the owner of the head image upload and sent
     * with the bind request.
     */
    private int mUserId;
    /**
     * Value of the "code" extra; bindDevice sends it as "identifyingCode" only for admins.
     */
    private String mVerifyNo;
    /**
     * Local image path: choicePic sets it to a fresh camera target, and setHeadIcon replaces it
     * with the path actually used.
     */
    private String mHeadIconPath;

    private CircleImageView ivHeadIcon;
    private TextView tvName;
    private TextView tvBirthday;
    private TextView tvSex;
    private TextView tvHeight;
    private TextView tvWeight;
    private TextView tvRelation;
    private TextView tvPhoneNum;
    private Button btnBind;
    private Calendar calendar;
    /**
     * Serial passed to loadDeviceInfo; onCreate replaces it with mImei when the extra is empty or
     * null.
     */
    private String mSn;
    private String mAdminUId;
    /**
     * Gates the birthday, sex, height, weight and phone editors through checkAdmin, and turns on
     * phone validation in bindDevice.
     */
    private boolean isAdmin = false;

    /**
     * Server URL of the uploaded head image; stays the empty string until an upload returns
     * retCode 0, so bindDevice then sends "" as "url".
     */
    private String mDeviceHeadIconPath = "";
    /**
     * The flags choose the hint and maximum length in showEditDialog; any value other than these
     * three falls to the nickname branch.
     */
    private static final int FLAG_HEIGHT = 1;
    private static final int FLAG_WEIGHT = 2;
    private static final int FLAG_NAME = 4;
    private static final int FLAG_PHONE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView runs before initData because the asynchronous load writes into the views it
        // looks up. The sn fallback and the isAdmin flag are set before the load starts.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_device_detail);
        initTitleBar();
        mImei = getIntent().getStringExtra("imei");
        mRole = getIntent().getIntExtra("role", 1);
        mVerifyNo = getIntent().getStringExtra("code");
        mUserId = getIntent().getIntExtra("userId", 0);
        mSn = getIntent().getStringExtra("sn");
        mAdminUId = getIntent().getStringExtra("adminUserId");
        calendar = Calendar.getInstance(Locale.CHINA);
        initView();
        // Covers both a missing extra (null) and an empty string.
        if (TextUtils.isEmpty(mSn))
            mSn = mImei;
        if (mRole == 0)
            isAdmin = true;
        initData(mSn);
    }

    /**
     * Looks up the form views and makes this activity the click handler. The name TextView itself
     * is clickable, while the other fields use their surrounding layouts.
     */
    private void initView() {
        ivHeadIcon = (CircleImageView) findViewById(R.id.head_icon_iv);
        tvName = (TextView) findViewById(R.id.name_tv);
        tvBirthday = (TextView) findViewById(R.id.birthday_tv);
        tvSex = (TextView) findViewById(R.id.sex_tv);
        tvHeight = (TextView) findViewById(R.id.height_tv);
        tvWeight = (TextView) findViewById(R.id.weight_tv);
        tvRelation = (TextView) findViewById(R.id.relation_tv);
        tvPhoneNum = (TextView) findViewById(R.id.device_phone_tv);
        btnBind = (Button) findViewById(R.id.bind_device_btn);
        btnBind.setText(R.string.bind);
        // Placeholder until setInfo overwrites it. showDatePicker splits this text on "-", so it
        // must keep three numeric parts.
        tvBirthday.setText("2015-12-25");

        findViewById(R.id.birthday_layout).setOnClickListener(this);
        findViewById(R.id.sex_layout).setOnClickListener(this);
        findViewById(R.id.height_layout).setOnClickListener(this);
        findViewById(R.id.weight_layout).setOnClickListener(this);
        findViewById(R.id.relation_layout).setOnClickListener(this);
        findViewById(R.id.device_phone_layout).setOnClickListener(this);
        ivHeadIcon.setOnClickListener(this);
        tvName.setOnClickListener(this);
        btnBind.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Head icon, name, relation and bind open for every user. Birthday, sex, height, weight
        // and phone are only opened after checkAdmin passes.
        switch (v.getId()) {
        case R.id.head_icon_iv:
            choicePic();
            break;
        case R.id.name_tv:
            showEditDialog(FLAG_NAME, tvName);
            break;
        case R.id.birthday_layout:
            if (checkAdmin())
                showDatePicker();
            break;
        case R.id.sex_layout:
            if (checkAdmin())
                showSexPicker();
            break;
        case R.id.height_layout:
            if (checkAdmin())
                showEditDialog(FLAG_HEIGHT, tvHeight);
            break;
        case R.id.weight_layout:
            if (checkAdmin())
                showEditDialog(FLAG_WEIGHT, tvWeight);
            break;
        case R.id.relation_layout:
            showRelationPicker();
            break;
        case R.id.device_phone_layout:
            if (checkAdmin())
                showEditDialog(FLAG_PHONE, tvPhoneNum);
            break;
        case R.id.bind_device_btn:
            bindDevice();
            break;
        default:
            break;
        }
    }

    /**
     * Shows a toast and returns false for non-admins so the caller skips the editor.
     */
    private boolean checkAdmin() {
        if (!isAdmin) {
            ToastUtils.showLong(this, R.string.non_admin_cannot_edit);
            return false;
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    private void showEditDialog(final int flag, final TextView tv) {
        View DialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edittext, null);
        final EditText edit = (EditText) DialogView.findViewById(R.id.dialog_edit);
        edit.setText(tv.getText().toString());
        // Length limits: 3 for height and weight, 12 for phone, 5 for the nickname.
        int maxLenght = 0;
        if (flag == FLAG_HEIGHT) {
            edit.setHint(R.string.entry_height);
            maxLenght = 3;
        } else if (flag == FLAG_WEIGHT) {
            edit.setHint(R.string.entry_weight);
            maxLenght = 3;
        } else if (flag == FLAG_PHONE) {
            edit.setHint(R.string.entry_device_phone);
            maxLenght = 12;
        } else {
            edit.setHint(R.string.entry_nickname);
            maxLenght = 5;
        }
        InputFilter[] filters = { new InputFilter.LengthFilter(maxLenght) };
        edit.setFilters(filters);
        Button okBtn = (Button) DialogView.findViewById(R.id.dialog_ok_btn);
        Button cancelBtn = (Button) DialogView.findViewById(R.id.dialog_cancel_btn);
        // The dialog uses the inflated view's own OK and cancel buttons instead of AlertDialog
        // buttons, so each listener must dismiss it.
        final AlertDialog builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(DialogView).create();
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = edit.getText().toString();
                // Spaces are stripped only from non-empty text; an empty value is written as is.
                if (!TextUtils.isEmpty(value)) {
                    value = value.replace(" ", "");
                }
                tv.setText(value);
                builder.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.show();
    }

    @SuppressWarnings("deprecation")
    private void showSexPicker() {
        View DialogView = LayoutInflater.from(this).inflate(R.layout.dialog_sex, null);
        final MultiLayoutRadioGroup radioGroup = (MultiLayoutRadioGroup) DialogView.findViewById(R.id.raido_group);
        if (getString(R.string.male).equals(tvSex.getText().toString())) {
            radioGroup.check(R.id.male_rb);
        } else {
            radioGroup.check(R.id.fowle_rb);
        }
        Button okBtn = (Button) DialogView.findViewById(R.id.dialog_ok_btn);
        Button cancelBtn = (Button) DialogView.findViewById(R.id.dialog_cancel_btn);
        final AlertDialog builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(DialogView).create();
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only male_rb stores the male string; bindDevice later maps that text back to sex
                // 1, and any other text to 2.
                if (radioGroup.getCheckedRadioButtonId() == R.id.male_rb) {
                    tvSex.setText(R.string.male);
                } else {
                    tvSex.setText(R.string.fowle);
                }
                builder.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.show();
    }

    @SuppressWarnings("deprecation")
    private void showRelationPicker() {
        View DialogView = LayoutInflater.from(this).inflate(R.layout.dialog_relation, null);
        final EditText edtOhter = (EditText) DialogView.findViewById(R.id.other_et);
        final MultiLayoutRadioGroup radioGroup = (MultiLayoutRadioGroup) DialogView.findViewById(R.id.raido_group);

        final String relationStr = tvRelation.getText().toString();
        if (getString(R.string.father).equals(relationStr)) {// 如果关系是父亲
            radioGroup.check(R.id.father_rb);
        } else if (getString(R.string.mather).equals(relationStr)) {
            radioGroup.check(R.id.mather_rb);
        } else {
            radioGroup.check(R.id.other_rb);
            edtOhter.setText(relationStr);
            edtOhter.setVisibility(View.VISIBLE);
        }

        radioGroup.setOnCheckedChangeListener(new MultiLayoutRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MultiLayoutRadioGroup group, int checkedId) {
                if (checkedId == R.id.other_rb) {
                    edtOhter.setVisibility(View.VISIBLE);
                    edtOhter.setFocusable(true);
                } else {
                    // INVISIBLE hides the field but keeps its space in the layout, so the dialog
                    // does not change size when the selection switches.
                    edtOhter.setVisibility(View.INVISIBLE);
                }
            }
        });

        Button okBtn = (Button) DialogView.findViewById(R.id.dialog_ok_btn);
        Button cancelBtn = (Button) DialogView.findViewById(R.id.dialog_cancel_btn);
        final AlertDialog builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(DialogView).create();
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int checkedId = radioGroup.getCheckedRadioButtonId();
                if (checkedId == R.id.father_rb) {// 如果关系是父亲
                    tvRelation.setText(R.string.father);
                    builder.dismiss();
                } else if (checkedId == R.id.mather_rb) {// 如果关系是母亲
                    tvRelation.setText(R.string.mather);
                    builder.dismiss();
                } else {
                    String relation = edtOhter.getText().toString();
                    if (!TextUtils.isEmpty(relation)) {
                        tvRelation.setText(relation);
                        builder.dismiss();
                    } else {
                        ToastUtils.showLong(LoginEntryDeviceDetailActivity.this, R.string.entry_device_relation);
                    }
                }

            }
        });
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Opens a date picker that starts at the current birthday, or at today minus two years when
     * the field is empty. Non-empty text must hold three dash-separated integers, or the parsing
     * below throws.
     */
    private void showDatePicker() {
        int year = 0, month = 0, day = 0;
        if (TextUtils.isEmpty(tvBirthday.getText().toString())) {
            year = calendar.get(Calendar.YEAR) - 2;
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            String birthday = tvBirthday.getText().toString();
            year = Integer.parseInt(birthday.split("-")[0]);
            // DatePicker months are zero-based, so "2015-12-25" opens at year 2015, month 11, day
            // 25.
            month = Integer.parseInt(birthday.split("-")[1])-1;
            day = Integer.parseInt(birthday.split("-")[2]);
        }
        // No date-set listener is given; the positive button below reads the picker directly.
        final DatePickerDialog mDialog = new DatePickerDialog(LoginEntryDeviceDetailActivity.this, android.R.style.Theme_Holo_Light_Panel, null,
                year, month, day);
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatePicker datePicker = mDialog.getDatePicker();
                int year = datePicker.getYear();
                int month = datePicker.getMonth();
                int day = datePicker.getDayOfMonth();
                // The month is shifted back to one-based and nothing is zero-padded, so 5 January
                // 2016 is written as "2016-1-5", which the parsing above reads back correctly.
                tvBirthday.setText(new StringBuilder().append(String.valueOf(year)).append("-").append(String.valueOf(month + 1))
                        .append("-").append(String.valueOf(day)));
                dialog.dismiss();
            }
        });

        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mDialog.show();
    }

    /**
     * Builds a unique camera target of the form cache path + current milliseconds + ".jpg" and
     * opens the picture source chooser with it. onActivityResult later reads the same
     * mHeadIconPath to find the photo.
     */
    private void choicePic() {
        StringBuffer sb = new StringBuffer(PathUtil.getImageCachePath(LoginEntryDeviceDetailActivity.this));
        sb.append(System.currentTimeMillis());
        sb.append(".jpg");
        mHeadIconPath = sb.toString();
        if (mHeadIconPath != null && mHeadIconPath.length() > 0) {
            CommonHelper.selectPictureDialog(this, null, mHeadIconPath);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constant.REQUEST_CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    File cameraFile = new File(mHeadIconPath);
                    // The photo is only used when the camera actually wrote the file.
                    if (cameraFile != null && cameraFile.exists()) {
                        setHeadIcon(cameraFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    ToastUtils.showLong(LoginEntryDeviceDetailActivity.this, R.string.photo_get_fail);
                    e.printStackTrace();
                }
            } else {
                PictureUtil.deleteTempFile(mHeadIconPath);
            }
        } else if (requestCode == Constant.REQUEST_CODE_PICTURE) {
            // A gallery pick that returns no Intent, such as a back press, is ignored.
            if (data == null) {
                return;
            }
            Uri selectedImage = data.getData(); // 获取系统返回的照片的Uri
            if (selectedImage != null) {
                String picPath = CommonHelper.getPicPathByUri(LoginEntryDeviceDetailActivity.this, selectedImage); // 从系统表中查询指定Uri对应的照片
                if (TextUtils.isEmpty(picPath)) {
                    ToastUtils.showLong(LoginEntryDeviceDetailActivity.this, R.string.image_path_get_fail);
                } else {
                    setHeadIcon(picPath);
                }
            }
        }

    }

    /**
     * Records the path, adds it to the gallery and shows a downsampled preview rotated by the
     * image's stored orientation. It then uploads a compressed copy, or the original file when
     * compression returns an empty path.
     */
    private void setHeadIcon(String path) {
        mHeadIconPath = path;
        PictureUtil.galleryAddPic(LoginEntryDeviceDetailActivity.this, mHeadIconPath);
        Bitmap bmp = PictureUtil.rotateBitmapByDegree(PictureUtil.getSmallBitmap(mHeadIconPath), PictureUtil.getBitmapDegree(path));
        if (bmp != null) {
            ivHeadIcon.setImageBitmap(bmp);
        }
        // change image file
        String tempFilePath = PictureUtil.compressLocalPic(LoginEntryDeviceDetailActivity.this, mHeadIconPath);
        if (!TextUtils.isEmpty(tempFilePath)) {
            changeFace(tempFilePath);
        } else {
            changeFace(mHeadIconPath);
        }

    }

    /**
     * Uploads the file under "p_appPic" for mUserId while a progress dialog is shown. The response
     * is JSON: retCode 0 stores "url" in mDeviceHeadIconPath, and any other code or a null
     * response shows the upload-failed toast.
     */
    public void changeFace(final String filePath) {
        CommonHelper.showProgress(this, getString(R.string.uploading_head));
        NetWorkManager.getInstance().upload("p_appPic", filePath, String.valueOf(mUserId), new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if (data != null) {
                    try {
                        JSONObject obj = new JSONObject(new String(data));
                        int retCode = obj.getInt("retCode");
                        if (retCode == 0) {
                            // This URL is what bindDevice sends as "url". A failed upload leaves
                            // any earlier URL in place.
                            mDeviceHeadIconPath = obj.getString("url");
                        } else {
                            ToastUtils.showLong(LoginEntryDeviceDetailActivity.this, R.string.upload_head_fail);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.showLong(LoginEntryDeviceDetailActivity.this, R.string.upload_head_fail);
                }
                // Runs after success and failure alike. Only files whose path contains the
                // compress temp name are removed, so the user's original photo is kept.
                if (filePath.contains(PictureUtil.COMPRESS_TEMP_FILE_NAME)) {
                    FileUtils.getInstance().delFile(filePath);
                }
            }
        });
    }

    /**
     * Validates the form and posts it as the bind request. Admins must supply a phone number that
     * passes isMobileNO, while other users skip that check. On retCode "0" it updates the shared
     * CurDeviceInfo and UserBean, opens MainActivity and finishes this screen. Any other code
     * shows the server's message.
     */
    private void bindDevice() {
        if (isAdmin) {// 如果是管理员
            String phoneNum = tvPhoneNum.getText().toString();
            if (TextUtils.isEmpty(phoneNum)) {
                ToastUtils.showLong(this, R.string.please_entry_device_mobile_num);
                return;
            } else if (!ValidationUtils.isMobileNO(phoneNum)) {
                ToastUtils.showLong(this, R.string.entry_correct_phone_num);
                return;
            }
        }
        final List<HttpParam> params = new ArrayList<HttpParam>();
        params.add(new HttpParam("imei", mImei));
        params.add(new HttpParam("userId", String.valueOf(mUserId)));
        // Sex is derived from the displayed text: the male string gives 1, anything else,
        // including empty, gives 2.
        final int sex = getString(R.string.male).equals(tvSex.getText().toString()) ? 1 : 2;
        params.add(new HttpParam("sex", String.valueOf(sex)));
        params.add(new HttpParam("relation_named", tvRelation.getText().toString()));
        params.add(new HttpParam("remark", ""));
        params.add(new HttpParam("url", mDeviceHeadIconPath));
        params.add(new HttpParam("role", String.valueOf(mRole)));
        params.add(new HttpParam("nicName", tvName.getText().toString()));
        params.add(new HttpParam("mobileno", tvPhoneNum.getText().toString()));
        params.add(new HttpParam("birthday", tvBirthday.getText().toString()));
        params.add(new HttpParam("height", tvHeight.getText().toString()));
        params.add(new HttpParam("weight", tvWeight.getText().toString()));
        if (isAdmin) {
            params.add(new HttpParam("identifyingCode", mVerifyNo));

        }
        CommonHelper.showProgress(this, R.string.saveing_device_info);
        NetWorkManager.getInstance().bindDevice(params, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if (data != null) {
                    try {
                        JSONObject obj = new JSONObject(new String(data));
                        // getString throws when "retCode" or "message" is missing. The exception
                        // is only logged, so the user sees no toast.
                        String resultCode = obj.getString("retCode");
                        String msg = obj.getString("message");
                        String sn = null;
                        // "data" is optional. When it is absent, sn stays null and null is stored
                        // in both CurDeviceInfo and UserBean on success.
                        JSONObject jo = obj.optJSONObject("data");
                        if (jo != null) {
                            sn = jo.getString("sn");
                        }

                        if ("0".equals(resultCode)) {
                            ToastUtils.showLong(LoginEntryDeviceDetailActivity.this, R.string.save_device_info_success);
                            // 更新curDeviceInfo
                            CurDeviceInfo.getInstance().setSn(sn);
                            UserBean.getInstance().sn = sn;
                            CurDeviceInfo.getInstance().setNickName(tvName.getText().toString().trim());
                            CurDeviceInfo.getInstance().setHeadIconPath(mDeviceHeadIconPath);
                            CurDeviceInfo.getInstance().setSex(sex);
                            Intent intent = new Intent(LoginEntryDeviceDetailActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            ToastUtils.showLong(LoginEntryDeviceDetailActivity.this, msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    ToastUtils.showLong(LoginEntryDeviceDetailActivity.this, R.string.save_device_info_fail);
                }

            }
        });
    }

    /**
     * Loads the device profile while a progress dialog is shown. On retCode "0" the "data" field
     * is parsed and shown through setInfo. Any other code shows the server message and closes the
     * screen. A null response or bad JSON shows the load-failed toast, and the screen stays open
     * with its defaults.
     */
    private void initData(String sn) {
        CommonHelper.showProgress(this, R.string.loading_baby_detail);
        NetWorkManager.getInstance().loadDeviceInfo(sn, mAdminUId, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if (data != null) {
                    try {
                        JSONObject obj = new JSONObject(new String(data));
                        if (obj != null) {
                            String retCode = obj.optString("retCode");
                            String msg = obj.optString("message");
                            if ("0".equals(retCode)) {
                                DeviceInfoBean bean = HttpResultParser.parseDeviceInfo(obj.getString("data"));
                                if (bean != null) {
                                    setInfo(bean);
                                }
                            } else {
                                ToastUtils.showLong(LoginEntryDeviceDetailActivity.this, msg);
                                finish();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showLong(LoginEntryDeviceDetailActivity.this, R.string.load_baby_fail);
                    }

                } else {
                    ToastUtils.showLong(LoginEntryDeviceDetailActivity.this, R.string.load_baby_fail);
                }

            }
        });
    }

    /**
     * Copies the loaded profile into the views, overwriting the initial birthday placeholder. The
     * head image is fetched asynchronously only when a path is present. If that fetch yields no
     * bitmap, the icon falls back to ic_boy for sex 1 and ic_girl otherwise.
     */
    private void setInfo(final DeviceInfoBean bean) {
        if (!TextUtils.isEmpty(bean.getHeadIconPath())) {
            BitmapCacheManager.getInstance(LoginEntryDeviceDetailActivity.this).loadImage(bean.getHeadIconPath(),
                    new BitmapCacheManager.RetrieveBitmapListener() {
                        @Override
                        public void onBitmapRetrieve(Bitmap bitmap, String path) {
                            if (bitmap != null) {
                                ivHeadIcon.setImageBitmap(bitmap);
                            } else {
                                if (bean.getSex() == 1) {
                                    ivHeadIcon.setImageResource(R.drawable.ic_boy);
                                } else {
                                    ivHeadIcon.setImageResource(R.drawable.ic_girl);
                                }
                            }
                        }
                    });
        }
        tvName.setText(bean.getNickName());
        tvBirthday.setText(bean.getBirthday());
        // Sex 1 shows the male string and every other value shows fowle, matching the mapping
        // bindDevice applies in reverse.
        tvSex.setText(bean.getSex() == 1 ? R.string.male : R.string.fowle);
        tvHeight.setText(bean.getHeight());
        tvWeight.setText(bean.getWeight());
        tvRelation.setText(bean.getRelation());
        tvPhoneNum.setText(bean.getPhoneNum());
    }

    @Override
    protected void onDestroy() {
        // Closes any progress dialog still open from a pending request before the screen goes
        // away.
        CommonHelper.closeProgress();
        super.onDestroy();
    }

    /**
     * Sets the title text. Before finishing, the back button writes false to the shared preference
     * key "if_aouto_login".
     */
    private void initTitleBar() {
        TextView title = (TextView) findViewById(R.id.title_tv);
        title.setText(R.string.edit_device_info);
        findViewById(R.id.left_back_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login", false);
                finish();
            }
        });
    }
}
