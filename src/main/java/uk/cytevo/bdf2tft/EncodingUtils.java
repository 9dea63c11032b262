/*
 * Builds an Encoding from a mapping file, where each line holds a prefixed hex code point and a
 * prefixed hex glyph encoding, with '#' starting a comment. Only mappings to glyphs that exist in
 * the font are kept. Each glyph's reference count tracks how many code points point at it: it goes
 * up on mapping, and down when its code point is remapped or cleared by an ignore range.
 */
package uk.cytevo.bdf2tft;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class EncodingUtils {

    public static Encoding loadEncoding(FontConversionDirective.EncodingDirective ed, BdfFont font) throws FileNotFoundException, IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(ed.encodingfilepath))) {
            Encoding result = new Encoding(ed.name, ed.nameincode);
            String l;
            while ((l = in.readLine()) != null) {
                int p = l.indexOf('#');
                if (p != -1) {
                    l = l.substring(0, p);
                }
                l = l.trim();
                if (l.length() > 0) {
                    String[] svals = l.split("\\s+");
                    // substring(2) drops a two-character prefix such as 0x; for example, "0xA9
                    // 0x00A9" maps code point 169 to encoding 169.
                    int cp = Integer.parseInt(svals[0].substring(2), 16);
                    int encoding = Integer.parseInt(svals[1].substring(2), 16);
                    BdfGlyph glyph = font.getGlyph(encoding);
                    // A line naming a glyph the font lacks is skipped, so its code point stays
                    // unmapped or keeps its earlier mapping.
                    if (glyph != null) {
                        // A code point mapped again releases the glyph it was mapped to before.
                        BdfGlyph replaced = font.getGlyph(result.getEncoding(cp));
                        if (replaced != null) {
                            replaced.decrementReferenceCount();
                        }
                        result.addEncoding(cp, encoding);
                        glyph.incrementReferenceCount();
                    }
                }
            }
            ed.ignoreRanges.stream()
                    .forEach((range) -> {
                        for (int cp = range.from; cp <= range.to; cp++) {
                            // The encoding is read before removal so that the glyph losing this
                            // code point can be released.
                            int encoding = result.getEncoding(cp);
                            result.removeEncoding(cp);
                            BdfGlyph glyph = font.getGlyph(encoding);
                            if (glyph != null) {
                                glyph.decrementReferenceCount();
                            }
                        }
                    });
            return result;
        }
    }
}
