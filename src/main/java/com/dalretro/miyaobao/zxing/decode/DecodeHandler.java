package com.dalretro.miyaobao.zxing.decode;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.Activity.ScanActivity;

import java.util.Map;

/**
 * 解码处理: runs on the DecodeThread. R.id.decode carries an NV21 preview frame (obj, with
 * width arg1 and height arg2 in the sensor's landscape layout); the frame is turned to portrait,
 * cropped to ScanActivity.getCropRect() and decoded. The outcome goes to the activity's handler
 * as R.id.decode_succeeded (obj: the Result) or R.id.decode_failed. R.id.quit ends the thread.
 */
final class DecodeHandler extends Handler {
    private final ScanActivity activity;
    private final MultiFormatReader multiFormatReader;
    private boolean running = true;

    DecodeHandler(ScanActivity activity, Map<DecodeHintType, Object> hints) {
        this.activity = activity;
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        if (message.what == R.id.decode) {
            decode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == R.id.quit) {
            running = false;
            Looper.myLooper().quit();
        }
    }

    private void decode(byte[] data, int width, int height) {
        // Only the luminance plane (the first width*height bytes) is needed. Turn it 90 degrees
        // clockwise, as the preview is shown, so the crop rectangle (portrait) applies.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        int portraitWidth = height;
        int portraitHeight = width;

        Rect crop = new Rect(0, 0, portraitWidth, portraitHeight);
        Rect cropRect = activity.getCropRect();
        if (cropRect != null && !crop.intersect(cropRect)) {
            crop.set(0, 0, portraitWidth, portraitHeight);
        }

        Result rawResult = null;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, portraitWidth, portraitHeight,
                crop.left, crop.top, crop.width(), crop.height(), false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            rawResult = multiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException re) {
            // no code in this frame
        } finally {
            multiFormatReader.reset();
        }

        Handler handler = activity.getHandler();
        if (handler == null) {
            return;
        }
        if (rawResult != null) {
            Message.obtain(handler, R.id.decode_succeeded, rawResult).sendToTarget();
        } else {
            Message.obtain(handler, R.id.decode_failed).sendToTarget();
        }
    }
}
