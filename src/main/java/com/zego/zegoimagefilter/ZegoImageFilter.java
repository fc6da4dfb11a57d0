/*
 * Wraps a native image filter that runs on its own handler thread. init starts the thread, creates
 * the native instance and the input SurfaceTexture on it, and blocks until both exist. Each frame
 * written into that texture triggers onFrameAvailable, which latches the frame and has the native
 * side render it with its timestamp. Setters post native calls to the same thread and return at
 * once, so they take effect in posting order. uninit tears the instance down on that thread and
 * then stops the thread.
 */
package com.zego.zegoimagefilter;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.util.concurrent.CountDownLatch;

public class ZegoImageFilter implements SurfaceTexture.OnFrameAvailableListener {

    static {
        System.loadLibrary("zegoimagefilter_jni");
    }

    /**
     * Handle of the native instance from native_init; 0 means no instance, and onFrameAvailable
     * uses that to drop frames.
     */
    private long pthis = 0;
    private int mTexName = 0;
    private HandlerThread mThread = null;
    private Handler mHandler = null;
    private SurfaceTexture mSt = null;
    private Surface mOutputSurface = null;

    public final int init() {
        // The hashCode suffix gives each filter instance its own thread name.
        mThread = new HandlerThread("ZegoImageFilter" + hashCode());
        mThread.start();

        mHandler = new Handler(mThread.getLooper());

        // The latch makes init return only after the posted setup has run, so
        // getInputSurfaceTexture called right after init sees the texture.
        final CountDownLatch barrier = new CountDownLatch(1);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                pthis = native_init();

                mSt = new SurfaceTexture(mTexName);
                mSt.setOnFrameAvailableListener(ZegoImageFilter.this);

                barrier.countDown();
            }
        });

        try {
            barrier.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public final int uninit() {
        final CountDownLatch barrier = new CountDownLatch(1);
        // The looper runs messages in order, so teardown runs after every setter already posted.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                native_uninit(pthis);
                pthis = 0;

                // The listener is detached before release so no further frame callback reaches a
                // released texture.
                mSt.setOnFrameAvailableListener(null);
                mSt.release();
                mSt = null;

                barrier.countDown();
            }
        });

        try {
            barrier.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // With mHandler cleared, later setter calls return -1 instead of posting.
        mHandler = null;
        // quitSafely, available from API 18, lets messages already queued finish; quit discards
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mThread.quitSafely();
        } else {
            mThread.quit();
        }
        mThread = null;

        return 0;
    }

    public final SurfaceTexture getInputSurfaceTexture() {
        return mSt;
    }

    public final int setOutputSurface(final Surface surface) {
        // Returns -1 before init or after uninit; 0 only means the call was queued, and the native
        // result is discarded.
        if (mHandler == null)
            return -1;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                native_setOutputSurface(pthis, surface);
            }
        });

        return 0;
    }

    public final int enableBeautifying(final int flag) {
        if (mHandler == null)
            return -1;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                native_enableBeautifying(pthis, flag);
            }
        });

        return 0;
    }

    public final int setCustomizedFilter(final int filterIndex) {
        if (mHandler == null)
            return -1;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                native_setCustomizedFilter(pthis, filterIndex);
            }
        });

        return 0;
    }

    public final int setPolishStep(final float step) {
        if (mHandler == null)
            return -1;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                native_setPolishStep(pthis, step);
            }
        });

        return 0;
    }

    public final int setPolishFactor(final float factor) {
        if (mHandler == null)
            return -1;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                native_setPolishFactor(pthis, factor);
            }
        });

        return 0;
    }

    public final int setWhitenFactor(final float factor) {
        if (mHandler == null)
            return -1;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                native_setWhitenFactor(pthis, factor);
            }
        });

        return 0;
    }

    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Frames arriving before native_init has run or after uninit are ignored.
        if (pthis == 0) return;

        // The native context must be current before updateTexImage latches the newest frame into
        // the texture; on a non-zero result the frame is skipped.
        if (native_makeCurrent(pthis) == 0) {
            surfaceTexture.updateTexImage();
            native_render(pthis, surfaceTexture.getTimestamp());
        }
    }

    /**
     * Returns the handle stored in pthis and passed to every other native call.
     */
    private native long native_init();

    private native int native_setOutputSurface(long pthis, Surface surface);

    private native int native_enableBeautifying(long pthis, int feature);

    private native int native_setCustomizedFilter(long pthis, int index);

    private native int native_setPolishStep(long pthis, float step);

    private native int native_setPolishFactor(long pthis, float factor);

    private native int native_setWhitenFactor(long pthis, float factor);

    private native int native_makeCurrent(long pthis);

    private native int native_render(long pthis, long timestamp);

    private native int native_uninit(long pthis);
}
