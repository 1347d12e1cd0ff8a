package app.callerid;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;

/**
 * Reads up to readLimit bytes (at most 2 MiB) of a file from the given offset and
 * posts them to the callback on the main thread.
 */
public final class FileReadTask implements Runnable {
    public final int readLimit;
    public final File file;
    public final CallRecordingManager owner;
    public final long offset;
    public final MethodChannel.Result callback;

    public FileReadTask(int n, File file, CallRecordingManager callRecordingManager, long l, MethodChannel.Result resultCallback) {
        this.readLimit = n;
        this.file = file;
        this.owner = callRecordingManager;
        this.offset = l;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        int n = this.readLimit;
        File file = this.file;
        Handler handler = this.owner.mainHandler;
        long l = this.offset;
        MethodChannel.Result resultCallback = this.callback;
        int n3 = 0;
        try {
            // Clamps the request to 0..2097152 bytes (2 MiB), so a negative limit yields an empty
            // array and a larger one allocates no more than 2 MiB.
            int n2 = RangesKt.coerceIn(n, 0, 2097152);
            byte[] byArray = new byte[n2];
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
            Throwable throwable = null;
            try {
                // Seeking past the end of the file is allowed; the first read then returns -1,
                // giving an empty result.
                randomAccessFile.seek(l);
                // One read may return fewer bytes than asked, so reading repeats until the buffer
                // is full or the file ends.
                while (n3 < n2) {
                    int n4 = randomAccessFile.read(byArray, n3, n2 - n3);
                    if (n4 < 0) break;
                    n3 += n4;
                }
            }
            catch (Throwable throwable2) {
                throwable = throwable2;
                throw throwable2;
            }
            finally {
                CloseableKt.closeFinally(randomAccessFile, throwable);
            }
            // Shrinks the array when the file ends early, e.g. 100 bytes left after the offset
            // with a 1 MiB limit yields 100 bytes.
            byte[] byArray2 = n3 == n2 ? byArray : Arrays.copyOf(byArray, n3);
            handler.post(() -> resultCallback.success(byArray2));
        }
        catch (Exception exception) {
            // Any failure to open, seek or read goes to ReadFailureTask on the main thread instead of
            // escaping the executor thread.
            handler.post(new ReadFailureTask(0, resultCallback));
        }
    }
}
