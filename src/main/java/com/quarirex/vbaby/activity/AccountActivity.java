/*
 * Shows the signed-in user's profile from mAck and lets the user edit the nickname, signature, sex
 * and head icon. Text and sex edits go through dialogs that update the on-screen view.
 * saveUserInfo then writes the value into mAck and posts it to the server with the userId, showing
 * a progress dialog until the reply arrives. A head icon change runs choicePic, the camera or
 * gallery result in onActivityResult, a local preview and compression in setHeadIcon, and the
 * upload in changeFace. The returned URL is then saved through saveUserInfo like the other fields.
 */
package com.quarirex.vbaby.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.Constant;
import com.quarirex.vbaby.utils.FileUtils;
import com.quarirex.vbaby.utils.PathUtil;
import com.quarirex.vbaby.utils.PictureUtil;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.bitmapmanager.BitmapCacheManager;
import com.quarirex.vbaby.view.CircleImageView;
import com.quarirex.vbaby.view.MultiLayoutRadioGroup;
import com.torteren.datacenter.aidl.HttpParam;
import com.txtws.lvmeng.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends BaseActivity implements View.OnClickListener {
	
	private CircleImageView ivHeadIcon;//头像组件
	private TextView tvNickName,tvAccount,tvSex,tvSign,tvMobileNum;
	
	/**
	 * The activity itself, used as the context for dialogs, toasts and the bitmap cache.
	 */
	private Context mContext=this;
	/**
	 * mHeadIconPath first holds the camera target path from choicePic, then the chosen file path
	 * from setHeadIcon; mUserHeadIconPath holds the URL returned by the upload.
	 */
	private String mHeadIconPath,mUserHeadIconPath;
	
	/**
	 * These flags tell showEditDialog which hint and limit to use, and tell saveUserInfo which
	 * mAck field to update.
	 */
	private static final int FLAG_NAME=1,FLAG_SIGN=2,FLAG_PHONE=3,FLAG_SEX=4,FLAG_HEAD=5;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		initTitleBar();
		initView();
		initData();
	}
	
	private void initView() {
		ivHeadIcon=(CircleImageView) fView(R.id.head_icon_iv);
		tvNickName=(TextView) fView(R.id.nick_name_detail_tv);
		tvAccount=(TextView) fView(R.id.userid_detail_tv);
		tvSex=(TextView) fView(R.id.sex_tv);
		tvSign=(TextView) fView(R.id.sign_show_tv);
		tvMobileNum=(TextView) fView(R.id.phone_detail_tv);
		
		ivHeadIcon.setOnClickListener(this);
		fView(R.id.nick_rl).setOnClickListener(this);
		fView(R.id.sex_rl).setOnClickListener(this);
		fView(R.id.sign_rl).setOnClickListener(this);
		fView(R.id.phone_rl).setOnClickListener(this);
		fView(R.id.pwd_alter_rl).setOnClickListener(this);
	}
	
	/**
	 * Fills the views from mAck. The account and phone rows both show mobileNo.
	 */
	private void initData() {
		tvNickName.setText(mAck.nickName);
		tvAccount.setText(mAck.mobileNo);
		// Only sex 1 counts as male; any other value shows the female label and icon.
		if(mAck.sex==1){
			tvSex.setText(R.string.male);
		}else{
			tvSex.setText(R.string.fowle);
		}
		tvSign.setText(mAck.signature);
		tvMobileNum.setText(mAck.mobileNo);

		if(!TextUtils.isEmpty(mAck.photoId)){//设置头像
			// The cached or remote image is loaded asynchronously; if it comes back null, the
			// default icon for the sex is used.
			BitmapCacheManager.getInstance(mContext).loadImage(mAck.photoId,new BitmapCacheManager.RetrieveBitmapListener() {

				@Override
				public void onBitmapRetrieve(Bitmap bitmap,
						String imageUri) {
					if(null!=bitmap){
						ivHeadIcon.setImageBitmap(bitmap);
					}else{
						if(mAck.sex==1){
							ivHeadIcon.setImageResource(R.drawable.ic_user_male);
						}else{
							ivHeadIcon.setImageResource(R.drawable.ic_user_lady);
						}
					}
				}
			});
		}else{//未设置人头，则展示默认性别图片
			if(mAck.sex==1){
				ivHeadIcon.setImageResource(R.drawable.ic_user_male);
			}else{
				ivHeadIcon.setImageResource(R.drawable.ic_user_lady);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_icon_iv:
			choicePic();
			break;
		case R.id.nick_rl:
			showEditDialog(FLAG_NAME, tvNickName);
			break;
		case R.id.sex_rl:
			showSexPicker();
			break;
		case R.id.sign_rl:
			showEditDialog(FLAG_SIGN, tvSign);
			break;
		case R.id.pwd_alter_rl:
			startActivity(new Intent(this, ModifyPasswordActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Edits one text field in a dialog prefilled with the current text; the flag picks the hint,
	 * the length limit and the server parameter name.
	 */
	private void showEditDialog(final int flag,final TextView tv){
		View DialogView=LayoutInflater.from(mContext).inflate(R.layout.dialog_edittext, null);
		final EditText edit=(EditText) DialogView.findViewById(R.id.dialog_edit);
		edit.setText(tv.getText().toString());
		int maxLenght;
		if(flag==FLAG_SIGN){//个性签名
			edit.setHint(R.string.entry_sign);
			maxLenght=256;
		}else if(flag==FLAG_PHONE){//手机号码
			edit.setHint(R.string.entry_phone_num);
			maxLenght=12;
		}else{//默认为名字
			edit.setHint(R.string.entry_nickname);
			maxLenght=20;
		}
		
		// The limit is in characters: 256 for a signature, 12 for a phone number, 20 otherwise.
		InputFilter[] filters={new InputFilter.LengthFilter(maxLenght)};//设置输入长度控制
		edit.setFilters(filters);
		
		final Button okBtn=(Button) DialogView.findViewById(R.id.dialog_ok_btn);
		final Button cancelBtn=(Button) DialogView.findViewById(R.id.dialog_cancel_btn);
		final AlertDialog builder = new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_LIGHT).setView(DialogView).create();
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String value=edit.getText().toString();
				// The view changes before the server replies and is not rolled back if the save
				// fails.
				tv.setText(value);
				switch(flag){
				case FLAG_NAME:
					saveUserInfo(flag,new HttpParam("nickName", value));
					break;
				case FLAG_SIGN:
					saveUserInfo(flag,new HttpParam("signature", value));
					break;
				case FLAG_PHONE:
					saveUserInfo(flag,new HttpParam("mobileNo", value));
					break;
				// Any flag other than name, signature or phone updates only the view and saves
				// nothing.
				default:
					break;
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
	 * Lets the user pick a sex with a radio group; OK saves it and refreshes the default icon.
	 */
	private void showSexPicker(){
		View DialogView=LayoutInflater.from(mContext).inflate(R.layout.dialog_sex, null);
		final MultiLayoutRadioGroup radioGroup=(MultiLayoutRadioGroup) DialogView.findViewById(R.id.raido_group);
		// The preselected button is inferred from the label currently shown, not from mAck.
		if(getString(R.string.male).equals(tvSex.getText().toString())){//默认选中当前性别
			radioGroup.check(R.id.male_rb);
		}else{
			radioGroup.check(R.id.fowle_rb);
		}
		
		final Button okBtn=(Button) DialogView.findViewById(R.id.dialog_ok_btn);
		final Button cancelBtn=(Button) DialogView.findViewById(R.id.dialog_cancel_btn);
		final AlertDialog builder = new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_LIGHT).setView(DialogView).create();
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(radioGroup.getCheckedRadioButtonId()==R.id.male_rb){
					tvSex.setText(R.string.male);
					// The server takes "1" for male and "2" for female; saveUserInfo parses the
					// value back into mAck.sex.
					saveUserInfo(FLAG_SEX,new HttpParam("sex", "1"));
				}else{
					tvSex.setText(R.string.fowle);
					saveUserInfo(FLAG_SEX,new HttpParam("sex", "2"));
				}
				
				// This runs after saveUserInfo has already set mAck.sex, so the default icon
				// follows the new choice.
				if(TextUtils.isEmpty(mAck.photoId)){//未设置头像，则展示默认头像
					if(mAck.sex==1){
						ivHeadIcon.setImageResource(R.drawable.ic_user_male);
					}else{
						ivHeadIcon.setImageResource(R.drawable.ic_user_lady);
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
	 * Writes the value into mAck first, then posts userId plus the single changed parameter. The
	 * local copy keeps the new value even if the server rejects it.
	 */
	private void saveUserInfo(int flag,final HttpParam item) {
		switch(flag){//保存到本地
		case FLAG_NAME:
			mAck.nickName=item.getValue();
			break;
		case FLAG_SIGN:
			mAck.signature=item.getValue();
			break;
		case FLAG_PHONE:
			mAck.mobileNo=item.getValue();
			break;
		case FLAG_SEX:
			// The value must be a numeric string that fits in a byte, or parseByte throws.
			mAck.sex=Byte.parseByte(item.getValue());
			break;
		case FLAG_HEAD:
			mAck.photoId=item.getValue();
			break;
		default:
			break;
		}
		
		List<HttpParam> params=new ArrayList<HttpParam>();
		params.add(new HttpParam("userId", String.valueOf(mAck.userId)));
		params.add(item);
		
		// The progress dialog is closed in the callback, and also in onDestroy if the activity
		// ends first.
		CommonHelper.showProgress(this,getString(R.string.saveing_user_info));
		
		NetWorkManager.getInstance().updUserInfo(params, new NetResult() {

			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				CommonHelper.closeProgress();
				if (data!=null) {
					JSONObject obj;
					try {
						obj = new JSONObject(new String(data));
						String resultCode = obj.getString("retCode");
						String msg = obj.getString("message");

						// A non-zero retCode shows the server's message text; a missing key or
						// unparsable body falls into the failure toast.
						if (!"0".equals(resultCode)) {
							ToastUtils.showLong(mContext,msg);
						} else {
							ToastUtils.showLong(mContext, R.string.save_user_info_success);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showLong(mContext, R.string.save_user_info_fail);
					}
				} else {
					ToastUtils.showLong(mContext, R.string.save_user_info_fail);
				}
			}
		});
	}
	/**
	 * Builds a fresh target path of the image cache directory plus the current millis plus ".jpg",
	 * then opens the picture-source chooser with it.
	 */
	private void choicePic() {
		StringBuffer sb = new StringBuffer(PathUtil.getImageCachePath(this));
		sb.append(System.currentTimeMillis());
		sb.append(".jpg");
		mHeadIconPath = sb.toString();
		if (mHeadIconPath != null && mHeadIconPath.length() > 0) {
			// 选择图片
			CommonHelper.selectPictureDialog(this, null, mHeadIconPath);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A camera result is read from the path prepared in choicePic; if the photo is cancelled,
		// that temp file is deleted.
		if (requestCode == Constant.REQUEST_CODE_CAMERA) {//拍照
			if (resultCode == RESULT_OK) {
				try {
					File cameraFile = new File(mHeadIconPath);
					if (null != cameraFile) {
						if (cameraFile.exists()) {
							setHeadIcon(cameraFile.getAbsolutePath());
						}
					}
				} catch (Exception e) {
					ToastUtils.showLong(mContext, R.string.photo_get_fail);
					e.printStackTrace();
				}
			} else {
				PictureUtil.deleteTempFile(mHeadIconPath);
			}
		} else if (requestCode == Constant.REQUEST_CODE_PICTURE) {//从相册选择
			// A gallery result is resolved from its URI to a file path; if no path is found, the
			// user gets a toast.
			if (data != null) {
				Uri selectedImage = data.getData();
				if (selectedImage != null) {
					String picPath = CommonHelper.getPicPathByUri(
							this, selectedImage);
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
	 * Registers the image with the gallery, shows a downscaled copy rotated by its EXIF angle,
	 * then uploads it.
	 */
	private void setHeadIcon(final String path) {
		mHeadIconPath = path;
		PictureUtil.galleryAddPic(this, mHeadIconPath);// 添加到图库
		// 从路径中读取照片并旋转方向
		Bitmap bmp = PictureUtil
				.rotateBitmapByDegree(
						PictureUtil.getSmallBitmap(mHeadIconPath),
						PictureUtil.getBitmapDegree(path));
		if (null != bmp) {
			ivHeadIcon.setImageBitmap(bmp);
		}
		// 上传服务器
		String tempFilePath = PictureUtil.compressLocalPic(this, mHeadIconPath);
		// The compressed copy is uploaded when compression returns a path; otherwise the original
		// file is uploaded.
		if (!TextUtils.isEmpty(tempFilePath)) {
			changeFace(tempFilePath);
		} else {
			changeFace(mHeadIconPath);
		}
	}
	/**
	 * Uploads the file for this user; on retCode 0, the returned URL is saved as the head icon
	 * through saveUserInfo.
	 */
	public void changeFace(final String filePath){
		CommonHelper.showProgress(this, getString(R.string.uploading_head));
		NetWorkManager.getInstance().upload(
			"p_appPic", filePath,String.valueOf(mAck.userId), new NetResult() {
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						CommonHelper.closeProgress();
						if (data != null) {
							JSONObject obj;
							try {
								obj = new JSONObject(new String(data));
								int retCode = obj.getInt("retCode");
								if (retCode == 0) {
									mUserHeadIconPath = obj.getString("url");
									saveUserInfo(FLAG_HEAD,new HttpParam("headLogoUrl", mUserHeadIconPath));
								}else{
									ToastUtils.showLong(mContext,R.string.upload_head_fail);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							ToastUtils.showLong(mContext, R.string.upload_head_fail);
						}
						// Only compression temp files are deleted, whatever the upload result, so
						// the user's original photo is kept.
						if (filePath.contains(PictureUtil.COMPRESS_TEMP_FILE_NAME)) {//删除压缩产生的临时文件
							FileUtils.getInstance().delFile(filePath);
						}
					}
				});
	}
	
	@Override
	protected void onDestroy() {
		// Closes any progress dialog still open when the activity is torn down before a reply
		// arrives.
		CommonHelper.closeProgress();
		super.onDestroy();
	}
	
	/**
	 * Sets the title; the back button only finishes this activity.
	 */
	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.account_manager);
		
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
	}
}
