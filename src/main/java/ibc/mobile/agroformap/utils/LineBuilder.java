package ibc.mobile.agroformap.utils;

/**
 * Accumulates text: addLine ends what it adds with a line break, append does not.
 */
public class LineBuilder {
    private final StringBuilder builder = new StringBuilder();

    public void addLine(String line) {
        builder.append(line).append("\n");
    }

    public void append(String text) {
        builder.append(text);
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
