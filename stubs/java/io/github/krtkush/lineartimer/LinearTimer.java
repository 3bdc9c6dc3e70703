/*
 * Stand-in for the LinearTimer library (not served): a real countdown with ticks, drawn as a ring
 * that fills from its pre-filled angle to 360 degrees.
 */
package io.github.krtkush.lineartimer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class LinearTimer {

    public interface TimerListener {
        void animationComplete();

        void timerTick(long tickUpdateInMillis);

        void onTimerReset();
    }

    /** getCountUpdate type that reports the time left; any other reports the time elapsed. */
    public static final int COUNT_DOWN_TIMER = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinearTimerView view;
    private final long duration;
    private final float preFillAngle;
    private final TimerListener listener;
    private final int countType;
    private final long tickInterval;
    private LinearTimerStates state = LinearTimerStates.INITIALIZED;
    private long elapsed;
    private long resumedAt;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            elapsed += now - resumedAt;
            resumedAt = now;
            if (elapsed >= duration) {
                elapsed = duration;
                state = LinearTimerStates.FINISHED;
                show();
                if (listener != null) {
                    listener.timerTick(countType == COUNT_DOWN_TIMER ? 0 : duration);
                    listener.animationComplete();
                }
                return;
            }
            show();
            if (listener != null) {
                listener.timerTick(countType == COUNT_DOWN_TIMER ? duration - elapsed : elapsed);
            }
            handler.postDelayed(this, Math.min(tickInterval, duration - elapsed));
        }
    };

    private LinearTimer(Builder builder) {
        view = builder.view;
        duration = builder.duration;
        preFillAngle = builder.preFillAngle;
        listener = builder.listener;
        countType = builder.countType;
        tickInterval = builder.tickInterval;
        show();
    }

    private void show() {
        if (view != null) {
            view.setSweepAngle(preFillAngle + (360 - preFillAngle) * elapsed / Math.max(1, duration));
        }
    }

    public LinearTimerStates getState() {
        return state;
    }

    public void startTimer() {
        if (state != LinearTimerStates.INITIALIZED) {
            throw new IllegalStateException("Timer already started: " + state);
        }
        state = LinearTimerStates.ACTIVE;
        resumedAt = SystemClock.uptimeMillis();
        handler.post(tick);
    }

    public void pauseTimer() {
        if (state != LinearTimerStates.ACTIVE) {
            throw new IllegalStateException("Timer not running: " + state);
        }
        handler.removeCallbacks(tick);
        elapsed += SystemClock.uptimeMillis() - resumedAt;
        state = LinearTimerStates.PAUSED;
    }

    public void resetTimer() {
        handler.removeCallbacks(tick);
        elapsed = 0;
        state = LinearTimerStates.INITIALIZED;
        show();
        if (listener != null) {
            listener.onTimerReset();
        }
    }

    public static class Builder {
        private LinearTimerView view;
        private long duration;
        private float preFillAngle;
        private TimerListener listener;
        private int countType = COUNT_DOWN_TIMER;
        private long tickInterval = 1000;

        public Builder linearTimerView(LinearTimerView view) {
            this.view = view;
            return this;
        }

        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder preFillAngle(float preFillAngle) {
            this.preFillAngle = preFillAngle;
            return this;
        }

        public Builder timerListener(TimerListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder getCountUpdate(int countType, long tickInterval) {
            this.countType = countType;
            this.tickInterval = tickInterval;
            return this;
        }

        public LinearTimer build() {
            return new LinearTimer(this);
        }
    }
}
