/*
 * Holds a single screen-projection session in static fields and turns it into still captures or
 * encoded video. applyVirtualDisplay asks the user for capture permission through ActivityTool. On
 * approval, setScreenCaptureIntent builds the MediaProjection, an ImageReader and a mirroring
 * VirtualDisplay, and the outcome is reported with We.emit. initScreenCapture and initScreenRecord
 * then point the display at the reader or at a MediaCodec input surface, getScreenCapture turns
 * the latest frame into a Bitmap, and closeVirtualDisplay releases everything. Width, height and
 * density come from ITool.
 */
package cn.torsara.we.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import cn.torsara.we.We;
import cn.torsara.we.activity.ActivityTool;

import java.nio.ByteBuffer;

public class ScreencapTool {
    private static ImageReader imageReader;
    private static VirtualDisplay virtualDisplay;
    private static MediaProjection mediaProjection;
    private static MediaCodec mediaCodec;
    /**
     * The last bitmap getScreenCapture returned. Replacing it recycles the previous one, so
     * callers must not use an older capture after taking a new one.
     */
    private static Bitmap bmpCache;

    private static void setBmpCache(Bitmap bmp) {
        // The isRecycled check keeps an already recycled bitmap from being recycled twice.
        if (bmpCache != null && !bmpCache.isRecycled()) {
            bmpCache.recycle();
        }
        bmpCache = bmp;
    }

    public static void setScreenCaptureIntent(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initVirtualDisplay(context, intent);
        }
    }

    /**
     * 请求录屏权限
     *
     * @return 0不支持 1已请求 2已开始
     */
    public static int applyVirtualDisplay(Context context) {
        if (context == null) return 0;
        // An existing display means permission was already granted, so no new request is made.
        if (virtualDisplay != null) return 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent intent = mediaProjectionManager.createScreenCaptureIntent();
            // The result arrives later: "screen_capture\n1" is emitted on approval and
            // "screen_capture\n0" on denial.
            ActivityTool.startActivityForResult(intent, (resultCode, data) -> {
                if (resultCode == Activity.RESULT_OK) {
                    setScreenCaptureIntent(ActivityTool.getContext(), data);
                    We.emit("screen_capture\n1");
                } else {
                    We.emit("screen_capture\n0");
                }
            });
            // 1 means only that the request was sent, not that it was granted.
            return 1;
        }
        return 0;
    }

    //启动录屏
    public static int initScreenCapture() {
        // Both modes need the display created from a granted projection and return 0 without it.
        if (virtualDisplay == null) return 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Points the display back at the reader, e.g. after initScreenRecord sent it to the
            // codec.
            virtualDisplay.setSurface(imageReader.getSurface());
            return 1;
        }
        return 0;
    }

    public static int initScreenRecord() {
        if (virtualDisplay == null) return 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The codec is created once and reused until closeVirtualDisplay releases it.
            if (mediaCodec == null) mediaCodec = ITool.getVideoMediaCodec();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // From here frames go to the encoder and no longer reach the ImageReader, so
                // getScreenCapture gets no new images until initScreenCapture runs.
                virtualDisplay.setSurface(mediaCodec.createInputSurface());
                mediaCodec.start();
                return 1;
            }
        }
        return 0;
    }

    public static Bitmap getScreenCapture() {
        if (imageReader == null) return null;
        // acquireLatestImage skips older queued frames and gives null when no new frame has come
        // in.
        Image image = imageReader.acquireLatestImage();
        if (image == null) return null;
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        //每个像素的间距
        int pixelStride = planes[0].getPixelStride();
        //总的间距
        int rowStride = planes[0].getRowStride();
        // Rows can be padded. For example, width 1080, pixelStride 4 and rowStride 4352 give 4352
        // - 4320 = 32 bytes, i.e. 8 extra pixels, so the temporary bitmap is 1088 wide to match
        // the buffer's layout.
        int rowPadding = rowStride - pixelStride * ITool.width;
        // 创建图片
        Bitmap bitmap = Bitmap.createBitmap(ITool.width + rowPadding / pixelStride, ITool.height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        if (bitmap == null) {
            image.close();
            return null;
        }
        // Crops to ITool.width, which drops the padding columns.
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, ITool.width, ITool.height);
        bitmap.recycle();
        image.close();
        setBmpCache(resultBitmap);
        return resultBitmap;
    }

    //释放录屏
    public static int closeVirtualDisplay() {
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }
        // Returns 0 when no display existed and 1 when one was released. The reader, codec and
        // projection are cleared either way.
        if (mediaProjection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaProjection.stop();
        }
        mediaProjection = null;
        if (virtualDisplay == null) return 0;
        virtualDisplay.release();
        virtualDisplay = null;
        return 1;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void initVirtualDisplay(Context context, Intent intent) {
        if (context == null) return;
        if (virtualDisplay == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Always passes RESULT_OK, so the intent must be the data from an approved permission
            // result.
            mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, intent);
            // Android 14 on wants a callback before capture. When the system ends the projection, all is released.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    closeVirtualDisplay();
                }
            }, null);
            // The reader holds at most two images at once; its size must match the virtual
            // display's for the row math in getScreenCapture to hold.
            if (imageReader == null) imageReader = ImageReader.newInstance(ITool.width, ITool.height, PixelFormat.RGBA_8888, 2);
            if (virtualDisplay == null)
                virtualDisplay = mediaProjection.createVirtualDisplay("screen-capture",
                        ITool.width, ITool.height, ITool.dpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(),
                        null, null);
        }
    }

    public static Bitmap getBmpCache() {
        return bmpCache;
    }

}
