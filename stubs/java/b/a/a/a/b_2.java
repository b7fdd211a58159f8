package b.a.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the charset-detection library that the app calls under this shortened name (a proxy
 * that asks its detectors in turn). No registry serves it; the detectors it holds are d_2.
 */
public class b_2 {
    private static final b_2 INSTANCE = new b_2();
    private final List<d_2> detectors = new ArrayList<d_2>();

    public static b_2 a() {
        return INSTANCE;
    }

    /** Adds a detector; the first one that answers wins. */
    public synchronized boolean a(d_2 detector) {
        return !detectors.contains(detector) && detectors.add(detector);
    }

    /** The charset of the first length bytes of the stream, or null when no detector knows. */
    public Charset a(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(data, read, length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        List<d_2> copy;
        synchronized (this) {
            copy = new ArrayList<d_2>(detectors);
        }
        for (d_2 detector : copy) {
            Charset charset = detector.detect(data, read);
            if (charset != null) {
                return charset;
            }
        }
        return null;
    }
}
