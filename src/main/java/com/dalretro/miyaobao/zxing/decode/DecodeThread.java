/*
 * Decodes camera preview frames on a background thread that has its own looper. The constructor
 * turns the mode bits into the POSSIBLE_FORMATS hint. run() then prepares the looper, builds a
 * DecodeHandler from the activity and those hints, and releases a latch, so getHandler() blocks
 * callers on other threads until that handler exists. Messages sent to the handler are then
 * processed on this thread.
 */
package com.dalretro.miyaobao.zxing.decode;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.dalretro.miyaobao.Activity.ScanActivity;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * 解码线程: a looper thread whose DecodeHandler decodes the preview frames. The decode mode
 * chooses the formats: BARCODE_MODE (256) the one-dimensional codes, QRCODE_MODE (512) QR
 * codes, ALL_MODE (768) both.
 */
public class DecodeThread extends Thread {
    public static final int BARCODE_MODE = 0x100;
    public static final int QRCODE_MODE = 0x200;
    /**
     * ALL_MODE is the two other bits together (0x100 | 0x200), so both format tests in the
     * constructor pass for it.
     */
    public static final int ALL_MODE = 0x300;

    private final ScanActivity activity;
    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    /**
     * Counted down once in run(), after handler is assigned; waiting on it also makes that
     * assignment visible to the waiting thread.
     */
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    public DecodeThread(ScanActivity activity, int decodeMode) {
        this.activity = activity;
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if ((decodeMode & BARCODE_MODE) != 0) {
            // Eleven one-dimensional formats; with ALL_MODE these plus QR_CODE give twelve, and a
            // mode with neither bit leaves the set empty.
            formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED,
                    BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
                    BarcodeFormat.ITF, BarcodeFormat.CODABAR));
        }
        if ((decodeMode & QRCODE_MODE) != 0) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
    }

    /**
     * The decode handler; waits until the thread has created it.
     */
    public Handler getHandler() {
        try {
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        // The looper must be prepared before a Handler is built on this thread, and the latch is
        // released only after the handler is set.
        Looper.prepare();
        handler = new DecodeHandler(activity, hints);
        handlerInitLatch.countDown();
        Looper.loop();
    }
}
