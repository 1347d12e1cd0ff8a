// Stand-in for the image_picker plugin's class m_2 (the result of a pick call, a Flutter plugin,
// not served): answers the message's reply.
package app.alarm.bridge;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

public final class m_2 {
    public final BasicMessageChannel.Reply<Object> reply;

    public m_2(BasicMessageChannel.Reply<Object> reply) {
        this.reply = reply;
    }

    /** Replies with the error as the plugin's three-item error list. */
    public void error(Throwable error) {
        ArrayList<Object> wrapped = new ArrayList<>(3);
        if (error instanceof f_2) {
            f_2 known = (f_2) error;
            wrapped.add(known.code);
            wrapped.add(known.getMessage());
            // These errors carry no details.
            wrapped.add(null);
        } else {
            wrapped.add(error.toString());
            wrapped.add(error.getClass().getSimpleName());
            wrapped.add("Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error));
        }
        reply.reply(wrapped);
    }
}
