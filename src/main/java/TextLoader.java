import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a UTF-8 text resource made of sections: a line "[name]" opens a section, and every line
 * after it, blank ones included, is one entry of that section.
 */
public final class TextLoader {
    private String[] lines;

    public TextLoader(final String path) throws Exception {
        final InputStream in = TextLoader.class.getResourceAsStream(path.charAt(0) == '/' ? path : "/" + path);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int n;
        // A missing resource gives a null stream, so read throws and the caller sees it.
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        final String text = new String(bytes.toByteArray(), "UTF-8");
        final Vector v = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            v.addElement(line);
            start = end + 1;
        }
        // The newline that ends the last line does not start another entry.
        if (text.endsWith("\n")) {
            v.removeElementAt(v.size() - 1);
        }
        this.lines = new String[v.size()];
        v.copyInto(this.lines);
    }

    /**
     * Returns the lines of section name, or an empty array when the file has no such section.
     */
    public final String[] readSection(final String name) {
        final String head = "[" + name + "]";
        int first = 0;
        while (first < this.lines.length && !this.lines[first].equals(head)) {
            first++;
        }
        int end = ++first;
        while (end < this.lines.length && !(this.lines[end].startsWith("[") && this.lines[end].endsWith("]"))) {
            end++;
        }
        final String[] out = new String[Math.max(0, end - first)];
        System.arraycopy(this.lines, first, out, 0, out.length);
        return out;
    }

    public final void close() {
        this.lines = null;
    }
}
