/*
 * Prepares photos for upload. compressLocalPic decodes the file at reduced size, turns it upright
 * using the EXIF angle, and writes a quality-70 JPEG into the image cache directory under a
 * time-stamped name with the temp prefix. Other helpers delete leftover files and ask the media
 * scanner to index a photo.
 */
package com.quarirex.vbaby.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理: 缩小、旋转、压缩上传用的临时图片
 */
public class PictureUtil {

    // 压缩生成的临时图片文件名前缀, 上传后据此删除
    public static final String COMPRESS_TEMP_FILE_NAME = "compress_temp_";

    private static final int MAX_WIDTH = 480;
    private static final int MAX_HEIGHT = 800;

    /**
     * 按480x800缩小读取图片
     */
    public static Bitmap getSmallBitmap(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int inSampleSize = 1;
        // Doubles the sample size while the halved size still reaches 480x800 in both dimensions.
        // Example: 3000x4000 gives 2, then 4 (750x1000), then stops because 3000/8 = 375 < 480, so
        // it decodes at 750x1000. When bounds cannot be read, the sizes are not positive and the
        // loop does not run.
        while (options.outWidth / (inSampleSize * 2) >= MAX_WIDTH
                && options.outHeight / (inSampleSize * 2) >= MAX_HEIGHT) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * 读取照片的旋转角度
     */
    public static int getBitmapDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Flipped or transposed orientations, and any read failure, give 0.
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 按角度旋转图片
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
        // null passes straight through, so compressLocalPic's null check catches a failed decode.
        // Degree 0 returns the same bitmap without copying it.
        if (bm == null || degree == 0) {
            return bm;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // For 90 or 270 degrees the result's width and height are swapped; filter true smooths the
        // rotated pixels.
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    /**
     * 把照片缩小、转正后压缩成临时jpg, 返回临时文件路径, 失败返回null
     */
    public static String compressLocalPic(Context context, String filePath) {
        Bitmap bm = rotateBitmapByDegree(getSmallBitmap(filePath), getBitmapDegree(filePath));
        if (bm == null) {
            return null;
        }
        String tempPath = PathUtil.getImageCachePath(context) + COMPRESS_TEMP_FILE_NAME
                + System.currentTimeMillis() + ".jpg";
        try (FileOutputStream out = new FileOutputStream(tempPath)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 70, out);
            return tempPath;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 删除拍照取消时留下的文件
     */
    public static void deleteTempFile(String path) {
        // FileUtils ignores empty paths and deletes only regular files; its result is discarded
        // here.
        FileUtils.getInstance().delFile(path);
    }

    /**
     * 通知图库加入这张照片
     */
    public static void galleryAddPic(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }
}
