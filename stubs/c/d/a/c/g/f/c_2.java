// Stand-in for Google Play services' maps internals (obfuscated): parcel helpers.
package c.d.a.c.g.f;

import android.os.Parcel;
import android.os.Parcelable;

public class c_2 {
    /** Writes a parcelable that may be null: a presence flag, then its contents. */
    public static void a(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }
}
