/*
 * Small working replacement for the kiyut shell utilities (kiyut.swing.shell.util), written from
 * this project's callers: only the members the program uses.
 */
package kiyut.swing.shell.util;

import java.io.File;
import java.util.Locale;

public class ShellUtilities {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private ShellUtilities() {
    }

    /**
     * Two lower case hex digits per byte, e.g. {0x0f, 0xa0} gives "0fa0".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * The lower case text after the last dot of the file name, or "" when the name has no dot.
     */
    public static String getFileSuffix(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
