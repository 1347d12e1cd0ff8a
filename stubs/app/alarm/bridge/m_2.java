// Stand-in for the image_picker plugin's class m_2 (the result of a pick call, a Flutter plugin,
// not served): answers the message's reply.
package app.alarm.bridge;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.Arrays;

public final class m_2 {
    public final BasicMessageChannel.Reply<Object> reply;

    public m_2(BasicMessageChannel.Reply<Object> reply) {
        this.reply = reply;
    }

    /** Replies with the error as the plugin's three-item error list; these errors carry no details. */
    public void error(f_2 error) {
        reply.reply(Arrays.asList(error.code, error.getMessage(), null));
    }
}
