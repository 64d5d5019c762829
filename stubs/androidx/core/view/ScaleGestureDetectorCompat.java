/*
 * Stand-in for androidx core's ScaleGestureDetectorCompat, which no reachable registry serves: only
 * the member that the zoomage library calls, handed on to the platform's detector.
 */
package androidx.core.view;

import android.view.ScaleGestureDetector;

public final class ScaleGestureDetectorCompat {

    private ScaleGestureDetectorCompat() {
    }

    public static void setQuickScaleEnabled(ScaleGestureDetector scaleGestureDetector, boolean enabled) {
        scaleGestureDetector.setQuickScaleEnabled(enabled);
    }
}
