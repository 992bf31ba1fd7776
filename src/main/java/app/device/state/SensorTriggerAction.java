/*
 * Listens to a trigger sensor for a short window and, if the sensor fires, asks the subclass's
 * scheduler to schedule work after 2000 ms. perform looks up the sensor type the subclass names,
 * registers the listener, and starts a Timer that cancels the registration after 2000 ms. collect
 * cancels the registration again, calls reset and returns the scheduler as the measured values.
 * The SensorManager is cached in a static field shared by every instance, so it is fetched from
 * the system once per process.
 */
package app.device.state;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;

import sdk.core.app.AppContext;
import sdk.core.app.measurement.BaseInstruction;
import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.probe.MeasurementProbe;
import sdk.core.app.measurement.probe.ValuesProvider;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class SensorTriggerAction extends BaseInstruction implements MeasurementProbe {
    public static SensorManager sensorManager;
    public Sensor sensor;
    /**
     * The trigger event's contents are ignored; firing only passes a delay of 2000 ms to the
     * subclass's scheduler.
     */
    public final TriggerEventListener triggerListener = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
            getScheduler().schedule(2000L);
        }
    };

    @Override
    public void perform(Instruction instruction) {
        // Trigger sensor APIs need API level 18, so older devices skip both the registration and
        // the timer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return;
        if (null == sensorManager)
            sensorManager = (SensorManager) AppContext.context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(getSensorType());
        // getDefaultSensor gives null when the device lacks this sensor type; then no listener is
        // registered, but the timer is still started.
        if (null != sensor)
            sensorManager.requestTriggerSensor(triggerListener, sensor);
        // Each call creates its own Timer, and its task cancels that Timer, so the timer thread
        // ends after the single run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (null != triggerListener)
                    try {
                        // Stops listening 2000 ms after perform, so a trigger that comes later is
                        // not delivered.
                        sensorManager.cancelTriggerSensor(triggerListener, sensor);
                    } catch (IllegalArgumentException ignored) {
                        // a failed cancellation is ignored
                    }
            }
        }, 2000);
    }

    @Override
    public ValuesProvider collect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            try {
                // Cancels again in case collect runs before the timer task; any
                // IllegalArgumentException from the cancellation is swallowed.
                sensorManager.cancelTriggerSensor(triggerListener, sensor);
            } catch (IllegalArgumentException ignored) {
                // a failed cancellation is ignored
            }
        reset();
        return getScheduler();
    }

    /**
     * The Sensor type constant that perform passes to getDefaultSensor.
     */
    public abstract int getSensorType();

    /**
     * The same object receives the 2000 ms delay when the sensor fires and is returned by collect
     * as the ValuesProvider.
     */
    public abstract Scheduler getScheduler();
}
