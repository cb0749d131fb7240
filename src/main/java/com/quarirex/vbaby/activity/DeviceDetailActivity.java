/*
 * Shows and edits the details of the current device. On creation it loads the record for mAck.sn
 * through NetWorkManager.loadDeviceInfo, and setInfo fills the views with it. After that the user
 * changes one field at a time through dialogs. Each confirmed dialog updates the on-screen text
 * and then calls saveDeviceInfo, which sends that one value with sn and userId; on success it
 * copies the views into the CurDeviceInfo singleton and broadcasts a change. A new head picture
 * goes from choicePic through onActivityResult and setHeadIcon to changeFace, and the uploaded URL
 * is saved the same way. The bind button either opens the binding screen or runs the unbind
 * request, which resets CurDeviceInfo and mAck.sn before leaving.
 */
package com.quarirex.vbaby.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.database.MsgDBOper;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.entity.DeviceInfoBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.Constant;
import com.quarirex.vbaby.utils.FileUtils;
import com.quarirex.vbaby.utils.PathUtil;
import com.quarirex.vbaby.utils.PictureUtil;
import com.quarirex.vbaby.utils.SPUtils;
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
 * The activity is the click listener for every editable row, so all row taps go through the single
 * onClick switch below.
 */
public class DeviceDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Held as a field so the anonymous dialog and network callbacks can pass the activity as their
     * Context.
     */
    private Context mContext = this;
    /**
     * These flags tell showEditDialog which field to edit. Each flag fixes the input type, hint,
     * length limit and the request key used when saving (height, weight, mobileno, nicName).
     */
    private static final int FLAG_HEIGHT = 1;
    private static final int FLAG_WEIGHT = 2;
    private static final int FLAG_PHONE = 3;
    private static final int FLAG_NAME = 4;

    private CircleImageView ivHeadIcon;
    private TextView tvName;
    private TextView tvBirthday;
    private TextView tvSex;
    private TextView tvHeight;
    private TextView tvWeight;
    private TextView tvRelation;
    private TextView tvPhoneNum;
    private TextView tvSerialNum;

    private Calendar calendar;
    /**
     * Server-side head icon URL. It comes from the loaded record or from a successful upload, and
     * every successful save copies it into CurDeviceInfo.
     */
    private String mDeviceHeadIconPath;
    /**
     * Local file path of the head picture. It is set in choicePic for the camera result and
     * replaced in setHeadIcon by the chosen file.
     */
    private String mHeadIconPath;
    /**
     * Stays null until initData succeeds. The QR code row and the sex-based default icon both
     * check it.
     */
    private DeviceInfoBean mDeviceInfo;
    private View layoutQrcode;
    private Button btnBind;
    //判断当前手机是否是管理员
    private boolean isAdmin= false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_device_detail);
        initTitleBar();
        // initView must run before initData, because the load callback writes into the views
        // looked up there.
        initView();
        // isAdmin is read only once, at creation. checkAdmin and showUnBindDialog both depend on
        // this value.
        isAdmin = SPUtils.getBooleanValue(this, "isAdmin", false);
        // calendar is used only to supply the default date in showDatePicker.
        calendar = Calendar.getInstance(Locale.CHINA);
        initData();
    }

    private void initView() {
        ivHeadIcon = (CircleImageView) fView(R.id.head_icon_iv);
        tvName = (TextView) fView(R.id.name_tv);
        tvBirthday = (TextView) fView(R.id.birthday_tv);
        tvSex = (TextView) fView(R.id.sex_tv);
        tvHeight = (TextView) fView(R.id.height_tv);
        tvWeight = (TextView) fView(R.id.weight_tv);
        tvRelation = (TextView) fView(R.id.relation_tv);
        tvPhoneNum = (TextView) fView(R.id.device_phone_tv);
        tvSerialNum = (TextView) fView(R.id.serial_number_tv);
        layoutQrcode = fView(R.id.qr_code_layout);
        btnBind = (Button) fView(R.id.bind_device_btn);

        // Name and relation are wired here too, but onClick does not pass them through checkAdmin.
        findViewById(R.id.birthday_layout).setOnClickListener(this);
        findViewById(R.id.sex_layout).setOnClickListener(this);
        findViewById(R.id.height_layout).setOnClickListener(this);
        findViewById(R.id.weight_layout).setOnClickListener(this);
        findViewById(R.id.relation_layout).setOnClickListener(this);
        findViewById(R.id.device_phone_layout).setOnClickListener(this);
        findViewById(R.id.qr_code_layout).setOnClickListener(this);
        ivHeadIcon.setOnClickListener(this);
        tvName.setOnClickListener(this);
        layoutQrcode.setOnClickListener(this);
        btnBind.setOnClickListener(this);
        // The QR code row is shown whatever the device state, but tapping it does nothing until
        // the record has loaded.
        layoutQrcode.setVisibility(View.VISIBLE);
    }

    /**
     * Dispatches taps by view id. The head icon, birthday, sex, height, weight and phone go
     * through checkAdmin first. The name and relation dialogs open for any user.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_icon_iv: // 选择头像
                if(checkAdmin()){
                    choicePic();
                }
                break;
            case R.id.name_tv: // 昵称修改
                showEditDialog(FLAG_NAME, tvName);
                break;
            case R.id.birthday_layout: // 生日修改
                if(checkAdmin()){
                    showDatePicker();
                }
                break;
            case R.id.sex_layout: // 性别修改
                if(checkAdmin()){
                    showSexPicker();
                }
                break;
            case R.id.height_layout: // 身高修改
                if(checkAdmin()){
                    showEditDialog(FLAG_HEIGHT, tvHeight);
                }
                break;
            case R.id.weight_layout: // 体重修改
                if(checkAdmin()){
                    showEditDialog(FLAG_WEIGHT, tvWeight);
                }
                break;
            case R.id.relation_layout: // 关系修改
                showRelationPicker();
                break;
            case R.id.device_phone_layout: // 手机修改
                if(checkAdmin()){
                    showEditDialog(FLAG_PHONE, tvPhoneNum);
                }
                break;
            case R.id.qr_code_layout: // 查看二维码
                // mDeviceInfo is null until the load callback succeeds, so early taps are ignored.
                if (null != mDeviceInfo) {
                    Intent intent = new Intent(mContext, QrCodeActivity.class);
                    intent.putExtra("qrcode", mDeviceInfo.getTdcodePath());
                    intent.putExtra("imei", mDeviceInfo.getImei());
                    startActivity(intent);
                }
                break;
            case R.id.bind_device_btn:  //绑定新设备或解绑当前设备
                // An empty mAck.sn means no device is bound. The user is sent to the binding
                // screen and this screen closes. Otherwise the unbind dialog opens, adjusted for
                // the admin flag.
                if (TextUtils.isEmpty(mAck.sn)) { //当前手机不存在任何绑定设备时
                    Intent it = new Intent(mContext,BindDeviceActivity.class);
                    it.setFlags(Constant.FLAG_UN_BIND_DEVICE);
                    startActivity(it);
                    finish();
                }
                else{
                    //显示解绑对话框
                    showUnBindDialog(isAdmin);
                }
                break;
            default:
                break;
        }
    }

    /*
     检测当前用户是否是管理员，非管理员不可以编辑信息
      */
     private boolean checkAdmin(){
         // Returns false and shows a toast for a non-admin, so callers simply skip opening their
         // editor.
         boolean bval = true;
         if(!isAdmin){
             ToastUtils.showLong(this,R.string.non_admin_cannot_edit);
             bval = false;
         }

         return bval;
     }
    /**
     * One dialog serves height, weight, phone and name. The flag chooses the hint and the limits,
     * and the tapped TextView supplies the starting text and receives the result.
     */
    private void showEditDialog(final int flag, final TextView tv) {
        View DialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_edittext, null);
        final EditText edit = (EditText) DialogView.findViewById(R.id.dialog_edit);
        // Numeric input is the default and is replaced with plain text only in the name branch.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.setText(tv.getText().toString());
        int maxLenght;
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
            edit.setInputType(InputType.TYPE_CLASS_TEXT);
            edit.setHint(R.string.entry_nickname);
            maxLenght = 5;
        }
        // LengthFilter caps what can be typed: 3 characters for height and weight (at most 999),
        // 12 for the phone and 5 for the name.
        InputFilter[] filters = { new InputFilter.LengthFilter(maxLenght) };
        edit.setFilters(filters);
        Button okBtn = (Button) DialogView.findViewById(R.id.dialog_ok_btn);
        Button cancelBtn = (Button) DialogView.findViewById(R.id.dialog_cancel_btn);

        @SuppressWarnings("deprecation")
        final AlertDialog builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setView(DialogView)
                .create();
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = edit.getText().toString();
                if (!TextUtils.isEmpty(value)) {
                    // Spaces are stripped before use, so "1 2 3" is stored as "123".
                    value = value.replace(" ", "");
                }
                // The view is updated before the switch, so height, weight and name show the new
                // value at once, even if the save request later fails.
                tv.setText(value);
                switch (flag) {
                    case FLAG_HEIGHT:
                        saveDeviceInfo(new HttpParam("height", value));
                        break;
                    case FLAG_WEIGHT:
                        saveDeviceInfo(new HttpParam("weight", value));
                        break;
                    case FLAG_PHONE:
                        // Each rejected phone branch returns before builder.dismiss(), so the
                        // dialog stays open for correction. Rejected cases are empty input, input
                        // that fails ValidationUtils.isMobileNO, and a value equal to
                        // mAck.mobileNo.
                        if (TextUtils.isEmpty(value)) {
                            ToastUtils.showShort(mContext, R.string.entry_phone_num);
                            return;
                        }else if (!ValidationUtils.isMobileNO(value)) {
                            ToastUtils.showShort(mContext, getString(R.string.entry_correct_phone_num));
                            return;

                        }else if(value.equals(mAck.mobileNo)){
                            ToastUtils.showLong(mContext,R.string.entry_device_mobile);
                            return;
                        }
                        else {
                            saveDeviceInfo(new HttpParam("mobileno", value));
                        }

                        break;
                    case FLAG_NAME:
                        saveDeviceInfo(new HttpParam("nicName", value));
                        break;
                    default:
                        break;
                }
                // This line is reached only after a save request has been sent. The phone checks
                // above return early instead.
                builder.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 选择性别dialog
     */
    private void showSexPicker() {
        View DialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_sex, null);
        final MultiLayoutRadioGroup radioGroup = (MultiLayoutRadioGroup) DialogView.findViewById(R.id.raido_group);
        // Any text other than the male string, including an empty view before loading, preselects
        // the female button.
        if (getString(R.string.male).equals(tvSex.getText().toString())) {
            radioGroup.check(R.id.male_rb);
        } else {
            radioGroup.check(R.id.fowle_rb);
        }
        Button okBtn = (Button) DialogView.findViewById(R.id.dialog_ok_btn);
        Button cancelBtn = (Button) DialogView.findViewById(R.id.dialog_cancel_btn);
        @SuppressWarnings("deprecation")
        final AlertDialog builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setView(DialogView)
                .create();

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (radioGroup.getCheckedRadioButtonId() == R.id.male_rb) {
                    tvSex.setText(R.string.male);
                    // Sex is sent as "1" for male and "2" for female. This matches the getSex()
                    // coding read in setInfo.
                    saveDeviceInfo(new HttpParam("sex", "1"));

                    // 性别选择男的时候如果没有自己设置的头像，则显示默认的男娃娃图标
                    if (null != mDeviceInfo && TextUtils.isEmpty(mDeviceInfo.getHeadIconPath())) {
                        ivHeadIcon.setImageResource(R.drawable.ic_boy);
                    }
                } else {
                    tvSex.setText(R.string.fowle);
                    saveDeviceInfo(new HttpParam("sex", "2"));

                    // 性别选择女的时候如果没有自己设置的头像，则显示默认的女娃娃图标
                    if (null != mDeviceInfo && TextUtils.isEmpty(mDeviceInfo.getHeadIconPath())) {
                        ivHeadIcon.setImageResource(R.drawable.ic_girl);
                    }
                }
                builder.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 选择亲子关系 dialog
     */
    private void showRelationPicker() {
        View DialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_relation, null);
        final EditText edtOhter = (EditText) DialogView.findViewById(R.id.other_et);
        final MultiLayoutRadioGroup radioGroup = (MultiLayoutRadioGroup) DialogView.findViewById(R.id.raido_group);
        String relationStr = tvRelation.getText().toString();
        // Preselects from the current text. Anything other than the father or mother label is
        // treated as a custom relation.
        if (getString(R.string.father).equals(relationStr)) {
            radioGroup.check(R.id.father_rb);
        } else if (getString(R.string.mather).equals(relationStr)) {
            radioGroup.check(R.id.mather_rb);
        } else {
            radioGroup.check(R.id.other_rb);
            // Pre-fills the free-text field with the custom relation so the user can edit it.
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
                    // INVISIBLE rather than GONE, so the dialog keeps its size when the user
                    // switches buttons.
                    edtOhter.setVisibility(View.INVISIBLE);
                }
            }
        });
        Button okBtn = (Button) DialogView.findViewById(R.id.dialog_ok_btn);
        Button cancelBtn = (Button) DialogView.findViewById(R.id.dialog_cancel_btn);
        @SuppressWarnings("deprecation")
        final AlertDialog builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setView(DialogView)
                .create();
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int checkedId = radioGroup.getCheckedRadioButtonId();
                if (checkedId == R.id.father_rb) {
                    tvRelation.setText(R.string.father);
                    // The saved value is read back from the view, so the server stores the
                    // localized label text.
                    saveDeviceInfo(new HttpParam("relation_named", tvRelation.getText().toString()));
                    builder.dismiss();
                } else if (checkedId == R.id.mather_rb) {
                    tvRelation.setText(R.string.mather);
                    saveDeviceInfo(new HttpParam("relation_named", tvRelation.getText().toString()));
                    builder.dismiss();
                } else {
                    // An empty custom relation shows a toast and leaves the dialog open. Nothing
                    // is saved.
                    String relation = edtOhter.getText().toString();
                    if (!TextUtils.isEmpty(relation)) {
                        tvRelation.setText(relation);
                        saveDeviceInfo(new HttpParam("relation_named", tvRelation.getText().toString()));
                        builder.dismiss();
                    } else {
                        ToastUtils.showLong(mContext, R.string.entry_device_relation);
                    }
                }

            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Opens a date picker seeded from the current birthday text and saves the chosen date as a
     * birthday update.
     */
    private void showDatePicker() {
        int year;
        int month;
        int day;
        // With no birthday yet, it defaults to today's month and day two years back. Otherwise the
        // text must be three dash-separated integers. The month part becomes a 0-based index, so a
        // middle part of 3 gives index 2.
        if (TextUtils.isEmpty(tvBirthday.getText().toString())) {
            year = calendar.get(Calendar.YEAR) - 2;
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            String birthday = tvBirthday.getText().toString();
            year = Integer.parseInt(birthday.split("-")[0]);
            month = Integer.parseInt(birthday.split("-")[1]) - 1;
            day = Integer.parseInt(birthday.split("-")[2]);
        }
        @SuppressWarnings("deprecation")
        final DatePickerDialog mDialog = new DatePickerDialog(mContext, android.R.style.Theme_Holo_Light_Panel, null,
                year, month, day);
        // 返回Y_M_D
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatePicker datePicker = mDialog.getDatePicker();
                int year = datePicker.getYear();
                int month = datePicker.getMonth();
                int day = datePicker.getDayOfMonth();
                // Written without zero padding and with the month index plus one. Index 2 becomes
                // "3", so showDatePicker parses the same form back.
                tvBirthday.setText(new StringBuilder().append(String.valueOf(year)).append("-")
                        .append(String.valueOf(month + 1)).append("-").append(String.valueOf(day)).toString());
                saveDeviceInfo(new HttpParam("birthday", tvBirthday.getText().toString()));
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

    private void choicePic() {
        // Builds a unique file name: the image cache path, then the current milliseconds, then
        // ".jpg".
        StringBuffer sb = new StringBuffer(PathUtil.getImageCachePath(this));
        sb.append(System.currentTimeMillis());
        sb.append(".jpg");
        mHeadIconPath = sb.toString();
        if (null != mHeadIconPath && mHeadIconPath.length() > 0) {
            // The same path is kept in mHeadIconPath, where the camera branch of onActivityResult
            // looks for the captured photo.
            CommonHelper.selectPictureDialog(this, null, mHeadIconPath);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera branch. The photo is read from mHeadIconPath, which choicePic set before the
        // picker opened.
        if (requestCode == Constant.REQUEST_CODE_CAMERA) {
            // 读取的是照相后保存在指定路径中的照片
            if (resultCode == RESULT_OK) {
                try {
                    File cameraFile = new File(mHeadIconPath);
                    if (null != cameraFile && cameraFile.exists()) {
                        // Any exception while handling the file shows a failure toast instead of
                        // crashing.
                        setHeadIcon(cameraFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    ToastUtils.showLong(mContext, R.string.photo_get_fail);
                    e.printStackTrace();
                }
            } else {
                // When capture is cancelled or fails, the placeholder file at mHeadIconPath is
                // removed.
                PictureUtil.deleteTempFile(mHeadIconPath);
            }
        } else if (requestCode == Constant.REQUEST_CODE_PICTURE) {
            // 读取的是直接从相册选取的照片
            if (null != data) {
                // 直接从相册选取时 data 不为空
                Uri selectedImage = data.getData();
                // Gallery branch. The returned Uri is resolved to a file path, and an empty result
                // only shows a toast.
                if (null != selectedImage) {
                    String picPath = CommonHelper.getPicPathByUri(this, selectedImage);
                    if (TextUtils.isEmpty(picPath)) {
                        ToastUtils.showLong(mContext, R.string.image_path_get_fail);
                    } else {
                        setHeadIcon(picPath);
                    }
                }
            }
        }
    }

    /**
     * Shows the chosen picture right away and then uploads it. mHeadIconPath now points to the
     * chosen file rather than the camera placeholder.
     */
    private void setHeadIcon(String path) {
        mHeadIconPath = path;
        // 将照片添加到多媒体库显示
        PictureUtil.galleryAddPic(this, mHeadIconPath);
        // 旋转照片，防止照片上传之后旋转
        Bitmap bmp = PictureUtil.rotateBitmapByDegree(PictureUtil.getSmallBitmap(mHeadIconPath),
                PictureUtil.getBitmapDegree(path));
        // The preview is optional: if decoding yields null, the view keeps its old image but the
        // upload still goes ahead.
        if (null != bmp) {
            ivHeadIcon.setImageBitmap(bmp);
        }
        // A compressed copy is uploaded when compressLocalPic returns a path. Otherwise the
        // original file is sent.
        String tempFilePath = PictureUtil.compressLocalPic(this, mHeadIconPath);
        if (!TextUtils.isEmpty(tempFilePath)) {
            changeFace(tempFilePath);
        } else {
            changeFace(mHeadIconPath);
        }
    }

    /**
     * 更换头像
     */
    public void changeFace(final String filePath) {
        // Shows a progress indicator, which the result callback closes first thing on every
        // outcome.
        CommonHelper.showProgress(this, getString(R.string.uploading_head));
        // The file is uploaded under the field name "p_logo", tagged with mAck.userId.
        NetWorkManager.getInstance().upload("p_logo", filePath, String.valueOf(mAck.userId), new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if (null != data) {
                    try {
                        JSONObject obj = new JSONObject(new String(data));
                        int retCode = obj.getInt("retCode");
                        if (retCode == 0) {
                            // The URL is stored before saveDeviceInfo, because that method's
                            // success handler copies mDeviceHeadIconPath into CurDeviceInfo.
                            mDeviceHeadIconPath = obj.getString("url");
                            saveDeviceInfo(new HttpParam("url", mDeviceHeadIconPath));
                        } else {
                            ToastUtils.showLong(mContext, R.string.upload_head_fail);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showLong(mContext, R.string.upload_head_fail);
                    }
                } else {
                    ToastUtils.showLong(mContext, R.string.upload_head_fail);
                }

                // Runs on every outcome, but deletes only compressed temp copies. The original
                // camera or gallery file is kept.
                if (filePath.contains(PictureUtil.COMPRESS_TEMP_FILE_NAME)) {
                    FileUtils.getInstance().delFile(filePath);
                }
            }
        });

    }

    /**
     * 解绑设备dialog
     * @param isAdmin  是否是管理员
     */
    private void showUnBindDialog(final boolean isAdmin) {
        //加载布局
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_unbind,null);

        // Builds a custom unbind dialog whose message and checkbox depend on the admin flag.
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.dialog_title);
        final CheckBox cbox = (CheckBox) dialogView.findViewById(R.id.cbox);
        Button btnConfir = (Button) dialogView.findViewById(R.id.dialog_ok_btn);
        Button btnCancel = (Button) dialogView.findViewById(R.id.dialog_cancel_btn);
        // Non-admins see only the base message and no checkbox. Admins get an extra line and the
        // checkbox.
        if(!isAdmin){
            tvMessage.setText(R.string.unbind_content);
            cbox.setVisibility(View.GONE);
        }else{
            tvMessage.setText(getString(R.string.unbind_content)+"\n"+getString(R.string.admin_unbind_content));
            cbox.setVisibility(View.VISIBLE);
        }

        @SuppressWarnings("deprecation")
        final AlertDialog builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setView(dialogView)
                .create();
        //dialog的点击确定事件
        btnConfir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             // The checkbox maps to the restore argument: "1" when an admin checks it, "2"
             // otherwise. Non-admins always send "2".
             if(isAdmin){
                 unBindDevice(cbox.isChecked()?"1":"2");
             }
             else{
                 unBindDevice("2");
             }
                builder.dismiss();
            }
        });


        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.show();

    }


    /**
     * 解绑设备
     * @param restore  1：管理员恢复出厂设置。2：管理员不恢复出厂设置。非管理员始终为2
     */
    private void unBindDevice(String restore){

        final CurDeviceInfo curDevice = CurDeviceInfo.getInstance();
        // Arguments are userId, the current sn, a fixed "1", the loaded role as text (empty if the
        // record never loaded) and the restore flag.
        NetWorkManager.getInstance().unBindDevice(String.valueOf(mAck.userId), mAck.sn,"1",(null!=mDeviceInfo?String.valueOf(mDeviceInfo.getRole()):""),restore, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                if (null != data) {
                    try {
                        JSONObject obj = new JSONObject(new String(data));
                        if (null != obj) {
                            // getString throws when retCode is missing. The catch below then shows
                            // the unbind failure toast.
                            String retCode = obj.getString("retCode");
                            String msg = obj.optString("message", getString(R.string.unbind_fail));
                            if ("0".equals(retCode)) {
                                /**
                                    删除该设备的消息记录
                                 **/
                                MsgDBOper.getInstance(mContext).deleteBySn(mAck.userId,mAck.sn);
                                //解绑成功发送广播，修改当前宝贝
                                Intent intent = new Intent("LvMeng_action_device_repair_succ");
                                // The repair-success broadcast is sent before CurDeviceInfo is
                                // changed below.
                                sendBroadcast(intent);
                                ToastUtils.showLong(mContext, getString(R.string.unbind_success));
                                 // Both the message deletion above and delDevice use the old
                                 // mAck.sn, so they must run before mAck.sn is reassigned below.
                                 curDevice.delDevice(mAck.sn);
                                //仍存在其他绑定设备
                                if(curDevice.getDeviceList().size()>0){
                                    // The first remaining device becomes current, and mAck.sn is
                                    // updated to match it.
                                    curDevice.initData(curDevice.getDeviceList().get(0));
                                    mAck.sn = curDevice.getSn();
                                  //进入设备列表页
                                    Intent it = new Intent(mContext,DeviceListActivity.class);
                                    startActivity(it);
                                }
                                //当前手机不存在任何绑定设备时
                                else {
                                    // With no devices left, sn, head icon and nickname are
                                    // cleared, so the bind button's empty-sn check sends the user
                                    // to binding.
                                    mAck.sn = null;
                                    curDevice.setSn(null);
                                    curDevice.setHeadIconPath(null);
                                    curDevice.setNickName(null);
                                    Intent it = new Intent(mContext,BindDeviceActivity.class);
                                    it.setFlags(Constant.FLAG_UN_BIND_DEVICE);
                                    startActivity(it);
                                }
                                //发送广播通知跟换设备
                                sendBroadcast(new Intent("LvMeng_action_change_sn"));
                                // In both branches the change-sn broadcast is sent before this
                                // screen closes.
                                finish();
                            } else {
                               // Shows the server message, or the default unbind failure text when
                               // the response has none.
                               ToastUtils.showLong(DeviceDetailActivity.this,msg);
                                // Only retCode "4022" leads to GuardianActivity and closes this
                                // screen. Other failures leave the user here.
                                if("4022".equals(retCode)){
                                    Intent it = new Intent(mContext,GuardianActivity.class);
                                    startActivity(it);
                                    finish();
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showLong(DeviceDetailActivity.this, R.string.unbind_fail);
                    }
                } else {
                    ToastUtils.showLong(DeviceDetailActivity.this, R.string.unbind_fail);
                }

            }
        });

    }

    /**
     * 加载设备信息
     */
    private void initData() {
        CommonHelper.showProgress(this, R.string.loading_baby_detail);
        // Requests the record for mAck.sn and mAck.userId. The progress indicator is closed first
        // in the callback.
        NetWorkManager.getInstance().loadDeviceInfo(mAck.sn, String.valueOf(mAck.userId), new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                CommonHelper.closeProgress();
                if (null != data) {
                    try {
                        JSONObject obj = new JSONObject(new String(data));
                        if (null != obj) {
                            String retCode = obj.optString("retCode");
                            String msg = obj.optString("message");
                            // A non-zero retCode shows the message and closes the screen. A null
                            // response only shows a toast and keeps the empty views. JSON errors
                            // are only printed.
                            if ("0".equals(retCode)) {
                                // The record sits as a string under "data" and is parsed by
                                // HttpResultParser. A null result leaves the views untouched.
                                mDeviceInfo = HttpResultParser.parseDeviceInfo(obj.getString("data"));
                                if (null != mDeviceInfo) {
                                    setInfo(mDeviceInfo);
                                }
                            } else {
                                ToastUtils.showLong(mContext, msg);
                                finish();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.showLong(mContext, R.string.load_baby_fail);
                }
            }
        });
    }

    private void setInfo(final DeviceInfoBean bean) {
        // Seeded from the record, so a later successful save of any field writes this same path
        // back into CurDeviceInfo.
        mDeviceHeadIconPath = bean.getHeadIconPath();
        // 优先加载网络路径的头像
        if (!TextUtils.isEmpty(bean.getHeadIconPath())) {
            BitmapCacheManager.getInstance(mContext).loadImage(bean.getHeadIconPath(),
                    new BitmapCacheManager.RetrieveBitmapListener() {
                @Override
                public void onBitmapRetrieve(Bitmap bitmap, String loadImagePath) {
                    // If the cached or downloaded image can't be produced, it falls back to the
                    // sex-based default icon.
                    if(bitmap != null){
                        ivHeadIcon.setImageBitmap(bitmap);
                    }else{
                        if(bean.getSex() == 1){
                            ivHeadIcon.setImageResource(R.drawable.ic_boy);
                        }else{
                            ivHeadIcon.setImageResource(R.drawable.ic_girl);
                        }
                    }
                }
            });
        } else {
            // 如果没有网络头像路径，则启用本地默认头像图标
            if (bean.getSex() == 1) {
                ivHeadIcon.setImageResource(R.drawable.ic_boy);
            } else {
                ivHeadIcon.setImageResource(R.drawable.ic_girl);
            }
        }
        tvName.setText(bean.getNickName());
        tvBirthday.setText(bean.getBirthday());
        // The same coding applies to the text: 1 shows the male label, anything else the female
        // label.
        tvSex.setText(bean.getSex() == 1 ? R.string.male : R.string.fowle);
        tvHeight.setText(bean.getHeight());
        tvWeight.setText(bean.getWeight());
        tvRelation.setText(bean.getRelation());
        tvPhoneNum.setText(bean.getPhoneNum());
        // The IMEI is shown through a format string resource.
        tvSerialNum.setText(getString(R.string.serial_number, bean.getImei()));
    }

    /**
     * Sends one changed field per request, together with sn and userId. On success it syncs
     * CurDeviceInfo from the views.
     */
    private void saveDeviceInfo(HttpParam item) {
        final List<HttpParam> params = new ArrayList<HttpParam>();
        params.add(new HttpParam("sn", mAck.sn));
        params.add(new HttpParam("userId", String.valueOf(mAck.userId)));
        // The server is given a single changed key per call, so every dialog calls this separately
        // for its own field.
        params.add(item); // 每次只能有一个参数改变
        NetWorkManager.getInstance().updDeviceInfo(params, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                // Closes whatever progress indicator CommonHelper is currently showing. This
                // method itself does not open one.
                CommonHelper.closeProgress();
                if (null != data) {
                    try {
                        JSONObject obj = new JSONObject(new String(data));
                        final String resultCode = obj.getString("retCode");
                        String msg = obj.optString("message", getString(R.string.save_device_info_fail));
                        if (!"0".equals(resultCode)) {
                            ToastUtils.showLong(DeviceDetailActivity.this, msg);
                        } else {
                            ToastUtils.showLong(DeviceDetailActivity.this, R.string.save_device_info_success);
                            // On success, every mirrored field is copied from the current views,
                            // not only the one just saved.
                            CurDeviceInfo.getInstance().setHeadIconPath(mDeviceHeadIconPath);
                            Log.e(TAG, "DeviceDetailActivity:" + mDeviceHeadIconPath);
                            CurDeviceInfo.getInstance().setNickName(tvName.getText().toString());
                            // Sex is taken from the label text: text equal to the male string
                            // gives 1, and anything else gives 2.
                            int sex = getString(R.string.male).equals(tvSex.getText().toString()) ? 1 : 2;
                            CurDeviceInfo.getInstance().setSex(sex == 1 ? 1 : 2);
                            CurDeviceInfo.getInstance().setPhoneNum(tvPhoneNum.getText().toString());
                            // 发送广播，更新设备信息
                            Intent intent = new Intent("LvMeng_baby_info_change");
                            // Other screens can listen for this action to refresh their copy of
                            // the device info.
                            sendBroadcast(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showLong(DeviceDetailActivity.this, R.string.save_device_info_fail);
                    }
                } else {
                    ToastUtils.showLong(DeviceDetailActivity.this, R.string.save_device_info_fail);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes any progress indicator from a pending request before the activity is torn down.
        CommonHelper.closeProgress();
        super.onDestroy();
    }

    /**
     * Sets the title and wires the back button.
     */
    private void initTitleBar() {
        TextView titleTv = (TextView) findViewById(R.id.title_tv);
        titleTv.setText(R.string.device_info);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button stores false under "if_aouto_login" before closing the screen.
                ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login",
                        false);
                finish();
            }
        });
    }
}
