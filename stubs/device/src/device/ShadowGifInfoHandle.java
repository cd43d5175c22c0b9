// Stand-in for the native GIF decoder of pl.droidsonroids.gif (android-gif-drawable), whose native
// library cannot load on the JVM: a Robolectric shadow of GifInfoHandle. Every source opens as a
// 1x1 px animation of 2 frames, 100 ms each, played once (the last frame stays). The rest of the
// library (GifDrawable, GifTextView, its render task) runs for real; natives not shadowed here are
// no-ops under Robolectric.
package device;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    private static final int FRAMES = 2;
    private static final int FRAME_MS = 100;
    private static final long OPEN = 1; // any non-zero handle: the Java side treats 0 as recycled

    private int frame;
    private int next;
    private boolean completed;

    @Implementation
    protected static void __staticInitializer__() {
        // No native library to load.
    }

    @Implementation
    protected static long openFileDescriptor(FileDescriptor fd, long offset, boolean closeOriginal) {
        return OPEN;
    }

    @Implementation
    protected static long openByteArray(byte[] bytes) {
        return OPEN;
    }

    @Implementation
    protected static long openDirectByteBuffer(ByteBuffer buffer) {
        return OPEN;
    }

    @Implementation
    protected static long openStream(InputStream stream) {
        return OPEN;
    }

    @Implementation
    protected static long openFile(String path) {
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
    protected int getDuration() {
        return FRAMES * FRAME_MS;
    }

    @Implementation
    protected int getFrameDuration(int index) {
        return FRAME_MS;
    }

    @Implementation
    protected int getLoopCount() {
        return 1;
    }

    @Implementation
    protected int getCurrentFrameIndex() {
        return frame;
    }

    @Implementation
    protected boolean isAnimationCompleted() {
        return completed;
    }

    @Implementation
    protected boolean reset() {
        frame = 0;
        next = 0;
        completed = false;
        return true;
    }

    /** Draws the next frame into the buffer; the delay to the frame after it, or -1 once played. */
    @Implementation
    protected long renderFrame(Bitmap buffer) {
        if (completed) {
            return -1;
        }
        frame = next++;
        buffer.eraseColor(frame % 2 == 0 ? Color.DKGRAY : Color.LTGRAY);
        if (next < FRAMES) {
            return FRAME_MS;
        }
        completed = true;
        return -1;
    }
}
