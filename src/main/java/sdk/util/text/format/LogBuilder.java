package sdk.util.text.format;

/**
 * Builds a log line from parts.
 */
public class LogBuilder {
    private final StringBuilder text;

    private LogBuilder(String start) {
        text = new StringBuilder(start);
    }

    public static LogBuilder begin(String start) {
        return new LogBuilder(start);
    }

    public LogBuilder append(Object part) {
        text.append(part);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
