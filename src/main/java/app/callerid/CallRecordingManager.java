/*
 * Keeps one imported call recording in a "call-rec" cache subdirectory and controls its playback.
 * importRecording reads the provider's name and size and rejects oversized content. It then clears
 * the directory, streams the content into a UUID-named file while counting bytes and computing
 * SHA-256, reads the duration with MediaMetadataRetriever, and returns a map describing the copy.
 * isInRecordingDir confirms by canonical path that a file sits under that directory. stopPlayback
 * releases the MediaPlayer and puts state back to "idle". A single-thread executor and a
 * main-looper handler are held so work can run off the main thread and post results back to it.
 */
package app.callerid;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import in.co.calrano.calrano_erp_mobile.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

public final class CallRecordingManager {
    public final MainActivity activity;
    public final ExecutorService executor;
    public final Handler mainHandler;
    /**
     * Null when nothing is playing; stopPlayback releases it and clears it.
     */
    public MediaPlayer player;
    public MethodChannel.Result pendingPickResult;
    /**
     * Starts as "idle" and is reset to "idle" by stopPlayback.
     */
    public String state;
    public String errorMessage;
    /**
     * Byte ceiling held by the manager, 20971520 bytes (20 MiB); importRecording checks against
     * its own maxBytes parameter instead.
     */
    public long maxBytes;

    public CallRecordingManager(MainActivity activity) {
        this.activity = activity;
        this.maxBytes = 20971520L;
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.state = "idle";
    }

    public final File recordingDir() {
        // mkdirs runs on every call, so callers get an existing directory even after the cache has
        // been wiped.
        File file = new File(this.activity.getCacheDir(), "call-rec");
        file.mkdirs();
        return file;
    }

