/*
 * Exposes wallpaper and ringtone operations to the uni-app JavaScript side, and every method
 * answers through its callback with a JSON object holding "code" (0 success, -1 failure, -2
 * missing storage permission) and "message". Static wallpapers and ringtones are handled on a new
 * background thread that downloads or reads a file, applies it, and posts the result to the UI
 * thread. The video wallpaper flow stores the path in the "video_wallpaper" preferences, opens the
 * system live-wallpaper picker, and finishes in onActivityResult, which the host must route back
 * to this module. The pending callback for that flow waits in mCallback between the two calls, so
 * only one picker request is tracked at a time.
 */
package com.example.myplugin_testmodule;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TestModule extends UniModule {

    public static int REQUEST_CODE = 1000;
    private static final String SERVICE_NAME = "com.example.videowallpaper.VideoWallPaperService";
    private static final int REQUEST_CODE_WRITE_SETTINGS = 1001;
    /**
     * These values equal WallpaperManager.FLAG_SYSTEM (1) and FLAG_LOCK (2), and 3 stands for
     * both, but the methods compare them one by one instead of passing them on. On Android N and
     * later, a flag outside 1 to 3 matches no branch, so nothing changes and success is still
     * reported.
     */
    private static final int FLAG_SYSTEM = 1;  // 桌面壁纸
    private static final int FLAG_LOCK = 2;    // 锁屏壁纸
    private static final int FLAG_ALL = 3;     // 全部
    private static final int REQUEST_CODE_STORAGE = 1002;

    /**
     * Holds the callback of the pending setVideoWallpaper call until onActivityResult invokes it
     * and sets it back to null. A second call made before the result arrives replaces it.
     */
    private UniJSCallback mCallback;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

    /**
     * The storage check applies only on Android M to P. From Q on, the write permission grants no
     * access that these calls use, and app-private storage needs none. On refusal the callback is
     * invoked right away on the calling thread with code -2, and the caller must return.
     */
    private boolean checkPermissions(UniJSCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (mUniSDKInstance.getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {
                callback.invoke(new JSONObject() {{
                    put("code", -2);
                    put("message", "需要存储权限");
                }});
                return false;
            }
        }
        return true;
    }

    /**
     * Scales the source so it covers targetWidth × targetHeight with its aspect ratio kept, then
     * cuts out the centered window. Example: a 1000×500 source (aspect 2.0) with a 1080×2340
     * target (aspect ≈0.46) is wider, so it scales to 4680×2340; then x=(4680-1080)/2=1800 and
     * y=0, and the result is columns 1800 to 2879. The method takes ownership of source and may
     * recycle it, so the caller must not use source afterwards.
     */
    private Bitmap centerCropBitmap(Bitmap source, int targetWidth, int targetHeight) {
        if (source == null) return null;

        float sourceAspect = (float) source.getWidth() / source.getHeight();
        float targetAspect = (float) targetWidth / targetHeight;

        int newWidth, newHeight;
        if (sourceAspect > targetAspect) {
            // 源图片较宽，按高度缩放
            newHeight = targetHeight;
            newWidth = (int) (targetHeight * sourceAspect);
        } else {
            // 源图片较高，按宽度缩放
            newWidth = targetWidth;
            newHeight = (int) (targetWidth / sourceAspect);
        }

        // 创建缩放后的图片
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
        // When the size already matches, createScaledBitmap can hand back the source itself, and
        // recycling it then would destroy the bitmap still in use.
        if (scaledBitmap != source) {
            source.recycle();
        }

        // 计算裁剪区域
        int x = (newWidth - targetWidth) / 2;
        int y = (newHeight - targetHeight) / 2;

        // 确保裁剪区域不会小于0
        x = Math.max(0, x);
        y = Math.max(0, y);

        // 创建目标尺寸的图片
        Bitmap resultBitmap = Bitmap.createBitmap(scaledBitmap, x, y, targetWidth, targetHeight);
        // createBitmap may return scaledBitmap itself when the crop covers all of it, and that
        // instance is the result, so it is recycled only when a new bitmap was made.
        if (resultBitmap != scaledBitmap) {
            scaledBitmap.recycle();
        }

        return resultBitmap;
    }

    /**
     * Returns at once. After the permission check, all the work and every callback happen on a new
     * thread, and results are posted to the UI thread. An http or https path is downloaded to a
     * timestamped file under the app's external files "wallpapers" folder, and any other path is
     * read as a local file. The image is decoded at a reduced size, center-cropped to the real
     * screen size, and applied.
     */
    @UniJSMethod
    public void setStaticWallpaper(final JSONObject options, final UniJSCallback callback) {
        if (!checkPermissions(callback)) {
            return;
        }

        new Thread(() -> {
            // Declared outside the try so the finally block can close the stream and remove the
            // download whether the work succeeded or threw.
            FileOutputStream fos = null;
            File downloadFile = null;
            try {
                // 获取参数
                final String imagePath = options.getString("imagePath");
                // A missing flag selects both screens, as WallpaperManager does without one.
                final int wallpaperFlag = options.containsKey("flag") ? options.getIntValue("flag") : FLAG_ALL; // 1=桌面, 2=锁屏, 3=全部

                if (imagePath == null || imagePath.isEmpty()) {
                    mUniSDKInstance.runOnUiThread(() -> {
                        callback.invoke(new JSONObject() {{
                            put("code", -1);
                            put("message", "图片路径不能为空");
                        }});
                    });
                    return;
                }

                // 创建临时目录存放下载的图片
                File tempDir = new File(mUniSDKInstance.getContext().getExternalFilesDir(null), "wallpapers");
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }

                File outputFile;
                // 处理图片来源
                if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
                    // 网络图片
                    String fileName = "wallpaper_" + System.currentTimeMillis() + ".jpg";
                    outputFile = new File(tempDir, fileName);
                    // Only downloads are recorded here. A local source path leaves downloadFile
                    // null, so the caller's own file is never deleted.
                    downloadFile = outputFile;

                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .build();

                    Request request = new Request.Builder()
                            .url(imagePath)
                            .build();

                    // execute() blocks until the response arrives, which is acceptable only
                    // because this runs off the UI thread. Each timeout above caps its own phase
                    // at 30 seconds.
                    Response response = client.newCall(request).execute();
                    // A failed status or missing body ends up in the catch below, which reports
                    // code -1 with this message.
                    if (!response.isSuccessful() || response.body() == null) {
                        response.close();
                        throw new IOException("Failed to download file");
                    }

                    // 保存到临时文件
                    byte[] bytes = response.body().bytes();
                    fos = new FileOutputStream(outputFile);
                    fos.write(bytes);
                    fos.flush();
                } else {
                    // 本地文件
                    outputFile = new File(imagePath);
                    if (!outputFile.exists()) {
                        throw new IOException("Source file does not exist: " + imagePath);
                    }
                }

                // 设置壁纸
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(mUniSDKInstance.getContext());
                
                // 获取屏幕尺寸
                WindowManager windowManager = (WindowManager) mUniSDKInstance.getContext().getSystemService(Context.WINDOW_SERVICE);
                // getRealSize gives the full display in its current orientation, system bars
                // included. A call made in landscape therefore produces a landscape-shaped crop.
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                display.getRealSize(size);
                int screenWidth = size.x;
                int screenHeight = size.y;

                // 首先获取原始图片尺寸
                BitmapFactory.Options originalOptions = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels. If
                // the file is not a decodable image they stay at -1, the sample size comes out as
                // 1, and the full decode below returns null and throws.
                originalOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(outputFile.getAbsolutePath(), originalOptions);
                
                // 计算合适的采样率
                int sampleSize = calculateInSampleSize(originalOptions, screenWidth, screenHeight);
                
                // 使用采样率读取图片
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inJustDecodeBounds = false;
                // With a power-of-two sample size, each decoded side is about the original divided
                // by sampleSize. This keeps memory down before the exact crop.
                decodeOptions.inSampleSize = sampleSize;
                // ARGB_8888 uses 4 bytes per pixel. For a 1080×2340 screen the crop alone is about
                // 10 MB.
                decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                
                Bitmap bitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath(), decodeOptions);
                if (bitmap == null) {
                    throw new IOException("Failed to decode image file");
                }

                // 裁剪图片以适应屏幕
                Bitmap croppedBitmap = centerCropBitmap(bitmap, screenWidth, screenHeight);
                if (croppedBitmap == null) {
                    throw new IOException("Failed to crop image");
                }
                
                // The inner finally frees croppedBitmap after setBitmap returns or throws. An
                // exception still reaches the outer catch and is reported as -1.
                try {
                    // 设置壁纸
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (wallpaperFlag == FLAG_SYSTEM || wallpaperFlag == FLAG_ALL) {
                            // A null crop hint applies the whole bitmap, and true allows it to be
                            // backed up. With FLAG_ALL, setBitmap runs twice, once for each
                            // screen.
                            wallpaperManager.setBitmap(croppedBitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                        }
                        if (wallpaperFlag == FLAG_LOCK || wallpaperFlag == FLAG_ALL) {
                            wallpaperManager.setBitmap(croppedBitmap, null, true, WallpaperManager.FLAG_LOCK);
                        }
                    } else {
                        // Before Android N there is no per-screen call, so the flag is ignored
                        // here.
                        wallpaperManager.setBitmap(croppedBitmap);
                    }
                    
                    // 在主线程中返回成功
                    mUniSDKInstance.runOnUiThread(() -> {
                        callback.invoke(new JSONObject() {{
                            put("code", 0);
                            put("message", "设置成功");
                        }});
                    });
                } finally {
                    // 清理资源
                    croppedBitmap.recycle();
                }
                
            } catch (final Exception e) {
                // Catches runtime errors as well as IOException, for example the
                // IllegalArgumentException OkHttp throws for a malformed URL. When an exception
                // has no message, its toString is sent instead.
                e.printStackTrace(); // 打印错误堆栈
                mUniSDKInstance.runOnUiThread(() -> {
                    callback.invoke(new JSONObject() {{
                        put("code", -1);
                        put("message", "设置失败: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
                    }});
                });
            } finally {
                // The stream is closed before the delete below, so the file is no longer held open
                // when it is removed.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // 清理临时文件
                try {
                    // Runs after success and failure alike. Only this call's download is deleted,
                    // so a call running alongside keeps its own file.
                    if (downloadFile != null) {
                        downloadFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns the largest power of two that keeps both decoded sides at or above the requested
     * size. It starts only when at least one side is larger than requested. Example: 6000×8000
     * against 1080×2340 gives halves 3000×4000. With 1, 3000≥1080 and 4000≥2340, so it doubles to
     * 2. With 2, 2000<2340, so the loop stops at 2 and the decode is about 3000×4000. If only one
     * side is too large, the loop usually never runs and 1 is returned.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 获取原始图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // 计算最大的 inSampleSize 值，该值是2的幂，并且保持高度和宽度大于请求的值
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // 计算采样率为2的幂时，高度和宽度的最大值
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Error callbacks in this method run on the calling thread. The success or cancel answer comes
     * later from onActivityResult. Only the startActivityForResult branch leads there, because the
     * startActivity branch returns no result to this module. No check is made that the video file
     * exists; the path is stored as given.
     */
    @UniJSMethod
    public void setVideoWallpaper(final JSONObject options, final UniJSCallback callback) {
        if (!checkPermissions(callback)) {
            return;
        }

        // Saved before validation so onActivityResult can find it. A later call overwrites it.
        mCallback = callback;
        try {
            // 获取视频文件路径
            final String videoPath = options.getString("videoPath");

            if (videoPath == null || videoPath.isEmpty()) {
                callback.invoke(new JSONObject() {{
                    put("code", -1);
                    put("message", "视频路径不能为空");
                }});
                return;
            }

            // 保存视频路径
            mUniSDKInstance.getContext().getSharedPreferences("video_wallpaper", Context.MODE_PRIVATE)
                .edit()
                .putString("preview_video_path", videoPath)  // 先保存到预览路径
                .putString("current_video_path", "")  // 清除当前路径，确保会收到变化通知
                .apply();

            // 设置视频壁纸
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            // Preselects the VideoWallpaperService component in this app's package, so the picker
            // shows that service instead of a list.
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(mUniSDKInstance.getContext(), VideoWallpaperService.class));

            if (mUniSDKInstance.getContext() instanceof Activity) {
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_LIVE_WALLPAPER);
            } else {
                // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK
                // throws, so the flag is added in this branch only.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mUniSDKInstance.getContext().startActivity(intent);
            }

        } catch (Exception e) {
            callback.invoke(new JSONObject() {{
                put("code", -1);
                put("message", "设置失败: " + e.getMessage());
            }});
        }
    }

    /**
     * The request code that onActivityResult uses to recognise the picker's result. Any other code
     * is passed over.
     */
    private static final int REQUEST_LIVE_WALLPAPER = 1001;

    /**
     * On RESULT_OK the preview path is promoted to "current_video_path" and the preview key is
     * emptied. Any other result clears only the preview, so a previously applied video path stays
     * recorded. The stored callback gets exactly one answer, and it is then dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_LIVE_WALLPAPER) {
            if (mCallback != null) {
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        // 用户确认设置壁纸
                        String previewPath = mUniSDKInstance.getContext()
                            .getSharedPreferences("video_wallpaper", Context.MODE_PRIVATE)
                            .getString("preview_video_path", "");
                        
                        // 更新当前视频路径
                        mUniSDKInstance.getContext()
                            .getSharedPreferences("video_wallpaper", Context.MODE_PRIVATE)
                            .edit()
                            .putString("current_video_path", previewPath)
                            .putString("preview_video_path", "")  // 清除预览路径
                            .apply();

                        mCallback.invoke(new JSONObject() {{
                            put("code", 0);
                            put("message", "壁纸设置成功");
                        }});
                    } else {
                        // 用户取消设置
                        mUniSDKInstance.getContext()
                            .getSharedPreferences("video_wallpaper", Context.MODE_PRIVATE)
                            .edit()
                            .putString("preview_video_path", "")  // 清除预览路径
                            .apply();

                        mCallback.invoke(new JSONObject() {{
                            put("code", -1);
                            put("message", "用户取消设置");
                        }});
                    }
                } catch (Exception e) {
                    mCallback.invoke(new JSONObject() {{
                        put("code", -1);
                        put("message", "设置失败: " + e.getMessage());
                    }});
                }
                // Cleared after either branch, so a repeated result for the same request code
                // invokes nothing.
                mCallback = null;  // 清空回调引用
            }
        }
    }

    /**
     * Only saves the "enable_sound" preference and answers at once on the calling thread. It has
     * no permission check. A missing or null "enable" reads as false.
     */
    @UniJSMethod
    public void setVideoWallpaperSound(final JSONObject options, final UniJSCallback callback) {
        final boolean enable = options.getBooleanValue("enable");

        // 保存声音设置
        mUniSDKInstance.getContext().getSharedPreferences("video_wallpaper", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("enable_sound", enable)
                .apply();

        callback.invoke(new JSONObject() {{
            put("code", 0);
            put("message", "设置成功");
        }});
    }

    /**
     * Runs on the calling thread. It resets the chosen screens to the system default wallpaper,
     * then removes the stored video keys, so the same preferences that setVideoWallpaper wrote are
     * cleared. "preview_video_path" and "enable_sound" are kept.
     */
    @UniJSMethod
    public void stopVideoWallpaper(final JSONObject options, final UniJSCallback callback) {
        try {
            // A missing flag selects both screens, as setStaticWallpaper does.
            int wallpaperFlag = options.containsKey("flag") ? options.getIntValue("flag") : FLAG_ALL; // 1=桌面, 2=锁屏, 3=全部

            WallpaperManager wallpaperManager = WallpaperManager.getInstance(mUniSDKInstance.getContext());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (wallpaperFlag == FLAG_SYSTEM || wallpaperFlag == FLAG_ALL) {
                    wallpaperManager.clear(WallpaperManager.FLAG_SYSTEM);
                }
                if (wallpaperFlag == FLAG_LOCK || wallpaperFlag == FLAG_ALL) {
                    wallpaperManager.clear(WallpaperManager.FLAG_LOCK);
                }
            } else {
                // Before Android N, clear() has no per-screen form, so the flag is ignored.
                wallpaperManager.clear();
            }

            // 清除设置
            mUniSDKInstance.getContext().getSharedPreferences("video_wallpaper", Context.MODE_PRIVATE)
                    .edit()
                    .remove("current_video_path")
                    .remove("wallpaper_flag")
                    .apply();

            callback.invoke(new JSONObject() {{
                put("code", 0);
                put("message", "已停止动态壁纸");
            }});

        } catch (Exception e) {
            callback.invoke(new JSONObject() {{
                put("code", -1);
                put("message", "停止失败: " + e.getMessage());
            }});
        }
    }

    /**
     * The path is always downloaded, so a local file path fails when OkHttp rejects it as a URL
     * and is reported as -1. The file is written to the app's "ringtones" folder and kept, because
     * the inserted media entry points at it. A missing "type" reads as 0, which sets none of the
     * IS_* columns but still falls to the alarm default in the switch below.
     */
    @UniJSMethod
    public void setRingtone(final JSONObject options, final UniJSCallback callback) {
        if (!checkPermissions(callback)) {
            return;
        }

        new Thread(() -> {
            FileOutputStream fos = null;
            try {
                final String ringtonePath = options.getString("ringtonePath");
                final int type = options.getIntValue("type"); // 1: 铃声, 2: 通知音, 3: 闹钟

                if (ringtonePath == null || ringtonePath.isEmpty()) {
                    mUniSDKInstance.runOnUiThread(() -> {
                        callback.invoke(new JSONObject() {{
                            put("code", -1);
                            put("message", "铃声文件路径不能为空");
                        }});
                    });
                    return;
                }

                // 创建铃声目录
                File ringtoneDir = new File(mUniSDKInstance.getContext().getExternalFilesDir(null), "ringtones");
                if (!ringtoneDir.exists()) {
                    ringtoneDir.mkdirs();
                }

                // 创建输出文件
                String fileName = "ringtone_" + System.currentTimeMillis() + ".mp3";
                File outputFile = new File(ringtoneDir, fileName);

                // 下载文件
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder()
                        .url(ringtonePath)
                        .build();

                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    // The response's toString includes its status code and URL, so the status ends
                    // up in the message sent to JavaScript.
                    throw new IOException("Failed to download file: " + response);
                }

                // 获取响应体
                if (response.body() == null) {
                    throw new IOException("Response body is null");
                }

                // 获取文件内容
                byte[] fileBytes = response.body().bytes();
                if (fileBytes == null || fileBytes.length == 0) {
                    throw new IOException("Downloaded file is empty");
                }

                // 写入文件
                fos = new FileOutputStream(outputFile);
                fos.write(fileBytes);
                fos.flush();

                // 设置系统铃声
                ContentValues values = new ContentValues();
                // The media entry is tied to the file through its absolute path in the DATA
                // column, and this same path is used to find older rows below.
                values.put(MediaStore.MediaColumns.DATA, outputFile.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == 1);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == 2);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == 3);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                // 删除已存在的相同铃声
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(outputFile.getAbsolutePath());
                // Removes any row already registered for this exact path, so the insert does not
                // create a duplicate. The timestamped name makes a match rare.
                mUniSDKInstance.getContext().getContentResolver().delete(uri,
                        MediaStore.MediaColumns.DATA + "=?",
                        new String[]{outputFile.getAbsolutePath()});

                // 插入新铃声
                uri = mUniSDKInstance.getContext().getContentResolver().insert(uri, values);

                if (uri != null) {
                    // 设置为默认铃声
                    int ringtoneType;
                    switch (type) {
                        case 1: // 铃声
                            ringtoneType = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case 2: // 通知
                            ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        default: // 闹钟
                            ringtoneType = RingtoneManager.TYPE_ALARM;
                            break;
                    }

                    // Makes the new entry the default sound for the chosen type. An exception
                    // thrown here goes to the catch below and is reported as -1.
                    RingtoneManager.setActualDefaultRingtoneUri(mUniSDKInstance.getContext(), ringtoneType, uri);

                    // 在主线程中返回成功
                    mUniSDKInstance.runOnUiThread(() -> {
                        callback.invoke(new JSONObject() {{
                            put("code", 0);
                            put("message", "设置成功");
                        }});
                    });
                } else {
                    // 在主线程中返回失败
                    mUniSDKInstance.runOnUiThread(() -> {
                        callback.invoke(new JSONObject() {{
                            put("code", -1);
                            put("message", "设置失败：无法添加到系统铃声库");
                        }});
                    });
                }

            } catch (final Exception e) {
                e.printStackTrace(); // 打印错误堆栈
                mUniSDKInstance.runOnUiThread(() -> {
                    callback.invoke(new JSONObject() {{
                        put("code", -1);
                        put("message", "设置失败: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
                    }});
                });
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Resets the wallpaper to the system default with no screen choice, and answers on the calling
     * thread. Unlike stopVideoWallpaper, it leaves the "video_wallpaper" preferences untouched.
     */
    @UniJSMethod
    public void clearWallpaper(final JSONObject options, final UniJSCallback callback) {
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(mUniSDKInstance.getContext());
            wallpaperManager.clear();
            
            callback.invoke(new JSONObject() {{
                put("code", 0);
                put("message", "清除壁纸成功");
            }});
        } catch (Exception e) {
            callback.invoke(new JSONObject() {{
                put("code", -1);
                put("message", "清除壁纸失败: " + e.getMessage());
            }});
        }
    }

}
