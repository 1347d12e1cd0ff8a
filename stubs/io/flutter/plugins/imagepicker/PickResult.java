// Stand-in for the image_picker plugin's result of a pick call (a Flutter plugin, not served):
// answers the message's reply.
package io.flutter.plugins.imagepicker;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.Arrays;

public final class PickResult {
    public final BasicMessageChannel.Reply<Object> reply;

    public PickResult(BasicMessageChannel.Reply<Object> reply) {
        this.reply = reply;
    }

    /** Replies with the error as the plugin's three-item error list; these errors carry no details. */
    public void error(FlutterError error) {
        reply.reply(Arrays.asList(error.code, error.getMessage(), null));
    }
}
