// Stand-in for Flutter engine internals (io.flutter.embedding.android.KeyboardMap, not served):
// the logical key of a key being synchronized.
package io.flutter.embedding.android;

public final class KeyboardMaps {
    public static final class KeyEventState {
        public final long keyId;

        public KeyEventState(long keyId) {
            this.keyId = keyId;
        }
    }
}
