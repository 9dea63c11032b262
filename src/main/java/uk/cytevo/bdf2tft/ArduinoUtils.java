/*
 * Writes a converted BdfFont as a C header of PROGMEM tables for Arduino sketches. outputFont is
 * the only public entry point. It writes the include-guarded preamble, the undefined glyph, every
 * required glyph in encoding order, one pair of character-set tables per encoding, a Font record
 * that points at all of them, and the closing guard. Simple glyph bitmaps are cropped to their
 * inked box before they are written. A merge glyph is held back until every glyph it lists has
 * been written, and the glyphs' output-done flags carry that state between outputGlyph calls, so
 * no name is referred to before it is defined.
 */
package uk.cytevo.bdf2tft;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * create font in Arduino format
 */

public class ArduinoUtils {

    /**
     * encodingsUselowmap runs parallel to encodings and must be at least as long. An empty entry
     * gives that encoding its own LOW table, and any other value names the encoding whose LOW
     * table is borrowed. The writer is closed in the finally block even when a bitmap check
     * throws.
     */
    public static void outputFont(FontConversionDirective fcd, BdfFont font, Encoding[] encodings, String[] encodingsUselowmap) throws FileNotFoundException, IOException {
        PrintWriter out = new PrintWriter(fcd.targetfilepath);
        try { //undefined glyph first
            outputHeaderText(font, out);
            // The undefined glyph is held outside the font's glyph map, so it is not in
            // getOrderedGlyphs and has to be written here, ahead of the tables that point to it.
            BdfGlyph undefined = font.getUndefinedGlyph();
            if (undefined != null) {
                out.println("\n// undefined glyph\n");
                outputGlyph(font.getNameInCode(), undefined, font.getHeight(), font.getWidth(), out);
            }
            // The heading flags live outside the retry loop, so each heading prints once however
            // many passes run. Glyphs are sorted by encoding, so negative-encoded component glyphs
            // come before character glyphs.
            boolean createdglyphheading = false;
            boolean glyphheading = false;
            boolean glyphsOutstanding = true;
            // Whole passes repeat until a pass defers nothing. Glyphs already written return true
            // at once, while a merge glyph with a pending component returns false and forces
            // another pass. Example: a merge glyph at 0x41 that lists a component at 0x100 is
            // deferred on pass one, the component is written later in that pass, and the merge
            // glyph is written on pass two.
            while (glyphsOutstanding) { //output glyphs, inc linked glyphs
                glyphsOutstanding = false;
                for (BdfGlyph glyph : font.getOrderedGlyphs()) {
                    if (glyph.getEncoding() < 0 && !createdglyphheading) {
                        out.println("\n// component font glyphs - for merging into character images\n");
                        createdglyphheading = true;
                    }
                    if (glyph.getEncoding() >= 0 && !glyphheading) {
                        out.println("\n// font glyphs - used to image characters\n");
                        glyphheading = true;
                    }
                    if (!outputGlyph(font.getNameInCode(), glyph, font.getHeight(), font.getWidth(), out)) {
                        glyphsOutstanding = true;
                    }
                }
            }

            // Character-set tables refer to glyphs by name, so they must follow every glyph
            // definition.
            out.println("\n// character set definitions\n");
            for (int i = 0; i < encodings.length; i++) {
                outputCharacterSetInfo(font, encodings[i], encodingsUselowmap[i], out);
            }
            // The Font record refers to the name strings and the LOW and HIGH tables written just
            // above.
            outputFontInfo(font, encodings, encodingsUselowmap, out);
            outputTrailerText(font, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Returns true once the glyph is written, or if it already was. Returns false only for a merge
     * glyph that must wait for a component, and leaves its output flag unset so a later pass tries
     * again.
     */
    private static boolean outputGlyph(String fontname, BdfGlyph glyph, int height, int width, PrintWriter out) throws IOException {
        if (glyph.isOutputDone()) {
            return true;
        }
        StringBuilder sb = new StringBuilder();
        switch (glyph.getType()) {
            case SIMPLE_GLYPH: {
                long[] bdfbitmap = glyph.getBitmap();
                // A simple glyph must hold exactly one row per font row, because the crop below
                // indexes rows up to height - 1.
                if (bdfbitmap.length != height) {
                    throw new IOException("Font Conversion failure - given bitmap height is incorrect");
                }
                // Each row is left-aligned in bwidth whole bytes, so column j is bit bwidth*8 - j
                // - 1. Example: width 10 gives bwidth 2, so column 0 is bit 15 and column 9 is bit
                // 6.
                int bwidth = (width + 7) / 8;
                int firstnonzeroline = -1;
                int lastnonzeroline = -1;
                // Sentinels for the inked box: firstnonzerobit starts beyond every column and
                // lastnonzerobit below every column, so the first set bit replaces both.
                int firstnonzerobit = width + 1;
                int lastnonzerobit = -1;
                for (int i = 0; i < height; i++) {
                    long bitmap = bdfbitmap[i];
                    if (bitmap != 0) {
                        if (firstnonzeroline == -1) {
                            firstnonzeroline = i;
                        }
                        lastnonzeroline = i;
                        for (int j = 0; j < width; j++) {
                            if ((bitmap & (1L << ((bwidth * 8) - j - 1))) != 0) {
                                if (j < firstnonzerobit) {
                                    firstnonzerobit = j;
                                }
                                if (j > lastnonzerobit) {
                                    lastnonzerobit = j;
                                }
                            }
                        }
                    }
                }
                sb.append("// encoding: ");
                int encoding = glyph.getEncoding();
                sb.append(Integer.toString(encoding));
                sb.append(" (0x");
                sb.append(Integer.toHexString(encoding));
                sb.append(")\n");
                sb.append("static const Glyph ");
                sb.append(fontname);
                sb.append('_');
                sb.append(glyph.getName());
                sb.append(" PROGMEM = {\n");
                // A glyph with no set bits is written as height, 0, 0, 0 with no bitmap bytes.
                if (firstnonzeroline == -1) {
                    sb.append(height);
                    sb.append(", ");
                    sb.append(0);
                    sb.append(", ");
                    sb.append(0);
                    sb.append(", ");
                    sb.append(0);
                    sb.append("\n};\n");
                } else {
                    // The header fields are the first inked row, the inked row count, the first
                    // inked column and the inked column count, in that order.
                    sb.append(firstnonzeroline);
                    sb.append(", ");
                    sb.append(lastnonzeroline - firstnonzeroline + 1);
                    sb.append(", ");
                    sb.append(firstnonzerobit);
                    sb.append(", ");
                    sb.append(lastnonzerobit - firstnonzerobit + 1);
                    sb.append(", ");
                    sb.append('\n');
                    // This is the number of bytes per cropped row, rounded up. Example: inked
                    // columns 3 to 8 give width 6 and nwidth 1. Each row is shifted left 3 so that
                    // column 3 lands on the top bit, and the bytes are then read from the most
                    // significant byte of the bwidth-byte field downward.
                    int nwidth = (lastnonzerobit - firstnonzerobit + 1 + 7) / 8;
                    for (int i = firstnonzeroline; i < lastnonzeroline + 1; i++) {
                        long bitmap = bdfbitmap[i];
                        bitmap = bitmap << firstnonzerobit;
                        for (int j = 0; j < nwidth; j++) {
                            int b = (int) ((bitmap >> (bwidth - 1 - j) * 8) & 0xFF);
                            // A comma follows every byte except the last byte of the last row.
                            hex(b, j != nwidth - 1 || i != lastnonzeroline, sb);
                        }
                        sb.append('\n');
                    }
                    sb.append("};\n");
                }
                break;
            }
            case MERGE_GLYPHS: {
                BdfGlyph[] mergeGlyphs = glyph.getMergeGlyphs();
                for (BdfGlyph mergeGlyph : mergeGlyphs) {
                    // Components are checked after dereference, because a component may have
                    // become a redirection, and its target is the glyph that actually gets
                    // written.
                    BdfGlyph g = mergeGlyph.dereference();
                    if (!g.isOutputDone()) {
                        // Each pass that still finds a pending component prints this note again
                        // and leaves the glyph unwritten.
                        sb.append("// ");
                        sb.append(fontname);
                        sb.append('_');
                        sb.append(glyph.getName());
                        sb.append(" moved to end of definitions (avoiding a forward reference)\n");
                        out.print(sb.toString());
                        return false;
                    }
                }
                sb.append("// encoding: ");
                int encoding = glyph.getEncoding();
                sb.append(Integer.toString(encoding));
                sb.append(" (0x");
                sb.append(Integer.toHexString(encoding));
                sb.append(")\n");
                sb.append("static const GlyphMerge ");
                sb.append(fontname);
                sb.append('_');
                sb.append(glyph.getName());
                sb.append(" PROGMEM = {\n");
                // hex adds no comma here, and the appended FF joins it into one 16-bit literal
                // whose high byte is the component count. Example: three components give 0x03FF,.
                hex(mergeGlyphs.length, false, sb);
                sb.append("FF,\n");
                for (int i = 0; i < mergeGlyphs.length; i++) {
                    sb.append("(uint16_t) ");
                    sb.append(fontname);
                    sb.append('_');
                    // Entries use dereferenced names, so a redirected component points at the
                    // glyph whose bitmap was emitted.
                    BdfGlyph g = mergeGlyphs[i].dereference();
                    sb.append(g.getName());
                    if (i != mergeGlyphs.length - 1) {
                        sb.append(",");
                    }
                    sb.append("\n");
                }
                sb.append("};\n");
                break;
            }
            case REDIRECTION_TO_GLYPH: {
                // A redirection gets only a comment. Tables reach its target through dereference,
                // so it needs no data of its own.
                sb.append("// ");
                sb.append(fontname);
                sb.append('_');
                sb.append(glyph.getName());
                sb.append(" is mapped to glyph ");
                BdfGlyph tg = glyph.dereference();
                sb.append(tg.getName());
                sb.append('\n');
                break;
            }
        }
        out.print(sb.toString());
        // Setting this flag is what makes later passes and merge checks skip this glyph.
        glyph.setOutputDone();
        return true;
    }

    /**
     * Emits a comment banner and an include guard built from the upper-cased code name. Outside
     * AVR builds it defines PROGMEM as empty, so the same tables compile as plain constants.
     */
    private static void outputHeaderText(BdfFont font, PrintWriter out) {
        out.println("/*\n");
        out.println("    FONT SIZE " + font.getNameInCode());
        out.println("\n    MACHINE GENERATED FONT - from .bdf format");
        out.println("    Generated using fontconversion tooling by Sample Author\n");
        out.println("    Original bdf font bitmaps from the work of \n    Example Contributor <http://fonts.example/> and other contributors");
        out.println("\n*/\n");
        out.println("#ifndef " + font.getNameInCode().toUpperCase() + "_");
        out.println("#define " + font.getNameInCode().toUpperCase() + "_\n");
        out.println("#ifdef __AVR__");
        out.println("  #include <avr/io.h>");
        out.println("  #include <avr/pgmspace.h>");
        out.println("#else");
        out.println(" #define PROGMEM");
        out.println("#endif\n");
        out.println("#include \"fontdefs.h\"");
    }

    private static void outputTrailerText(BdfFont font, PrintWriter out) {
        out.println("#endif // " + font.getNameInCode().toUpperCase() + "_");
    }

    /**
     * Writes the encoding's name string, its LOW table only when uselowmap is empty, and its HIGH
     * table every time. HIGH bounds are stored relative to 128.
     */
    private static void outputCharacterSetInfo(BdfFont font, Encoding encoding, String uselowmap, PrintWriter out) {
        StringBuilder sb = new StringBuilder();
        sb.append("static const char ")
                .append(font.getNameInCode()).append("_").append(encoding.getNameInCode())
                .append("_name[] PROGMEM = \"").append(encoding.getName()).append("\";");
        out.println(sb.toString());
        if ("".equals(uselowmap)) {
            out.println(cset("LOW", font, encoding, encoding.getLowMinEncoding(), encoding.getLowMaxEncoding(), 0));
        }
        out.println(cset("HIGH", font, encoding, encoding.getHighMinEncoding(), encoding.getHighMaxEncoding(), 128));
    }

    /**
     * Builds one CharSet table for encodings min to max inclusive. It stores both bounds minus
     * offset, then one glyph pointer per position. Example: HIGH with min 160 and max 255 writes
     * 0x20, 0x7F, followed by 96 entries.
     */
    private static StringBuilder cset(String label, BdfFont font, Encoding encoding, int min, int max, int offset) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nstatic const CharSet ")
                .append(font.getNameInCode()).append('_').append(encoding.getNameInCode())
                .append('_').append(label).append(" PROGMEM = {\n");
        // A min of -1 marks an empty range, and the table then holds first 1 and last 0 with no
        // entries.
        if (min != -1) {
            hex(min - offset, true, sb);
            hex(max - offset, true, sb);
            sb.append('\n');
            for (int i = min; i <= max; i++) {
                // Positions the encoding leaves unmapped point at the undefined glyph. All other
                // positions go through getGlyph, which returns the redirection target rather than
                // the stored glyph.
                int e = encoding.getEncoding(i);
                if (e == Encoding.NOENCODING) {
                    sb.append("(uint16_t) ").append(font.getNameInCode()).append("_undefined");
                } else {
                    BdfGlyph glyph = font.getGlyph(e);
                    sb.append("(uint16_t) ").append(font.getNameInCode()).append("_").append(glyph.getName());
                }
                sb.append(i == max ? "\n" : ",\n");
            }
        } else {
            sb.append("1, 0\n");
        }
        sb.append("};");
        return sb;
    }

    /**
     * Writes the name pointer, width, height, descent, x height, cap height and encoding count.
     * Then, for each encoding, it writes the encoding's name, the undefined glyph, a LOW table and
     * a HIGH table. These symbol names must match those written by outputCharacterSetInfo.
     */
    private static void outputFontInfo(BdfFont font, Encoding[] encodings, String[] encodingsUselowmap, PrintWriter out) {
        out.println("\n// and finally the font definition\n");
        out.println("static const char " + font.getNameInCode() + "_name[] PROGMEM = \"" + font.getName() + "\";\n");
        out.println(new StringBuilder()
                .append("static const Font ").append(font.getNameInCode()).append(" PROGMEM = {\n")
                .append("(uint16_t) ").append(font.getNameInCode()).append("_name,\n")
                .append(font.getWidth()).append(", ").append(font.getHeight()).append(", ").append(font.getDescent()).append(", ").append(font.getXHeight()).append(", ").append(font.getCapHeight()).append(",")
                .toString());
        out.println(encodings.length + ", ");
        for (int i = 0; i < encodings.length; i++) {
            out.println("(uint16_t) " + font.getNameInCode() + "_" + encodings[i].getNameInCode() + "_name,");
            out.println("(uint16_t) " + font.getNameInCode() + "_undefined,");
            if ("".equals(encodingsUselowmap[i])) {
                out.println("(uint16_t) " + font.getNameInCode() + "_" + encodings[i].getNameInCode() + "_LOW,");
            } else {
                // A non-empty entry reuses the LOW table of the named encoding. That table is only
                // written when that encoding is also listed with an empty entry.
                out.println("(uint16_t) " + font.getNameInCode() + "_" + encodingsUselowmap[i] + "_LOW,");
            }
            out.print("(uint16_t) " + font.getNameInCode() + "_" + encodings[i].getNameInCode() + "_HIGH");
            if (i != encodings.length - 1) {
                out.print(", ");
            }
            out.println();
        }
        out.println("};\n");
    }

    /**
     * Appends val as upper-case hex with a 0x prefix, and pads it to two digits only when it has
     * one digit. Example: 10 gives 0x0A and 300 gives 0x12C.
     */
    private static void hex(int val, boolean addcomma, StringBuilder sb) {
        sb.append("0x");
        String hs = Integer.toHexString(val).toUpperCase();
        if (hs.length() == 1) {
            sb.append('0');
        }
        sb.append(hs);
        if (addcomma) {
            sb.append(", ");
        }
    }
}
