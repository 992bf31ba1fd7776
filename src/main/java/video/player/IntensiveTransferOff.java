/*
 * Instruction whose stop step broadcasts the transfer-off action to the receiver before running
 * the base stop; notifyReceiver separately enables the receiver's shared instance.
 */
package video.player;

import android.content.Intent;

import com.raltatia.datacollection.schedules.monitors.IntensiveDataTransferReceiver;

import sdk.core.app.AppContext;
import sdk.core.app.measurement.BaseInstruction;

/**
 * Test instruction that stops Intensive Data Transfer
 */
public class IntensiveTransferOff extends BaseInstruction {

  public IntensiveTransferOff() {
  }

  @Override
  public void stop() {
    // Naming the receiver class makes the intent explicit, so only that component receives it.
    final Intent intent = new Intent(AppContext.context, IntensiveDataTransferReceiver.class);
    String action = "com.raltatia.action.INTENSIVE_DATA_TRANSFER_OFF";

    intent.setAction(action);
    AppContext.context.sendBroadcast(intent);
    super.stop();
  }

  public void notifyReceiver() {
    IntensiveDataTransferReceiver.getInstance().setEnabled(true);
  }
}
