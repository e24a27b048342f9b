/*
 * Polls a ProgressInputStream once a second on a Timer thread and reports its byte count to an
 * optional listener. start and stop can each be called more than once safely.
 */
package com.belverex;

import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Nullable;

public class ProgressInputStreamWatcher {
    public interface IProgressListener {
        void onProgress(int bytesRead);
    }

    ProgressInputStream stream;
    @Nullable
    Timer watchTimer;
    private IProgressListener listener;

    public ProgressInputStreamWatcher(ProgressInputStream stream) {
        this.stream = stream;
    }

    public void start() {
        if (watchTimer == null) {
            watchTimer = new Timer();
            // The first report comes after one second and then one every second. onProgress runs
            // on the Timer's own thread, not the caller's.
            watchTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The listener is read on each tick, so setListener takes effect from the next
                    // report.
                    IProgressListener listener = getListener();
                    if (listener != null)
                        listener.onProgress(stream.getBytesRead());
                }
            }, 1000, 1000);
        }
    }

    public void stop() {
        if (watchTimer != null) {
            watchTimer.cancel();
            // A cancelled Timer cannot be reused, so the field is cleared and a later start builds
            // a new one.
            watchTimer = null;
        }
    }

    public IProgressListener getListener() {
        return listener;
    }

    public void setListener(IProgressListener listener) {
        this.listener = listener;
    }
}
