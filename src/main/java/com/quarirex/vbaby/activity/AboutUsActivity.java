/*
 * Shows the about screen: the app version, whether a newer version exists, and entries for
 * sharing, the feature guide, a support phone dialog, the upgrade action and logging out. The
 * upgrade state is read once in initView from AppUpdateEntity into upgradeFlag, and the version
 * notes go into contentList, which the adapter wraps. A tap on the upgrade row goes through
 * checkUpgrade, then an optional mobile-data warning, then upgrade. That step either shows the
 * notes dialog or sends the upgrade broadcast directly. Exiting sends an offline request without
 * waiting for it, then logs out and returns to LoginActivity.
 */
package com.quarirex.vbaby.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.adapter.CommonAdapter;
import com.quarirex.vbaby.adapter.ViewHolder;
import com.quarirex.vbaby.entity.AppUpdateEntity;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.CommonHelper;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.ContextUtil;
import com.quarirex.vbaby.utils.ToastUtils;
import com.txtws.lvmeng.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Read only by upgrade: while true and notes exist, the notes dialog is shown instead of
	 * broadcasting straight away.
	 */
	private boolean isFirstShow =true;//是否首次显示更新内容
	
	private TextView tvShare,tvUpgradeHint,tvFunction,tvAppVersion,tvKefuTelephone;
	private View vUpgrade;
	private ImageView ivHasUpgrade;
	private Button btnExit;
	
	/**
	 * Copied once in initView; "0" means a newer version is available, and checkUpgrade gates on
	 * this copy rather than re-reading AppUpdateEntity.
	 */
	private String upgradeFlag;
	private CommonAdapter<String> adapter;
	/**
	 * The adapter wraps this same list instance, so it must be filled before initAdapter and
	 * before the notes dialog is shown.
	 */
	private List<String> contentList=new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		initTitleBar();
		initView();
	}
	
	private void initView() {
		tvShare=(TextView) fView(R.id.share_softwear_tv);
		vUpgrade=fView(R.id.upgrade_layout);
		tvUpgradeHint=(TextView) fView(R.id.upgrade_hint_tv);
		ivHasUpgrade=(ImageView) fView(R.id.has_upgrade_iv);
		tvFunction=(TextView) fView(R.id.function_introduce_tv);
		tvAppVersion=(TextView) fView(R.id.app_version_tv);
		tvKefuTelephone=(TextView) fView(R.id.kefu_num_tv);
		btnExit=(Button) fView(R.id.exit_btn);
		
		tvShare.setOnClickListener(this);
		vUpgrade.setOnClickListener(this);
		tvFunction.setOnClickListener(this);
		btnExit.setOnClickListener(this);
		
		fView(R.id.kefu_layout).setOnClickListener(this);
		
		// Both the icon and the hint text depend on this flag, so the screen reflects the update
		// state only as of creation.
		upgradeFlag=AppUpdateEntity.getInstance().flag;
		if("0".equals(upgradeFlag)){//当前不是最新版本
			String versionDesc=AppUpdateEntity.getInstance().versionDesc;
			if(!TextUtils.isEmpty(versionDesc)){
				// Each paragraph close tag ends one row, e.g. "<p>a</p><p>b</p>" gives ["<p>a",
				// "<p>b"]; split drops trailing empty pieces, and the rows keep the opening tag as
				// raw text.
				String[] desc=versionDesc.split("</p>");
				if(null!=desc&&desc.length>0){
					contentList.clear();
					contentList.addAll(Arrays.asList(desc));
					
					// The adapter only exists when there are notes, which is why showUpgradeDialog
					// is reached only when contentList is non-empty.
					initAdapter();
				}
			}
			
			ivHasUpgrade.setVisibility(View.VISIBLE);
			tvUpgradeHint.setText(R.string.find_new_verson);
		}else{
			ivHasUpgrade.setVisibility(View.GONE);
			tvUpgradeHint.setText(R.string.dont_have_upgrade);
		}
		
		// The version name is shown regardless of the upgrade state.
		tvAppVersion.setText(ContextUtil.getAppVersionName(this));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_softwear_tv:
			startActivity(new Intent(this, ShareActivity.class));
			break;
		case R.id.upgrade_layout:
			checkUpgrade();
			break;
		case R.id.function_introduce_tv:
			startActivity(new Intent(this, GuidActivity.class));
			break;
		case R.id.kefu_layout://客户热线
			// The number is whatever text the layout gives this view; if it is empty, nothing
			// happens.
			String telephoneNum=tvKefuTelephone.getText().toString();
			if(!TextUtils.isEmpty(telephoneNum)){
				showTelephoneDialog(telephoneNum);
			}
			break;
		case R.id.exit_btn:
			exitApp();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks for an upgrade: without one it only toasts; on Wi-Fi it upgrades at once, otherwise
	 * it asks first because the download would use mobile data.
	 */
	private void checkUpgrade() {//检查更新
		if("0".equals(upgradeFlag)){
			if(ContextUtil.isWifiConnected(this)){//是WIFI
				upgrade();
			}else{//非WiFi网络
				showUnWifiUpgradeDialog();
			}
		}else{
			ToastUtils.showLong(this, R.string.dont_have_upgrade);
		}
	}
	
	/**
	 * Shows the notes dialog when there are notes and isFirstShow is still true; otherwise it
	 * sends the upgrade broadcast immediately. This activity never downloads anything itself.
	 */
	private void upgrade() {
		if(contentList.size()>0&&isFirstShow){//如有更新内容则显示更新内容
			showUpgradeDialog();
		}else{//否则直接更新
			sendBroadcast(new Intent("LvMeng_action_upgrade"));
		}
	}
	
	/**
	 * Shows a confirm dialog titled with the number; confirm opens the dialer, cancel just closes.
	 */
	private void showTelephoneDialog(final String phoneNum){
		CommonHelper.showMsgDialog(this, phoneNum, getString(R.string.call), null, new CommonHelper.OnDialogMsgClickListener() {
			
			@Override
			public void onConfirmClick(Dialog dialog) {
				// Hyphens are removed before building the tel: URI, e.g. "12-34" becomes
				// "tel:1234".
				String number=phoneNum.replace("-", "");
				// The DIAL action only pre-fills the dialer; the user still places the call.
				Intent intent = new Intent("android.intent.action.DIAL");
				 intent.setData(Uri.parse("tel:" + number));
				 startActivity(intent);
				dialog.dismiss();
			}
			
			@Override
			public void onCancelClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
	}
	/**
	 * Warns that the download is not on Wi-Fi; OK continues into upgrade, cancel abandons it.
	 */
	private void showUnWifiUpgradeDialog() {
		View dialogView=LayoutInflater.from(this).inflate(R.layout.dialog_message, null);
		((TextView)dialogView.findViewById(R.id.dialog_title)).setText(R.string.un_wifi_download_hint);
		final AlertDialog builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT).setView(dialogView).create();
		dialogView.findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The warning closes before upgrade, which may open the notes dialog next.
				builder.dismiss();
				upgrade();
			}
		});
		dialogView.findViewById(R.id.dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		builder.show();
	}
	
	private void showUpgradeDialog() {
		View dialogView=LayoutInflater.from(this).inflate(R.layout.dialog_upgrade_content, null);
		ListView listView=(ListView) dialogView.findViewById(R.id.upgrade_lv);
		Button btnConfirm=(Button) dialogView.findViewById(R.id.dialog_ok_btn);
		Button btnCancel=(Button) dialogView.findViewById(R.id.dialog_cancel_btn);
		listView.setAdapter(adapter);
		// Caps the list at 600 px so long release notes scroll inside the dialog instead of
		// pushing the buttons off screen.
		setListViewHeight(listView, 600);
		
		final AlertDialog builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT).setView(dialogView).create();
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBroadcast(new Intent("LvMeng_action_upgrade"));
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
	  * Sets the list height to the sum of its rows plus dividers, capped at the maximum. For
	  * example, 3 rows of 100 px with 2 px dividers give 300 + 2×2 = 304; 8 such rows give 814,
	  * cut to 600. It returns without change when there is no adapter.
	  */
	 public void setListViewHeight(ListView listView,int listViewMaxHeight) {   
		 ListAdapter  listAdapter = listView.getAdapter();   
         if (listAdapter == null) {   
             return;   
         }   
         int totalheight = 0;   
         for (int i = 0; i < listAdapter.getCount(); i++) {   
             View itemView = listAdapter.getView(i, null, listView);   
             // A 0 spec is MeasureSpec.UNSPECIFIED, so each row reports its natural height. Every
             // row view is newly created just for this measurement.
             itemView.measure(0, 0);   
             totalheight += itemView.getMeasuredHeight();   
         }   
         totalheight = totalheight+listView.getDividerHeight() * (listAdapter.getCount() - 1);//获取总高度  
         if(totalheight>=listViewMaxHeight){//限制最大高度
        	 totalheight=listViewMaxHeight;
         }
         ViewGroup.LayoutParams params = listView.getLayoutParams();   
         params.height = totalheight;   
         // The list's layout params must be MarginLayoutParams, or this cast throws.
         ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
         mlp.setMargins(10, 10, 10, 10);   
         listView.setLayoutParams(params); 
     } 
	 
	 /**
	  * Each note string becomes one row's content_tv text.
	  */
	 private void initAdapter(){
		 adapter=new CommonAdapter<String>(this, contentList, R.layout.item_upgrade_text) {

			@Override
			public void convert(ViewHolder holder, String item) {
				holder.setTextView(R.id.content_tv, item);
			}
		};
	 }
	 
	 /**
	  * Logs out without waiting for the device-offline request; its response is only logged.
	  */
	 @Override
		protected void exitApp(){
		 	//设置设备离线后直接注销登录，不等待请求结果
		 	hideNotification();
		 	// With no account data, the offline request is skipped but logout still happens.
		 	if(mAck!=null){
		 		NetWorkManager.getInstance().changeDevice(mAck.sn, "1",mAck.userId,new NetResult() {
					
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						if(data!=null){
							JSONObject jo;
							try {
								jo = new JSONObject(new String(data));
								if(null!=jo){
									String retCode=jo.getString("retCode");
									if("0".equals(retCode)){//修改成功
										Log.i(TAG, mAck.sn+"设备离线设置成功");
									}else{
										Log.i(TAG, mAck.sn+"设备离线设置失败");
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
		 	}
				// Runs right away, outside the callback, so logout never waits for the network.
				loginOut();
		}
	 
	/**
	 * Requests logout, turns off auto-login, closes every activity listening for the finish
	 * broadcast, and opens the login screen before finishing this one.
	 */
	private void loginOut(){
		NetWorkManager.getInstance().requestLoginOut(AboutUsActivity.this);
		// The key string is used exactly as spelled; any reader of this flag must use the same
		// key.
		ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login", false);
		sendBroadcast(new Intent("LvMeng_action_finish_all_activity"));
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
	// 隐藏通知
	private void hideNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app has posted.
		nm.cancelAll();
	}
	
	 /**
	  * The back button only finishes this activity.
	  */
	 private void initTitleBar() {
			((TextView) fView(R.id.title_tv)).setText(R.string.about_us);
			findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
}
