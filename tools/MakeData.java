/*
 * Builds the resource folder. It creates the folder, then lets Art.fill and Tables.fill, in that
 * order, fill three shared arrays and write their own files there. Only after both have run are
 * the arrays written to "/i".
 */
import java.io.*;

/**
 * Writes the game's resources (src/main/resources) from the tables and texts in this folder.
 * Run from the project's root:
 *   javac -d target/tools tools/*.java && java -cp target/tools MakeData src/main/resources
 *
 * "/i" is 3892 bytes (D), 3932 big-endian shorts (P) and 107 big-endian ints (C). Art fills the
 * fonts, glyph and sprite-frame parts and writes "/p" and "/g<n>"; Tables fills the keys, texts,
 * sounds, screens, items and dictionary parts and writes "/l", "/s" and "/b<n>".
 */
public class MakeData {
    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        byte[] d = new byte[3892];
        short[] p = new short[3932];
        int[] c = new int[107];
        Art.fill(d, p, c, dir);
        Tables.fill(d, p, c, dir);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "i")));
        out.write(d);
        // D's raw bytes come first, then P and C big-endian, so "/i" is 3892 + 3932 * 2 + 107 * 4
        // = 12184 bytes.
        for (int i = 0; i < p.length; i++) out.writeShort(p[i]);
        for (int i = 0; i < c.length; i++) out.writeInt(c[i]);
        out.close();
    }
}
