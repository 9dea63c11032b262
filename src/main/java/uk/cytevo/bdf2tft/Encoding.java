/*
 * Holds a 256-slot table that maps code points 0-255 of a target character set to glyph encodings
 * in the BDF font, with NOENCODING (-1) marking unmapped slots. The low half (0-127) and high half
 * (128-255) are scanned separately to find the first and last mapped code point in each. These
 * scans return -1 when a half has no mapping.
 */
package uk.cytevo.bdf2tft;

public class Encoding {

    public static final int NOENCODING = -1; // indicates no translation
    private final String name;
    private final String nameincode;
    /**
     * The index is the code point, so callers must stay within 0-255.
     */
    private final int[] encoding = new int[256];

    public Encoding(String name, String nameincode) {
        // Every slot starts unmapped, so getEncodingCount returns 0 until addEncoding is called.
        for (int i = 0; i < 256; i++) {
            encoding[i] = NOENCODING;
        }
        this.name = name;
        this.nameincode = nameincode;
    }

    public String getNameInCode() {
        return nameincode;
    }

    public String getName() {
        return name;
    }

    public void addEncoding(int codepoint, int encoding) {
        this.encoding[codepoint] = encoding;
    }

    public void removeEncoding(int codepoint) {
        encoding[codepoint] = NOENCODING;
    }

    public int getEncodingCount() {
        int count = 0;
        for (int i = 0; i < 256; i++) {
            if (encoding[i] != NOENCODING) {
                count++;
            }
        }
        return count;
    }

    public int getEncoding(int cp) {
        return encoding[cp];
    }

    /**
     * For example, with only 32 and 126 mapped, the low minimum is 32, the low maximum is 126, and
     * both high methods return -1.
     */
    public int getLowMinEncoding() {
        for (int i = 0; i < 128; i++) {
            if (encoding[i] != NOENCODING) {
                return i;
            }
        }
        return -1;
    }

    public int getLowMaxEncoding() {
        for (int i = 127; i >= 0; i--) {
            if (encoding[i] != NOENCODING) {
                return i;
            }
        }
        return -1;
    }

    public int getHighMinEncoding() {
        for (int i = 128; i < 256; i++) {
            if (encoding[i] != NOENCODING) {
                return i;
            }
        }
        return -1;
    }

    public int getHighMaxEncoding() {
        for (int i = 255; i >= 128; i--) {
            if (encoding[i] != NOENCODING) {
                return i;
            }
        }
        return -1;
    }
}
