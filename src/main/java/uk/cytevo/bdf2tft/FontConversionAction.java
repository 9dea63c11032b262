/*
 * Runs one font conversion in a fixed sequence. It loads the BDF font, then loads each encoding
 * against it, then adds created and merged glyphs when directives are present. Finally it removes
 * duplicates and writes the result through ArduinoUtils.
 */
package uk.cytevo.bdf2tft;

import java.io.IOException;

public class FontConversionAction {

    public static void convert(FontConversionDirective fcd) throws IOException {
        System.out.println("    CREATING " + fcd.intname);
        // load the font described in the BDF file
        BdfFont font = BdfUtils.loadFont(fcd);

        System.out.println("        Bdf Font loaded: size = " + font.getWidth() + "x" + font.getHeight() + "; contains " + font.getGlyphCount() + " glyphs.");
        int encodingcount = fcd.encodingdirectives.size();
        Encoding encodings[] = new Encoding[encodingcount];
        String encodingsUselowmap[] = new String[encodingcount];
        for (int i = 0; i < encodingcount; i++) {
            FontConversionDirective.EncodingDirective ed = fcd.encodingdirectives.get(i);
            // Loading raises the reference counts of this font's glyphs, and the later steps and
            // the required-glyph count then see those counts.
            encodings[i] = EncodingUtils.loadEncoding(ed, font);
            // The two arrays are index-aligned: entry i in each belongs to encoding directive i.
            encodingsUselowmap[i] = ed.uselowmap;
            int ecount = encodings[i].getEncodingCount();
            System.out.println("        Encoding loaded: name = " + encodings[i].getName() + "; contains " + ecount + " encodings");
        }
        // Directives built by FontConversionParseDirectives always have gcd and gmd set, so both
        // steps then run.
        if (fcd.gcd != null) {
            font.createAdditionalGlyphs(fcd.gcd, fcd.lowCapHeight);
        }
        if (fcd.gmd != null) {
            font.createMergeGlyphs(fcd.gmd);
        }
        font.removeDuplicates();
        int glyphcount = font.getTotalRequiredGlyphCount();
        System.out.println("        " + glyphcount + " glyphs required");
        ArduinoUtils.outputFont(fcd, font, encodings, encodingsUselowmap);
    }

}
