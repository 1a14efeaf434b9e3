/*
 * Writes a Bitmap as a PNG, named by the current time, into a given directory, creating the
 * directory if it is missing. It returns the file's absolute path, or an empty string on any
 * failure.
 */
package com.tencent.trro;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureUtil {
    // 在类中定义常量
    private static final String TAG = "PictureUtil";
    /**
     * 截取快照并保存为图片
     * @param filePath 文件路径输入参数
     * @param bitmap 位图图像输入参数
     * @return 保存成功时返回文件绝对路径，否则返回空字符串
     */
    public static String saveSnapshot(String filePath, Bitmap bitmap){
        if (filePath == null || filePath.isEmpty()) {
            TrroLog.logError(TAG, "createSnapShot: filePath is null or empty");
            return "";
        }
        // Once a bitmap is supplied it is recycled in the finally block on every path, including
        // success, so the caller must not use it after this call.
        if (bitmap != null) {
            // 创建文件
            String fileName = "snapshot_" + System.currentTimeMillis() + ".png";
            File file = new File(filePath);
            File outputFile = new File(file, fileName);

            FileOutputStream fos = null;
            try {
                // 确保目录存在
                if (!file.exists()) {
                    file.mkdirs();
                }

                // 保存位图到文件
                fos = new FileOutputStream(outputFile);
                boolean compressedResult = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                if (compressedResult) {
                    TrroLog.logInfo(TAG, "createSnapShot: snapshot saved successfully to " + outputFile.getAbsolutePath());
                    return outputFile.getAbsolutePath();
                } else {
                    TrroLog.logError(TAG, "createSnapShot: failed to compress bitmap to file");
                }
                return "";
            } catch (IOException e) {
                TrroLog.logError(TAG, "createSnapShot: IOException - " + e.getMessage());
                e.printStackTrace();
                return "";
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        TrroLog.logError(TAG, "createSnapShot: failed to close FileOutputStream");
                    }
                }
                // 释放位图资源
                bitmap.recycle();
            }
        } else {
            TrroLog.logError(TAG, "createSnapShot: failed to get bitmap from TextureView");
        }
        return "";
    }
}
