/*
 * Runs the filter against the logging shadow and checks the static calls and threads lists it
 * fills. The tests read the log by position: init and the input texture come first, and uninit and
 * release come last. They expect all renderer work on one thread other than the caller's, setters
 * in call order, rendering only once an output surface exists, and every setter refused outside
 * init and uninit.
 */
package com.zego.zegoimagefilter;

import static com.zego.zegoimagefilter.ShadowZegoImageFilter.*;
import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZegoImageFilterTest {

    private final ZegoImageFilter mFilter = new ZegoImageFilter();
    private final Surface mSurface = new Surface(new SurfaceTexture(0));

    /**
     * The lists are static and shared by all tests, so they are emptied before each one; the
     * texture counter is not reset, so names keep growing across tests.
     */
    @Before
    public void clearLog() {
        calls.clear();
        threads.clear();
    }

    /** Calls between init and uninit, all on one thread, not the caller's. */
    private List<String> received() {
        assertNotEquals(Thread.currentThread(), threads.get(0));
        assertEquals(1, threads.stream().distinct().count());
        // Drops the first two entries (init and texture) and the last two (uninit and release).
        return calls.subList(2, calls.size() - 2);
    }

    @Test
    public void initMakesInputTextureOnRendererTextureName() {
        assertEquals(0, mFilter.init());
        assertNotNull(mFilter.getInputSurfaceTexture());
        // The texture is built on the name the renderer returned, so "init 3" must be followed by
        // "texture 3".
        assertEquals(calls.get(0).replace("init", "texture"), calls.get(1));
    }

    @Test
    public void settersReachRendererInCallOrder() {
        mFilter.init();
        assertEquals(0, mFilter.enableBeautifying(3));
        assertEquals(0, mFilter.setPolishStep(0.5f));
        assertEquals(0, mFilter.setPolishFactor(2f));
        assertEquals(0, mFilter.setWhitenFactor(0.25f));
        assertEquals(0, mFilter.setCustomizedFilter(7));
        mFilter.uninit();
        assertEquals(List.of("enableBeautifying 3", "setPolishStep 0.5", "setPolishFactor 2.0",
                "setWhitenFactor 0.25", "setCustomizedFilter 7"), received());
    }

    @Test
    public void framesRenderOnlyOnceOutputSurfaceIsSet() {
        mFilter.init();
        SurfaceTexture st = mFilter.getInputSurfaceTexture();
        queueFrame(st, 10);
        assertEquals(0, mFilter.setOutputSurface(mSurface));
        queueFrame(st, 20);
        mFilter.uninit();
        // Frame 10 logs only a failed makeCurrent; once the surface is set, frame 20 makes current
        // and renders with its timestamp.
        assertEquals(List.of("makeCurrent false", "setOutputSurface " + mSurface, "makeCurrent true",
                "render 20"), received());
    }

    @Test
    public void uninitRunsLastReleasesInputAndIgnoresLaterFrames() throws InterruptedException {
        mFilter.init();
        SurfaceTexture st = mFilter.getInputSurfaceTexture();
        mFilter.setOutputSurface(mSurface);
        assertEquals(0, mFilter.uninit());
        // Entries 0 to 2 are init, texture and setOutputSurface; uninit logs the handle init
        // returned, so "init 4" expects "uninit 4", then release with an empty value.
        assertEquals(List.of("un" + calls.get(0), "release "), calls.subList(3, 5));
        assertNull(mFilter.getInputSurfaceTexture());
        // A null handler means the input texture no longer delivers frames to the filter.
        assertNull(ReflectionHelpers.getField(st, "mOnFrameAvailableHandler"));
        mFilter.onFrameAvailable(st);
        assertEquals(5, calls.size());
        // Bounded wait for the renderer thread to end after uninit.
        threads.get(0).join(5000);
        assertFalse(threads.get(0).isAlive());
    }

    @Test
    public void settersBeforeInitAndAfterUninitReturnMinusOneAndReachNothing() {
        assertSettersRefused();
        mFilter.init();
        mFilter.uninit();
        assertSettersRefused();
    }

    private void assertSettersRefused() {
        int before = calls.size();
        assertEquals(-1, mFilter.setOutputSurface(mSurface));
        assertEquals(-1, mFilter.enableBeautifying(1));
        assertEquals(-1, mFilter.setCustomizedFilter(1));
        assertEquals(-1, mFilter.setPolishStep(1f));
        assertEquals(-1, mFilter.setPolishFactor(1f));
        assertEquals(-1, mFilter.setWhitenFactor(1f));
        assertEquals(before, calls.size());
    }
}