    /**
     * Copies the content at uri into a fresh file in the recording directory (after clearing it),
     * hashing it on the way, and describes the copy. Throws SizeLimitException when the content
     * is larger than maxBytes.
     */
    public final Map<String, Object> importRecording(Uri uri, long maxBytes) throws IOException, NoSuchAlgorithmException, SizeLimitException {
        ContentResolver contentResolver = this.activity.getContentResolver();
        // Both columns are optional: a missing column, null name or null size leaves the defaults
        // below.
        Cursor cursor = contentResolver.query(uri, new String[]{"_display_name", "_size"}, null, null, null);
        String name = "recording";
        // -1 marks an unknown size, which never trips the early check, so only the byte count
        // while streaming can reject such content.
        long length = -1L;
        if (cursor != null) {
            Throwable throwable = null;
            try {
                if (cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex("_display_name");
                    int sizeIndex = cursor.getColumnIndex("_size");
                    String string2;
                    if (nameIndex >= 0 && (string2 = cursor.getString(nameIndex)) != null) {
                        name = string2;
                    }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        length = cursor.getLong(sizeIndex);
                    }
                }
            }
            catch (Throwable throwable2) {
                throwable = throwable2;
                throw throwable2;
            }
            finally {
                // closeFinally closes the cursor and, when an error was recorded, adds any close
                // failure as suppressed so the original error is the one thrown.
                CloseableKt.closeFinally(cursor, throwable);
            }
        }
        // This check comes before the directory is cleared, so content rejected by its reported
        // size leaves the previous recording in place.
        if (length > maxBytes) throw new SizeLimitException();
        String mimeType = contentResolver.getType(uri);
        int dotIndex = name.lastIndexOf('.', name.length() - 1);
        // The extension is the text after the last dot, lowercased and cut to 5 characters. For
        // example, "Call.M4A" gives "m4a", "x.abcdefg" gives "abcde", and "recording" or "file."
        // gives "".
        String subSequence = (dotIndex == -1 ? "" : name.substring(dotIndex + 1, name.length())).toLowerCase(Locale.ROOT);
        String substring = subSequence.substring(0, Math.min(5, subSequence.length()));
        // Every file in the directory is deleted, so at most one imported recording is kept at a
        // time.
        File[] listFiles = this.recordingDir().listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {
                file.delete();
            }
        }
        if (substring.length() > 0) {
            substring = '.' + substring;
        } else {
            substring = "";
        }
        // The stored name is a random UUID plus the extension, so the provider's display name
        // never becomes part of the path.
        File file = new File(this.recordingDir(), UUID.randomUUID().toString() + substring);
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        long l = 0L;
        try {
            InputStream inputStream = contentResolver.openInputStream(uri);
            if (inputStream == null) {
                // This exception is caught by the outer handler below, which removes the empty
                // target file.
                throw new IllegalStateException("no stream");
            }
            Throwable inputError = null;
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                Throwable outputError = null;
                try {
                    byte[] bArray = new byte[65536];
                    while (true) {
                        int read = inputStream.read(bArray);
                        if (read < 0) {
                            break;
                        }
                        l += read;
                        // The running total is checked before the chunk is hashed or written. With
                        // a limit of 100000 bytes, a second 65536-byte read brings the total to
                        // 131072 and is never written.
                        if (l > maxBytes) {
                            throw new SizeLimitException();
                        }
                        messageDigest.update(bArray, 0, read);
                        fileOutputStream.write(bArray, 0, read);
                    }
                }
                catch (Throwable writeFailure) {
                    outputError = writeFailure;
                    throw writeFailure;
                }
                finally {
                    CloseableKt.closeFinally(fileOutputStream, outputError);
                }
            }
            catch (Throwable readFailure) {
                inputError = readFailure;
                throw readFailure;
            }
            finally {
                CloseableKt.closeFinally(inputStream, inputError);
            }
        }
        catch (Exception exception) {
            // Any failure, including SizeLimitException, deletes the partial copy before
            // rethrowing. After a streaming rejection the directory is therefore left empty.
            file.delete();
            throw exception;
        }
        // Stays null when the file has no readable duration; "playable" is derived from it.
        Integer duration = null;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(file.getAbsolutePath());
            // The duration is in milliseconds, truncated to seconds, e.g. "125400" gives 125.
            String string = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            Long l3;
            if (string != null && (l3 = StringsKt.toLongOrNull(string)) != null) {
                duration = (int) (l3 / 1000);
            } else {
                duration = null;
            }
            // Released here on success; the catch below covers the failure path.
            mediaMetadataRetriever.release();
        }
        catch (Exception exception) {
            // A file that cannot be read as media still frees the retriever.
            try {
                mediaMetadataRetriever.release();
            }
            catch (Exception ignored) {}
        }
        String absolutePath = file.getAbsolutePath();
        Pair[] pairs = new Pair[]{
                new Pair<>("path", absolutePath),
                new Pair<>("name", name),
                new Pair<>("size", l),
                new Pair<>("sha256", ArraysKt.joinToString(messageDigest.digest(), "", "", "", -1, "...", new HexByteFormatter())),
                new Pair<>("mime", mimeType),
                new Pair<>("duration_seconds", duration),
                new Pair<>("playable", duration != null)
        };
        return MapsKt.mapOf(pairs);
    }

    public final boolean isInRecordingDir(File file) throws IOException {
        String string = file.getCanonicalPath();
        // The trailing separator stops a sibling such as "call-rec2" from passing the prefix test.
        // The directory itself also fails, and canonical paths resolve ".." and symlinks before
        // comparing.
        return string.startsWith(this.recordingDir().getCanonicalPath() + File.separator);
    }

    /**
     * Carries no message; callers tell it apart only by its type.
     */
    public static final class SizeLimitException extends Exception {
        public SizeLimitException() {
            super();
        }
    }

    /**
     * stop and release each sit in their own try, so a player in a state where stop throws is
     * still released. Even with no player, the field is cleared and state returns to "idle".
     */
    public final void stopPlayback() {
        MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            }
            catch (Exception exception) {
            }
            try {
                mediaPlayer.release();
            }
            catch (Exception exception2) {
            }
        }
        this.player = null;
        this.state = "idle";
    }
}
