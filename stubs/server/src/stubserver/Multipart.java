// Stand-in for the app's backend server (the real one cannot be had), used for runs and tests.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits a multipart/form-data body into its parts. The app's boundary looks like
 * "===1700000000000===", and each part has a Content-Disposition with a name and, for files, a
 * filename.
 */
public final class Multipart {

    public static final class Part {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private Multipart() {
    }

    /** The boundary named in a multipart/form-data Content-Type, or null for any other type. */
    public static String boundaryOf(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        int at = contentType.indexOf("boundary=");
        if (at < 0) return null;
        String boundary = contentType.substring(at + "boundary=".length());
        int semicolon = boundary.indexOf(';');
        if (semicolon >= 0) boundary = boundary.substring(0, semicolon);
        boundary = boundary.trim();
        if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        return boundary.isEmpty() ? null : boundary;
    }

    /** The parts of the body; throws IllegalArgumentException when the body is malformed. */
    public static List<Part> parse(byte[] body, String boundary) {
        // ISO-8859-1 maps each byte to one char, so string positions are byte positions.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        List<Part> parts = new ArrayList<>();
        int pos = text.indexOf(delimiter);
        if (pos < 0) throw new IllegalArgumentException("no boundary in the body");
        while (true) {
            pos += delimiter.length();
            if (text.startsWith("--", pos)) return parts;
            if (text.startsWith("\r\n", pos)) pos += 2;
            int headerEnd = text.indexOf("\r\n\r\n", pos);
            if (headerEnd < 0) throw new IllegalArgumentException("part without headers end");
            String headers = new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int next = text.indexOf("\r\n" + delimiter, dataStart);
            if (next < 0) throw new IllegalArgumentException("part without closing boundary");
            parts.add(makePart(headers, Arrays.copyOfRange(body, dataStart, next)));
            pos = next + 2;
        }
    }

    private static Part makePart(String headers, byte[] data) {
        String name = null;
        String filename = null;
        String contentType = null;
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                name = attribute(line, "name");
                filename = attribute(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                contentType = line.substring("content-type:".length()).trim();
            }
        }
        if (name == null) throw new IllegalArgumentException("part without a name");
        return new Part(name, filename, contentType, data);
    }

    /** The quoted value of key="..." in a header line, or null. */
    private static String attribute(String line, String key) {
        for (String item : line.split(";")) {
            item = item.trim();
            if (item.startsWith(key + "=\"") && item.endsWith("\"")) {
                return item.substring(key.length() + 2, item.length() - 1);
            }
        }
        return null;
    }
}
