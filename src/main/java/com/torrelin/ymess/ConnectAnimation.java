package com.torrelin.ymess;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Image;

/**
 * Steps through the frames once each period while started, and tells its callback each time.
 */
public final class ConnectAnimation {
    /**
     * Called after each step, from the animation's timer thread.
     */
    public interface Callback {
        void onFrame();
    }

    public Image[] frames;
    public int periodMs;
    public Callback callback;
    public int frame;
    private Timer timer;

    public ConnectAnimation(Image[] frames, int periodMs, Callback callback) {
        this.frames = frames;
        this.periodMs = periodMs;
        this.callback = callback;
    }

    public final synchronized void start() {
        stop();
        frame = 0;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public final void run() {
                frame = (frame + 1) % frames.length;
                callback.onFrame();
            }
        }, periodMs, periodMs);
    }

    public final synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public final Image currentFrame() {
        return frames[frame];
    }
}
