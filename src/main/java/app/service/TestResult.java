/*
 * An immutable value passed between the speed-test service and its client. writeToParcel writes
 * the four values as three doubles and an int, and CREATOR reads them back in that same order.
 * describeContents is 0 because no file descriptors are written.
 */
package app.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The values of a speed test so far: ping in ms, download and upload in Mbps, and the progress
 * of the running phase in percent.
 */
public class TestResult implements Parcelable {
    public final double ping;
    public final double download;
    public final double upload;
    public final int progress;

    public TestResult(double ping, double download, double upload, int progress) {
        this.ping = ping;
        this.download = download;
        this.upload = upload;
        this.progress = progress;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(ping);
        out.writeDouble(download);
        out.writeDouble(upload);
        // This field order is the wire format; any change has to be made in createFromParcel too.
        out.writeInt(progress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TestResult> CREATOR = new Creator<TestResult>() {
        @Override
        public TestResult createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads fill ping, download, upload and
            // progress in that order.
            return new TestResult(in.readDouble(), in.readDouble(), in.readDouble(), in.readInt());
        }

        @Override
        public TestResult[] newArray(int size) {
            return new TestResult[size];
        }
    };

    @Override
    public String toString() {
        return "TestResult{ping=" + ping + ", download=" + download + ", upload=" + upload
                + ", progress=" + progress + '}';
    }
}
