/*
 * Samples the total traffic counters and the elapsed clock, and turns the difference from the
 * previous sample into rates.
 */
package app.device.state;

import android.net.TrafficStats;
import android.os.SystemClock;

import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.state.StateProbe;

/**
 * Reads the device's traffic: bytes per second received and sent since the previous reading.
 * The first reading, and one where the platform has no counters, has no rates.
 */
public class ThroughputProbe extends StateProbe {
    public long lastRx = TrafficStats.UNSUPPORTED;
    public long lastTx = TrafficStats.UNSUPPORTED;
    public long lastTime;

    @Override
    public void perform(Instruction instruction) {
        long rx = TrafficStats.getTotalRxBytes();
        long tx = TrafficStats.getTotalTxBytes();
        long now = SystemClock.elapsedRealtime();
        reading.clear();
        // The now > lastTime test also guards against dividing by zero.
        if (lastRx != TrafficStats.UNSUPPORTED && rx != TrafficStats.UNSUPPORTED && now > lastTime) {
            // Multiplying before dividing keeps precision: 500,000 bytes over 2,000 ms gives
            // 500,000 * 1000 / 2000 = 250,000 bytes per second.
            reading.put("THROUGHPUT_RX_BPS", (rx - lastRx) * 1000 / (now - lastTime));
            reading.put("THROUGHPUT_TX_BPS", (tx - lastTx) * 1000 / (now - lastTime));
        }
        // Stored even when no rates were written, so the next reading has a base.
        lastRx = rx;
        lastTx = tx;
        lastTime = now;
    }
}
