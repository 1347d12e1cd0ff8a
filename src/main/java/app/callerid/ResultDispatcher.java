/*
 * Main-thread hop that hands the imported recording map to a Flutter result's success.
 */
package app.callerid;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class ResultDispatcher implements Runnable {

    public final MethodChannel.Result callback;
    public final Object result;

    /**
     * Stored as Object; the map reaches success unchanged.
     */
    public ResultDispatcher(MethodChannel.Result callback, Map result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        callback.success(result);
    }
}
