/*
 * Reads a BDF bitmap font file into a BdfFont. loadFont opens the file, then loadFontInfo checks
 * the header and reads the bounding box and the property block. After that, loadNextGlyph runs
 * once per STARTCHAR block until the ENDFONT line. Every keyword search goes through skipToLine,
 * which discards lines until the first whitespace-separated token matches and then demands an
 * exact parameter count; skipTo turns those parameters into ints. All methods share one
 * BufferedReader, so they must run in this order, each picking up where the previous one stopped.
 */
package uk.cytevo.bdf2tft;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BdfUtils {

    public static BdfFont loadFont(FontConversionDirective fcd) throws FileNotFoundException, IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(fcd.bdffilepath))) {
            final BdfFont font = new BdfFont(fcd.refname, fcd.intname);
            loadFontInfo(font, in);
            // Lines before the first STARTCHAR, such as CHARS, are discarded by skipToLine; p[1]
            // is the glyph name.
            String[] p = skipToLine("STARTCHAR", 1, in);
            do {
                // Height and width come from FONTBOUNDINGBOX, so every glyph is built with the
                // font-wide cell size.
                font.addGlyph(loadNextGlyph(p[1], font.getHeight(), font.getWidth(), in));
                // add and loop if glyphs and more found, otherwise exit gracefully
                String l = in.readLine();
                if ("ENDFONT".equals(l)) {
                    // This is called only after the last glyph has been added and ENDFONT seen.
                    font.setUndefinedGlyph();
                    return font;
                }
                if (l == null) {
                    break;
                }
                p = l.split("\\s+");
            } while ("STARTCHAR".equals(p[0]) && p.length == 2);
            throw new IOException("BAD FONT format - STARTCHAR xxx does not following ENDCHAR");
        }
    }

    private static void loadFontInfo(BdfFont font, BufferedReader in) throws IOException {
        // check header
        String l = in.readLine();
        // The whole line must match exactly, so trailing spaces or any other BDF version are
        // rejected.
        if (!"STARTFONT 2.1".equals(l)) {
            throw new IOException("BAD FONT format - wrong header/version");
        }
        int[] p = skipTo("FONTBOUNDINGBOX", 4, in);
        // FONTBOUNDINGBOX holds width, height, x offset and y offset in that order; only the first
        // two are kept.
        font.setHeight(p[1]).setWidth(p[0]);
        Map<String, Object> properties = loadFontProperties(in);
        // Properties are Integer only when written unquoted, since loadFontProperties stores
        // quoted values as String.
        font.setDescent((Integer) properties.get("FONT_DESCENT"));
        font.setXHeight((Integer) properties.get("X_HEIGHT"));
        font.setCapHeight((Integer) properties.get("CAP_HEIGHT"));
        font.setUndefinedEncoding((Integer) properties.get("DEFAULT_CHAR"));
    }

    private static Map<String, Object> loadFontProperties(BufferedReader in) throws IOException {
        Map<String, Object> properties = new HashMap<>();
        String l;
        // skip till start of properties
        do {
            l = in.readLine();
            if (l == null) {
                throw new IOException("Bad FONT Format - no STARTPROPERTIES line found");
            }
        } while (!l.startsWith("STARTPROPERTIES"));
        // "STARTPROPERTIES" is 15 characters long, so substring(15) is the declared count; for
        // example, "STARTPROPERTIES 19" gives 19.
        int pcount = Integer.parseInt(l.substring(15).trim());
        while (pcount > 0) {
            l = in.readLine();
            int p = l.indexOf(' ');
            String pname = l.substring(0, p).trim();
            String pval = l.substring(p).trim();
            // strip leading and trailing quotes
            if ("\"\"".equals(pval)) {
                properties.put(pname, "");
            } else if (pval.startsWith("\"")) {
                properties.put(pname, pval.substring(1, pval.length() - 1));
            } else {
                // Unquoted values must parse as decimal integers, otherwise NumberFormatException
                // is thrown.
                properties.put(pname, Integer.parseInt(pval));
            }
            pcount--;
        }
        // check for the end of properties
        l = in.readLine();
        if (!"ENDPROPERTIES".equals(l)) {
            throw new IOException("Bad FONT Format - ENDPROPERTIES line not found where expected");
        }
        return properties;
    }

    private static BdfGlyph loadNextGlyph(String name, int height, int width, BufferedReader in) throws IOException {
        // read encoding
        String[] p = skipToLine("ENCODING", 1, in);
        int encoding = Integer.parseInt(p[1]);
        BdfGlyph g = new BdfGlyph(name, encoding, height, width);
        // read bitmap
        skipToLine("BITMAP", 0, in);
        for (;;) {
            String l = in.readLine();
            if (l == null) {
                throw new IOException("Bad FONT Format - EOF found while reading glyph bitmap (" + g.getName() + ")");
            }
            if ("ENDCHAR".equals(l)) {
                break;
            }
            // Each bitmap row is passed on unchanged as its hex text.
            g.addBitmapLine(l);
        }
        return g;
    }

    /**
     * For example, skipTo("FONTBOUNDINGBOX", 4, in) on "FONTBOUNDINGBOX 8 16 0 -4" returns {8, 16,
     * 0, -4}.
     */
    private static int[] skipTo(String command, int pcount, BufferedReader in) throws IOException {
        String[] p = skipToLine(command, pcount, in);
        int[] parameters = new int[pcount];
        for (int i = 0; i < pcount; i++) {
            parameters[i] = Integer.parseInt(p[i + 1]);
        }
        return parameters;
    }

    private static String[] skipToLine(String command, int pcount, BufferedReader in) throws IOException {
        for (;;) {
            String l = in.readLine();
            if (l == null) {
                throw new IOException("Bad FONT Format - no " + command + " line found");
            }
            // Leading whitespace would yield an empty first token, so a keyword only matches at
            // the start of a line.
            String[] p = l.split("\\s+");
            if (p[0].equals(command)) {
                // A matching keyword with the wrong parameter count throws instead of the search
                // going on.
                if (p.length == (pcount + 1)) {
                    return p;
                }
                throw new IOException("Bad FONT Format - " + command + " line found with wrong number of parameters (excepting " + pcount + ")");
            }
        }
    }
}
