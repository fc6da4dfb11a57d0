/*
 * Drives one filter through its life and prints each logged renderer call with its thread: a frame
 * queued before any output surface, beauty settings, a second frame, uninit, and last the result
 * of a setter called after uninit.
 */
package com.zego.zegoimagefilter;

import static com.zego.zegoimagefilter.ShadowZegoImageFilter.*;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterExample {

    @Test
    public void run() {
        Surface output = new Surface(new SurfaceTexture(0));
        ZegoImageFilter filter = new ZegoImageFilter();
        filter.init();
        SurfaceTexture input = filter.getInputSurfaceTexture();
        // Queued before setOutputSurface, so the tests expect this frame to produce only a failed
        // makeCurrent and no render.
        queueFrame(input, 1000);
        filter.setOutputSurface(output);
        filter.enableBeautifying(3);
        filter.setPolishStep(4f);
        filter.setPolishFactor(0.5f);
        filter.setWhitenFactor(0.3f);
        filter.setCustomizedFilter(2);
        queueFrame(input, 2000);
        filter.uninit();
        System.out.println("caller: " + Thread.currentThread().getName());
        for (int i = 0; i < calls.size(); i++) {
            System.out.println(threads.get(i).getName() + ": " + calls.get(i));
        }
        System.out.println("setWhitenFactor after uninit: " + filter.setWhitenFactor(1f));
    }
}
