/*
 * Renders a map marker icon from an inflated layout: the constructor inflates the marker view
 * once, and each createMarker call fills in the label and performance colour, measures and draws
 * the view into a bitmap, and converts that bitmap into a Maps BitmapDescriptor. If the conversion
 * fails, a default marker descriptor is returned instead.
 */
package app.speedtest.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;

import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;

import sdk.util.SdkUtils;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import app.speedtest.model.enums.Performance;
import app.speedtest.utils.AppLog;
import app.speedtest.utils.PerformanceColors;

import meteor.test.and.grade.internet.connection.speed.R;

/**
 * Utils for markers.
 */
public class MarkerFactory {

  /**
   * Inflated once and reused by every createMarker call; stays null when the context was null or
   * inflation threw a NullPointerException, in which case createMarker cannot run.
   */
  public View markerView;

  public MarkerFactory(Context context) {
    try {
      if (context != null) {
        markerView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
            R.layout.marker_normal, null);
      }
    } catch (NullPointerException e) {
      AppLog.logException("MarkerUtils", e);
    }
  }

  public BitmapDescriptor createMarker(String label, Performance performance) {
    // Missing inputs get defaults: a null performance draws as POOR and a null label as empty
    // text.
    performance = performance == null ? Performance.POOR : performance;
    label = label == null ? "" : label;

    CircularTextView labelView = markerView.findViewById(R.id.markerLabel);
    labelView.setPerformance(performance);
    labelView.setLabelText(label);

    View bottomTriangle = markerView.findViewById(R.id.vBottomTriangle);
    int targetColor = PerformanceColors.INSTANCE.colorFor(performance);
    // mutate() gives this drawable its own state, so the tint does not spill onto other drawables
    // inflated from the same resource.
    bottomTriangle.getBackground()
        .mutate()
        .setColorFilter(targetColor, PorterDuff.Mode.SRC_ATOP);

    // UNSPECIFIED lets the view take its natural size; laying it out at the origin with that size
    // makes the bitmap below match it exactly.
    markerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
    markerView.buildDrawingCache();

    Bitmap bitmap = Bitmap.createBitmap(markerView.getMeasuredWidth(),
        markerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
    Drawable background = markerView.getBackground();
    if (background != null) {
      background.draw(canvas);
    }

    markerView.draw(canvas);

    try {
      return createFromBitmap(bitmap);
    } catch (Exception e) {
      AppLog.logException("MarkerUtils", e);
      return createMarkerFallback();
    }
  }

  /**
   * Create the marker with the selected bitmap.
   *
   * @param bitmap Bitmap
   * @return marker icon
   */
  private BitmapDescriptor createFromBitmap(Bitmap bitmap) {
    try {
      c.d.a.c.g.f.a_2 delegate = SdkUtils.bitmapDescriptorFactory();
      Parcel data = delegate.d();
      // The bitmap is written into the request parcel, and the reply's strong binder is wrapped as
      // the descriptor before the reply parcel is recycled.
      c.d.a.c.g.f.c_2.a(data, bitmap);
      Parcel reply = delegate.a(6, data);
      IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
      reply.recycle();
      return new BitmapDescriptor(wrapper);
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }

  /**
   * Create a default marker icon.
   *
   * @return marker icon
   */
  private BitmapDescriptor createMarkerFallback() {
    try {
      c.d.a.c.g.f.a_2 delegate = SdkUtils.bitmapDescriptorFactory();
      Parcel reply = delegate.a(4, delegate.d());
      IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
      reply.recycle();
      return new BitmapDescriptor(wrapper);
    } catch (RemoteException e) {
      throw new RuntimeRemoteException(e);
    }
  }
}
