// Stand-in for Google Play services' maps BitmapDescriptor: the image of a marker, held by the
// maps service behind an object wrapper.
package com.google.android.gms.maps.model;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class BitmapDescriptor {
    public final IObjectWrapper remoteObject;

    public BitmapDescriptor(IObjectWrapper remoteObject) {
        this.remoteObject = remoteObject;
    }
}
