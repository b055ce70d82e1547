package unnamed;

/**
 * A growable text buffer, like StringBuffer, that can also fill one placeholder ("%U") of its
 * text with an argument.
 */
public final class Layout {

    private char[] chars;

    private int count;

    public Layout() {
        this(16);
    }

    public Layout(int capacity) {
        chars = new char[capacity];
    }

    public int length() {
        return count;
    }

    public char charAt(int index) {
        return chars[index];
    }

    public void setCharAt(int index, char c) {
        chars[index] = c;
    }

    /**
     * Sets the length; the buffer grows as needed and new characters are 0.
     */
    public void setLength(int len) {
        if (len > chars.length) {
            char[] grown = new char[Math.max(len, chars.length * 2)];
            System.arraycopy(chars, 0, grown, 0, count);
            chars = grown;
        }
        for (int i = count; i < len; i++) {
            chars[i] = 0;
        }
        count = len;
    }

    public Layout appendString(String s) {
        int start = count;
        setLength(start + s.length());
        s.getChars(0, s.length(), chars, start);
        return this;
    }

    public Layout append(Layout text) {
        return appendString(String.valueOf(text));
    }

    public Layout append(int value) {
        return appendString(String.valueOf(value));
    }

    /**
     * Replaces the first "%U" of this text with the argument; returns this buffer.
     */
    public Layout formatString(String arg) {
        String s = toString();
        int at = s.indexOf("%U");
        if (at >= 0) {
            setLength(0);
            appendString(s.substring(0, at)).appendString(arg).appendString(s.substring(at + 2));
        }
        return this;
    }

    public Layout format(Layout arg) {
        return formatString(String.valueOf(arg));
    }

    public String toString() {
        return new String(chars, 0, count);
    }
}
