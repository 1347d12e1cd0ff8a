/*
 * Runnable with no work of its own: kind 0 only reads MainThreadHolder.mainHandler, which loads
 * that class and builds its handler; kind 1, set by the entry constructor, returns at once.
 */
package app.callerid;

import android.os.Handler;

public final class IdleTask implements Runnable {
    public final int kind;

    public IdleTask() {
        this.kind = 0;
    }

    public IdleTask(support.Registry.Entry entry) {
        this.kind = 1;
    }

    private final void idle() {
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Handler mainHandler = MainThreadHolder.mainHandler;
                return;
            default:
                return;
        }
    }
}
