package app.device.state;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.List;

import sdk.core.app.AppContext;
import sdk.core.app.location.LocationSource;
import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.state.StateProbe;

/**
 * Reads the mobile network: its operator and, with location allowed, how many cells are seen.
 */
public class CellInfoProbe extends StateProbe {

    @Override
    public void perform(Instruction instruction) {
        TelephonyManager telephony = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
        reading.clear();
        reading.put("CELL_OPERATOR", telephony.getNetworkOperatorName());
        reading.put("CELL_OPERATOR_CODE", telephony.getNetworkOperator());
        if (LocationSource.Holder.instance.isEnabled()) {
            List<CellInfo> cells = telephony.getAllCellInfo();
            reading.put("CELL_COUNT", cells == null ? 0 : cells.size());
        }
    }
}
