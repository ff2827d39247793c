// Stand-in for the uni-app SDK, which no registry serves: only the members that this module uses.
package io.dcloud.feature.uniapp.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The host page that a module serves: its Context and its UI thread.
 */
public class UniSDKInstance {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Runs the task on the main thread: at once when called there, else posted to it. */
    public void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
}
