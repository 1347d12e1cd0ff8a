// Stand-in for the image_picker plugin's class i3.d_2 (a Flutter plugin, not served): ends a pick
// call with an error.
package i3;

import app.alarm.bridge.f_2;
import app.alarm.bridge.m_2;

public final class d_2 {
    public static void a(m_2 result, f_2 error) {
        result.error(error);
    }
}
