// Stand-in for the native renderer libzegoimagefilter_jni: draws nothing, logs each call. InputTexture
// stands for SurfaceTexture's native side, empty in Robolectric; queueFrame plays the video source.
package com.zego.zegoimagefilter;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@DoNotInstrument
@Implements(ZegoImageFilter.class)
public class ShadowZegoImageFilter {

    /** Each call, as "name value", and its thread. */
    public static final List<String> calls = new ArrayList<>();
    public static final List<Thread> threads = new ArrayList<>();
    private static int sTextures;
    private static long sQueuedTimestamp;

    @RealObject
    private ZegoImageFilter mFilter;
    private Surface mOutputSurface;

    private static int log(String call, Object value) {
        calls.add(call + " " + value);
        threads.add(Thread.currentThread());
        return 0;
    }

    public static void queueFrame(SurfaceTexture st, long timestamp) {
        sQueuedTimestamp = timestamp;
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(st)));
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long native_init() {
        ReflectionHelpers.setField(mFilter, "mTexName", ++sTextures);
        log("init", sTextures);
        return sTextures;
    }

    @Implementation
    protected int native_setOutputSurface(long pthis, Surface surface) {
        mOutputSurface = surface;
        return log("setOutputSurface", surface);
    }

    @Implementation
    protected int native_enableBeautifying(long pthis, int feature) {
        return log("enableBeautifying", feature);
    }

    @Implementation
    protected int native_setCustomizedFilter(long pthis, int index) {
        return log("setCustomizedFilter", index);
    }

    @Implementation
    protected int native_setPolishStep(long pthis, float step) {
        return log("setPolishStep", step);
    }

    @Implementation
    protected int native_setPolishFactor(long pthis, float factor) {
        return log("setPolishFactor", factor);
    }

    @Implementation
    protected int native_setWhitenFactor(long pthis, float factor) {
        return log("setWhitenFactor", factor);
    }

    @Implementation
    protected int native_makeCurrent(long pthis) {
        log("makeCurrent", mOutputSurface != null);
        return mOutputSurface != null ? 0 : -1;
    }

    @Implementation
    protected int native_render(long pthis, long timestamp) {
        return log("render", timestamp);
    }

    @Implementation
    protected int native_uninit(long pthis) {
        mOutputSurface = null;
        return log("uninit", pthis);
    }

    @Implements(SurfaceTexture.class)
    public static class InputTexture {

        private long mTimestamp;

        @Implementation
        protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode,
                WeakReference<SurfaceTexture> weakSelf) {
            // Only logs and creates no native buffer queue, unlike SurfaceTexture.
            log("texture", texName);
        }

        @Implementation
        protected void nativeUpdateTexImage() {
            // Every texture takes the last timestamp given to queueFrame, held statically, unlike
            // SurfaceTexture, whose timestamp comes from the frame its own producer queued.
            mTimestamp = sQueuedTimestamp;
        }

        @Implementation
        protected long nativeGetTimestamp() {
            return mTimestamp;
        }

        @Implementation
        protected void nativeRelease() {
            log("release", "");
        }
    }
}
