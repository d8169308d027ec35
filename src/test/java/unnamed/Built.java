package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Builds resource files for the tests and puts them on the test class path (target/test-classes). */
final class Built {
    interface Body { void write(DataOutputStream d) throws IOException; }

    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        body.write(d);
        d.flush();
        return out.toByteArray();
    }

    /** Writes the resource /name and returns "/name". */
    static String put(String name, byte[] data) throws Exception {
        File f = new File(new File(Built.class.getProtectionDomain().getCodeSource().getLocation().toURI()), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        f.deleteOnExit();
        return "/" + name;
    }

    // script words: opcode in the top byte, operand in the low 16 bits
    static int op(int code, int operand) { return code << 24 | operand & 0xFFFF; }
    static int num(int n) { return op(0, n); }
    static int call(int id, int argc, int results) { return 17 << 24 | id << 16 | argc << 8 | results; }
    static final int RET = 18 << 24;

    /** Writes /name.app1 and /name.app2 (173 blank strings, then extra) and returns "/name.app". */
    static String app(String name, String[] extra, int[]... functions) throws Exception {
        put(name + ".app1", bytes(d -> {
            d.writeBytes("PAPP");
            d.writeInt(173 + extra.length);
            d.writeInt(functions.length);
            d.writeInt(0);
            int offset = 100; // any base: the reader measures from the first offset
            for (int[] f : functions) { d.writeInt(offset); offset += 4 + 4 * f.length; }
            for (int i = 0; i < 173 + extra.length; i++) d.writeUTF(i < 173 ? "" : extra[i - 173]);
        }));
        put(name + ".app2", bytes(d -> {
            for (int[] f : functions) { d.writeInt(f.length); for (int w : f) d.writeInt(w); }
        }));
        return "/" + name + ".app";
    }
}
