// Stand-in for the record plugin's recorder session (a Flutter plugin, not served): the channel
// its events go out on and the result waiting for the recorder.
package recording;

import io.flutter.plugin.common.MethodChannel;

public final class RecordingSession {
    public MethodChannel sender;
    public MethodChannel.Result pendingCallback;
}
