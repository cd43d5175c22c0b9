// Stand-in for the native GIF decoder of pl.droidsonroids.gif (android-gif-drawable), whose native
// library cannot load on the JVM: a Robolectric shadow of GifInfoHandle. A GIF opened from a file
// descriptor (as GifDrawable(Resources, int) and GifTextView's background resource open it) is a
// 1x1 px animation of 2 frames, 100 ms each, played once (the last frame stays). The rest of the
// library (GifDrawable, GifTextView, its render task) runs for real; natives not shadowed here are
// no-ops under Robolectric.
package device;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    private static final int FRAMES = 2;
    private static final int FRAME_MS = 100;
    private static final long OPEN = 1; // any non-zero handle: the Java side treats 0 as recycled

    private int frame;
    private int next;

    @Implementation
    protected static void __staticInitializer__() {
        // No native library to load.
    }

    @Implementation
    protected static long openFileDescriptor(FileDescriptor fd, long offset, boolean closeOriginal) {
        return OPEN;
    }

    @Implementation
    protected int getWidth() {
        return 1;
    }

    @Implementation
    protected int getHeight() {
        return 1;
    }

    @Implementation
    protected int getNumberOfFrames() {
        return FRAMES;
    }

    @Implementation
    protected int getLoopCount() {
        return 1;
    }

    @Implementation
    protected int getCurrentFrameIndex() {
        return frame;
    }

    /** Draws the next frame into the buffer; the delay to the frame after it, or -1 once played. */
    @Implementation
    protected long renderFrame(Bitmap buffer) {
        if (next == FRAMES) {
            return -1;
        }
        frame = next++;
        buffer.eraseColor(frame % 2 == 0 ? Color.DKGRAY : Color.LTGRAY);
        return next < FRAMES ? FRAME_MS : -1;
    }
}
