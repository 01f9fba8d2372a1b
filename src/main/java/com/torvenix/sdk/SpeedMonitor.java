/*
 * Samples the app's received-byte counter on the given handler once per interval and posts
 * MSG_TOO_SLOW whenever too few bytes arrived. start sets the baseline and schedules the first
 * sample. Each sample reschedules itself, so only stop ends the loop.
 */
package com.torvenix.sdk;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Process;

/**
 * 下载测速：每个间隔统计本应用收到的字节数，过慢时向 handler 发送 what = -100
 */
public class SpeedMonitor {

    public static final int MSG_TOO_SLOW = -100;
    /** 测速间隔 */
    public static final long INTERVAL_MS = 1000;
    /** 每个间隔至少应收到的字节数 */
    public static final long MIN_BYTES_PER_INTERVAL = 10 * 1024;

    private final Handler handler;
    private long lastBytes;

    private final Runnable sample = new Runnable() {
        @Override
        public void run() {
            long bytes = receivedBytes();
            // Example: 8,000 bytes in one interval is below 10,240, so the message is sent;
            // sampling goes on either way.
            if (bytes - lastBytes < MIN_BYTES_PER_INTERVAL) {
                handler.sendEmptyMessage(MSG_TOO_SLOW);
            }
            lastBytes = bytes;
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public SpeedMonitor(Handler handler) {
        this.handler = handler;
    }

    public void start() {
        lastBytes = receivedBytes();
        handler.postDelayed(sample, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(sample);
    }

    private static long receivedBytes() {
        // The platform counter can report a negative value when it is unsupported, and this clamps
        // it to 0.
        return Math.max(0, TrafficStats.getUidRxBytes(Process.myUid()));
    }
}
