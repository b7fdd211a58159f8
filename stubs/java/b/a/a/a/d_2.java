package b.a.a.a;

import java.nio.charset.Charset;

/**
 * Stand-in for the library's statistical detector, used through b_2. It tells a byte-order mark,
 * UTF-8 (every multi-byte sequence well formed), GB18030 (Chinese double-byte text) and ASCII apart;
 * anything else gets no answer.
 */
public class d_2 {
    private static final d_2 INSTANCE = new d_2();

    public static d_2 a() {
        return INSTANCE;
    }

    Charset detect(byte[] data, int length) {
        if (length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf) {
            return Charset.forName("UTF-8");
        }
        if (length >= 2 && ((data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff)) {
            return Charset.forName("UTF-16BE");
        }
        if (length >= 2 && ((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe)) {
            return Charset.forName("UTF-16LE");
        }
        boolean ascii = true;
        boolean utf8 = true;
        boolean gb = true;
        for (int i = 0; i < length; ) {
            int b = data[i] & 0xff;
            if (b < 0x80) {
                i++;
                continue;
            }
            ascii = false;
            int extra = b >= 0xf0 && b <= 0xf4 ? 3 : b >= 0xe0 ? 2 : b >= 0xc2 && b <= 0xdf ? 1 : -1;
            if (extra < 0) {
                utf8 = false;
            } else {
                for (int k = 1; k <= extra; k++) {
                    // a sequence cut off by the end of the sample still counts as UTF-8
                    if (i + k < length && (data[i + k] & 0xc0) != 0x80) {
                        utf8 = false;
                    }
                }
            }
            if (b == 0x80 || b == 0xff || (i + 1 < length && ((data[i + 1] & 0xff) < 0x40 || (data[i + 1] & 0xff) == 0x7f))) {
                gb = false;
            }
            i += utf8 && extra > 0 ? extra + 1 : 2;
        }
        if (ascii) {
            return Charset.forName("US-ASCII");
        }
        if (utf8) {
            return Charset.forName("UTF-8");
        }
        if (gb) {
            return Charset.forName("GB18030");
        }
        return null;
    }
}
