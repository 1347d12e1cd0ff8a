// Stand-in for Flutter engine internals (io.flutter.embedding.android.KeyEmbedderResponder, not
// served): a synthesized key event updates the keys held down and is sent to the framework.
package io.flutter.embedding.android;

import java.util.HashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

public final class KeyEventDispatcher {
    public final BinaryMessenger messenger;
    // Physical key -> logical key, for the keys the framework was told are down.
    public final HashMap<Long, Long> pressingRecords = new HashMap<>();

    public KeyEventDispatcher(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    public void synthesizeKeyEvent(boolean isDown, long logicalKey, long physicalKey, long timestamp) {
        if (isDown) pressingRecords.put(physicalKey, logicalKey);
        else pressingRecords.remove(physicalKey);
        HashMap<String, Object> data = new HashMap<>();
        data.put("timestamp", timestamp);
        data.put("physical", physicalKey);
        data.put("logical", logicalKey);
        data.put("synthesized", true);
        messenger.send("flutter/keydata", new MethodCall(isDown ? "down" : "up", data), null);
    }
}
