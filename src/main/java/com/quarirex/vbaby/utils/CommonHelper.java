/*
 * Holds static UI helpers shared by activities. A single progress dialog is kept in a static
 * field: showProgress replaces it and closeProgress dismisses it. The picture dialog starts the
 * camera or the gallery with Constant's request codes, and getPicPathByUri turns the returned Uri
 * into a file path. The message dialog passes its two button clicks to a listener.
 */
package com.quarirex.vbaby.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quarirex.vbaby.view.MyProgressDialog;
import com.txtws.lvmeng.R;

import java.io.File;

public class CommonHelper {

	/**
	 * At most one progress dialog is referenced at a time. It is built from the activity passed to
	 * the latest showProgress call.
	 */
	private static MyProgressDialog mProgress;

	public static void showProgress(Activity context, int resId) {
		// The resource id is resolved with the activity's getString. The dialog is cancelable and
		// has no cancel listener.
		showProgress(context, context.getString(resId), true, null);
	}

	public static void showProgress(Activity context, CharSequence message) {
		showProgress(context, message, true, null);
	}

	public static void showProgress(Activity context, CharSequence message,
			DialogInterface.OnCancelListener l) {
		showProgress(context, message, true, l);
	}

	public static void showProgress(Activity context, CharSequence message,
			boolean cancelable, DialogInterface.OnCancelListener l) {
		// Any earlier dialog is dismissed first, so a second call replaces the first instead of
		// stacking.
		CommonHelper.closeProgress();
		if (!context.isFinishing()) {
			// closeProgress has just set the field to null, so this check is always true and each
			// call builds a new dialog for the current activity.
			if (mProgress == null)
				mProgress = MyProgressDialog.createDialog(context);
			mProgress.setMessage(message);
			mProgress.setCancelable(cancelable);
			mProgress.setOnCancelListener(l);
			mProgress.show();
		}
	}

	public static void closeProgress() {
		// Any exception thrown while dismissing is printed and swallowed.
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    //选择头像，拍照，从相册
    public static void selectPictureDialog(final Activity context, String title, final String headIconPath) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_picker_picture, null);
        //标题设置为所选的值
        TextView dialogTitle = (TextView) view.findViewById(R.id.dialog_title);
        // A null or empty title falls back to the default head-icon title.
        if (TextUtils.isEmpty(title)) {
            dialogTitle.setText(R.string.set_head_icon);
        } else {
            dialogTitle.setText(title);
        }

        final TextView photograph = (TextView) view.findViewById(R.id.photograph_tv);
        TextView choosePic = (TextView) view.findViewById(R.id.choose_album_tv);
        Button cancleBtn = (Button) view.findViewById(R.id.dialog_cancel_btn);

        AlertDialog builder = new AlertDialog.Builder(context,
                AlertDialog.THEME_HOLO_LIGHT).setView(view).create();

        //调用系统相机
        photograph.setOnClickListener(new View.OnClickListener() {//拍照
            @Override
            public void onClick(View v) {
                // Without a target path, the camera is not started and the click only closes the
                // dialog. The parent folders are created first so the camera app can write the
                // full-size image to that file. The result comes back with REQUEST_CODE_CAMERA.
                if (!TextUtils.isEmpty(headIconPath)) {
                    File cameraFile = new File(headIconPath);
                    cameraFile.getParentFile().mkdirs();
                    context.startActivityForResult(new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(cameraFile)), Constant.REQUEST_CODE_CAMERA);
                }
                builder.dismiss();
            }
        });

        //从相册选择图片
        choosePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                } else {
                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
                context.startActivityForResult(intent, Constant.REQUEST_CODE_PICTURE);
                builder.dismiss();
            }
        });

        cancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.show();
    }

    /**
     * For content Uris, this reads the DATA column of the first row. For Uris that the resolver
     * can't query, it uses the Uri's path if that file exists. In every other case it returns
     * null.
     */
    public static String getPicPathByUri(Activity context, Uri selectedImage) {
        String picturePath = null;
        Cursor cursor = context.getContentResolver().query(selectedImage, null, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // getColumnIndex returns -1 when the provider has no DATA column. An empty cursor
            // fails moveToFirst, and both cases leave the path null.
            if (cursor.moveToFirst() && columnIndex >= 0) {
                picturePath = cursor.getString(columnIndex);
            }
            cursor.close();
            // A column value that is the literal text "null" is treated as no path.
            if ("null".equals(picturePath)) {
                picturePath = null;
            }
        } else {
            File file = new File(selectedImage.getPath());
            if (file.exists()) {
                picturePath = file.getAbsolutePath();
            }
        }
        return picturePath;
    }

    /**
     * A null confirm or cancel text keeps the layout's default button label. When a listener is
     * given, the buttons don't dismiss the dialog themselves: the listener gets the dialog and
     * must close it. Without a listener, either button simply dismisses it.
     */
    public static void showMsgDialog(Activity context, String msg, String confirm, String cancal, final OnDialogMsgClickListener listener) {
        if (context != null && !context.isFinishing()) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);

            TextView dialogTitle = (TextView) view.findViewById(R.id.dialog_title);
            dialogTitle.setText(msg);

            //确认
            Button dialogOk = (Button) view.findViewById(R.id.dialog_ok_btn);
            if (confirm != null) {
                dialogOk.setText(confirm);
            }
            //取消
            final Button dialogCancle = (Button) view.findViewById(R.id.dialog_cancel_btn);
            if (cancal != null) {
                dialogCancle.setText(cancal);
            }

            final AlertDialog builder = new AlertDialog.Builder(context,
                    AlertDialog.THEME_HOLO_LIGHT).setView(view).create();

            dialogCancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCancelClick(builder);
                    } else {
                        builder.dismiss();
                    }
                }
            });

            dialogOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onConfirmClick(builder);
                    } else {
                        builder.dismiss();
                    }
                }
            });

            builder.show();
        }
    }

    /**
     * An id of 0 means "not given" and becomes a null string, so the other overload keeps the
     * default label for that button. A null activity shows nothing.
     */
    public static void showMsgDialog(Activity context, int msgStringId, int confirmStringId, int cancalStringId, OnDialogMsgClickListener listener) {
        String msg = null, confirm = null;
        String cancel = null;
        if (context != null) {
            if (msgStringId != 0) {
                msg = context.getString(msgStringId);
            }
            if (confirmStringId != 0) {
                confirm = context.getString(confirmStringId);
            }
            if (cancalStringId != 0) {
                cancel = context.getString(cancalStringId);
            }
            showMsgDialog(context, msg, confirm, cancel, listener);
        }

    }

    /**
     * Both callbacks receive the dialog so the listener can decide whether to dismiss it.
     */
    public interface OnDialogMsgClickListener {
        void onConfirmClick(Dialog dialog);

        void onCancelClick(Dialog dialog);
    }
}
