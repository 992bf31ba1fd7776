/*
 * Collects probe readings through a builder and freezes them, under a tag, into a bundle. build
 * copies the list, so the builder can keep adding without changing bundles it has already built.
 */
package sdk.core.app.measurement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sdk.core.app.measurement.probe.ValuesProvider;

/**
 * The readings of several probes taken together, under a tag.
 */
public class MeasurementBundle {
    public final List<ValuesProvider> readings;
    public final String tag;

    private MeasurementBundle(Builder builder) {
        // The list is copied and then wrapped read-only, so callers can neither add nor remove
        // readings.
        readings = Collections.unmodifiableList(new ArrayList<>(builder.readings));
        tag = builder.tag;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // Prints only the count, not the readings.
        return "MeasurementBundle{tag=" + tag + ", readings=" + readings.size() + '}';
    }

    public static class Builder {
        private final List<ValuesProvider> readings = new ArrayList<>();
        /**
         * Null until setTag is called, so an untagged bundle has a null tag.
         */
        private String tag;

        public Builder add(ValuesProvider reading) {
            readings.add(reading);
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public MeasurementBundle build() {
            return new MeasurementBundle(this);
        }
    }
}
