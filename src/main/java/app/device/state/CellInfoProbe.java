/*
 * Fills the reading with the mobile operator's name and code. When fine location is granted, it
 * also adds the number of cells that are seen.
 */
package app.device.state;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.List;

import sdk.core.app.AppContext;
import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.state.StateProbe;

/**
 * Reads the mobile network: its operator and, with fine location allowed, how many cells are seen.
 */
public class CellInfoProbe extends StateProbe {

    @Override
    public void perform(Instruction instruction) {
        TelephonyManager telephony = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
        // Cleared first so that no key from an earlier reading remains, such as CELL_COUNT after
        // the permission is revoked.
        reading.clear();
        reading.put("CELL_OPERATOR", telephony.getNetworkOperatorName());
        reading.put("CELL_OPERATOR_CODE", telephony.getNetworkOperator());
        // getAllCellInfo needs fine location since API 29: with coarse alone it throws.
        if (AppContext.context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            List<CellInfo> cells = telephony.getAllCellInfo();
            // A null list counts as 0 cells. Without the permission the key is left out, so its
            // absence means unknown, not zero.
            reading.put("CELL_COUNT", cells == null ? 0 : cells.size());
        }
    }
}
