// Stand-in for the Play-services location entry (the obfuscated c.d.a.c.h.d): a(Context) gives the
// fused location client, b(Context) the settings client. Play services are not on this machine:
// this client hands on the platform LocationManager's GPS fixes.
package c.d.a.c.h;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class d_2 {
    public final LocationManager manager;

    private d_2(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static d_2 a(Context context) {
        return new d_2(context);
    }

    public static d_2 b(Context context) {
        return new d_2(context);
    }

    public void requestLocationUpdates(LocationListener listener) {
        // Only GPS fixes, each second; Play services' fused client also uses network locations.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener, Looper.getMainLooper());
    }
}
