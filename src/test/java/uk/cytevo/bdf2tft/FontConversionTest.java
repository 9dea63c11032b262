/*
 * Exercises FontConversion.main end to end by writing directives, mapping files and extended BDF
 * fonts into a temporary folder. Each test runs the program on them and checks the C header
 * written to out.h by substring and position. Small text builders nest inside one another:
 * Encoding blocks, whose mapping files are written as a side effect, go inside a Font block. That
 * Font block, sometimes preceded by extraction and combination blocks, becomes one or more
 * directives files. A parser helper turns a CharSet table back into a list of entries, so its
 * layout can be compared code by code.
 */
package uk.cytevo.bdf2tft;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program on the files of example/, the working directory of the tests, and on small
 * directives and mapping files written into a temporary folder.
 */
public class FontConversionTest {

    /**
     * Each test gets a fresh folder, so the fixed names out.h, d0.txt, font.bdf and the mapping
     * files never clash between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the full path, which the directives text then refers to. Writing the same name twice
     * replaces the earlier file.
     */
    private String file(String name, String text) throws IOException {
        Path p = tmp.getRoot().toPath().resolve(name);
        Files.writeString(p, text);
        return p.toString();
    }

    /**
     * A Font block named ex over the BDF font at bdf, writing out.h, with the given Encoding
     * blocks.
     */
    private String font(String bdf, String encodings) {
        // Program_name ex sets the ex_ prefix that most assertions search for. Tft_font points at
        // out.h, the file convert reads back.
        return "Font\nName Ex\nProgram_name ex\nLow_capital_height 6\nBdf_font " + bdf + "\nTft_font "
                + tmp.getRoot().toPath().resolve("out.h") + "\n" + encodings + "End\n";
    }

    /**
     * The mapping file is named after the encoding, so two encodings in one test need different
     * names.
     */
    private String encoding(String name, String mapping, String lines) throws IOException {
        return "Encoding\nName " + name + "\nProgram_name " + name + "\nMapping " + file(name + ".txt", mapping) + "\n"
                + lines + "End\n";
    }

    /**
     * Runs the program on one directives file for each text and returns the header written.
     */
    private String convert(String... directives) throws IOException {
        String[] paths = new String[directives.length];
        for (int i = 0; i < paths.length; i++) {
            // Files are named d0.txt, d1.txt and so on and passed in argument order. Later files
            // can therefore use extractions made in earlier ones.
            paths[i] = file("d" + i + ".txt", directives[i]);
        }
        FontConversion.main(paths);
        // Only out.h is read, so every directives text passed here must name it as its Tft_font.
        return Files.readString(tmp.getRoot().toPath().resolve("out.h"));
    }

    /**
     * The example font with the given glyphs added.
     */
    private String bdf(String glyphs) throws IOException {
        // The extra glyph text is spliced in just before ENDFONT of the example font, and the
        // result is saved as font.bdf.
        return file("font.bdf", Files.readString(Path.of("example.bdf")).replace("ENDFONT", glyphs + "ENDFONT"));
    }

    /**
     * A glyph of the example's 8x12 cell, its rows given from the top and the rest blank.
     */
    private static String glyph(String name, int encoding, String... rows) {
        // In the BDF bounding box 8 12 0 -2, the box starts two rows below the baseline. Each row
        // is one hex byte covering the eight pixels.
        StringBuilder sb = new StringBuilder("STARTCHAR " + name + "\nENCODING " + encoding + "\nBBX 8 12 0 -2\nBITMAP\n");
        // Rows beyond those given are padded with 00, so glyph("x", 1) gives an all-blank bitmap
        // of 12 rows.
        for (int i = 0; i < 12; i++) {
            sb.append(i < rows.length ? rows[i] : "00").append('\n');
        }
        return sb.append("ENDCHAR\n").toString();
    }

    /**
     * The bounds and then the glyph of each code of a CharSet table, without the font prefix.
     */
    private static List<String> table(String header, String name) {
        // The table is located by its declaration line. Its text is taken from the next line up to
        // the first "};" after it, giving the bounds line first and then one entry per line.
        int start = header.indexOf("ex_" + name + " PROGMEM = {\n");
        List<String> entries = new ArrayList<>();
        for (String line : header.substring(header.indexOf('\n', start) + 1, header.indexOf("};", start)).split("\n")) {
            // The cast, the ex_ prefix, surrounding space and one trailing comma are removed.
            // "(uint16_t) ex_space," becomes "space", while "0x20, 0x22," keeps its inner comma.
            entries.add(line.replace("(uint16_t) ex_", "").trim().replaceAll(",$", ""));
        }
        return entries;
    }

    private void assertFails(String message, String... directives) {
        assertEquals(message, assertThrows(IOException.class, () -> convert(directives)).getMessage());
    }

    @Test
    public void convertWritesGlyphsTablesAndFont() throws IOException {
        String header = convert(font("example.bdf", encoding("t", "0x20 0x0020\n0x22 0x0041\n", "")));
        assertTrue(header.indexOf("Glyph ex_undefined PROGMEM") < header.indexOf("Glyph ex_space PROGMEM"));
        assertTrue(header.contains("static const Glyph ex_A PROGMEM = {\n3, 7, 1, 6, \n"
                + "0x30, \n0x48, \n0x84, \n0x84, \n0xFC, \n0x84, \n0x84\n};"));
        // The blank space glyph is written with no bitmap rows.
        assertTrue(header.contains("static const Glyph ex_space PROGMEM = {\n12, 0, 0, 0\n};"));
        // The example font has a glyph named a, but no mapping line reaches it, so it is not
        // emitted.
        assertFalse(header.contains("ex_a PROGMEM"));
        // The mapping covers 0x20 and 0x22 only, so the slot for 0x21 between them holds
        // undefined.
        assertEquals(asList("0x20, 0x22", "space", "undefined", "A"), table(header, "t_LOW"));
        assertEquals(asList("1, 0"), table(header, "t_HIGH"));
        assertTrue(header.contains("static const Font ex PROGMEM = {\n(uint16_t) ex_name,\n8, 12, 2, 5, 7,\n1, \n"
                + "(uint16_t) ex_t_name,\n(uint16_t) ex_undefined,\n(uint16_t) ex_t_LOW,\n(uint16_t) ex_t_HIGH\n};"));
        String wide = file("wide.bdf", "STARTFONT 2.1\nFONTBOUNDINGBOX 64 1 0 0\nSTARTPROPERTIES 4\nFONT_DESCENT 0\n"
                + "X_HEIGHT 1\nCAP_HEIGHT 1\nDEFAULT_CHAR 0\nENDPROPERTIES\nSTARTCHAR undefined\nENCODING 0\nBITMAP\n"
                + "0000000000000000\nENDCHAR\nSTARTCHAR A\nENCODING 65\nBITMAP\n8000008000000000\nENDCHAR\nENDFONT\n");
        // In the 64-pixel row 8000008000000000, pixels 0 and 24 are set. The expected 25 and the
        // four bytes match the span between them, with the last byte holding pixel 24 in its top
        // bit.
        assertTrue(convert(font(wide, encoding("t", "0x41 0x0041\n", ""))).contains("static const Glyph ex_A PROGMEM = {\n"
                + "0, 1, 0, 25, \n0x80, 0x00, 0x00, 0x80\n};"));
    }

    @Test
    public void exampleSharesTheFirstEncodingsLowTable() throws IOException {
        FontConversion.main(new String[]{"example.txt"});
        String header = Files.readString(Path.of("example8x12.h"));
        assertTrue(header.contains("static const GlyphMerge example8x12_ccedilla PROGMEM = {\n0x02FF,\n"
                + "(uint16_t) example8x12_c,\n(uint16_t) example8x12_cedilla\n};"));
        assertTrue(header.contains("static const CharSet example8x12_latin1_LOW PROGMEM"));
        // The second encoding's low table is not written; the Font record points at latin1_LOW in
        // its place.
        assertFalse(header.contains("example8x12_latin1lower_LOW"));
        assertTrue(header.contains("(uint16_t) example8x12_latin1lower_name,\n(uint16_t) example8x12_undefined,\n"
                + "(uint16_t) example8x12_latin1_LOW,\n(uint16_t) example8x12_latin1lower_HIGH\n};"));
    }

    @Test
    public void ignoreRangeDropsBothEndsAndTheGlyphsOnlyTheyUse() throws IOException {
        String header = convert(font("example.bdf",
                encoding("t", "0x40 0x0063\n0x41 0x0041\n0x5A 0x0045\n0x5B 0x0041\n", "Ignore A to Z\n")));
        List<String> low = table(header, "t_LOW");
        // Entries after the bounds are indexed from 0x40, so index 2 is 0x41 and index 27 is 0x5A.
        // Both ends of the ignored range read undefined, while 0x5B keeps A.
        assertEquals(asList("0x40, 0x5B", "c", "undefined"), low.subList(0, 3));
        assertEquals(asList("undefined", "A"), low.subList(27, 29));
        // A survives because 0x5B still uses it. E was reached only through the ignored 0x5A, so
        // it is not written.
        assertTrue(header.contains("Glyph ex_A PROGMEM"));
        assertFalse(header.contains("ex_E PROGMEM"));
    }

    @Test
    public void extractedComponentsMakeMergeGlyphs() throws IOException {
        String block = glyph("block", 9608, Collections.nCopies(12, "FF").toArray(new String[0]));
        String header = convert("Glyph_extract_accent\nhi from 9608\nEnd\nGlyph_extract_body\nbody from 9608\nEnd\n"
                + "Glyph_extract_descent_accent\nlo from 9608\nEnd\nGlyph_extract_capital_accent\ncaphi from 9608\nEnd\n"
                + "Glyph_extract_capital_body\ncapbody from 9608\nEnd\n"
                + "Glyph_combination\n45 is hi body lo caphi capbody\nA is a e\nE is e 9999\nEnd\n"
                + font(bdf(block), encoding("t", "0x2D 0x002D\n0x41 0x0041\n0x45 0x0045\n", "")));
        // The source is a full 8x12 block, so each part's expected row range comes from its
        // extraction kind alone.
        assertTrue(header.contains("ex_hi PROGMEM = {\n0, 5, 0, 8, "));
        assertTrue(header.contains("ex_body PROGMEM = {\n5, 7, 0, 8, "));
        assertTrue(header.contains("ex_lo PROGMEM = {\n10, 2, 0, 8, "));
        assertTrue(header.contains("ex_caphi PROGMEM = {\n0, 4, 0, 8, "));
        assertTrue(header.contains("ex_capbody PROGMEM = {\n4, 8, 0, 8, "));
        assertTrue(header.indexOf("ex_capbody PROGMEM") < header.indexOf("// font glyphs"));
        assertTrue(header.contains("static const GlyphMerge ex_hyphen PROGMEM = {\n0x05FF,\n(uint16_t) ex_hi,\n"
                + "(uint16_t) ex_body,\n(uint16_t) ex_lo,\n(uint16_t) ex_caphi,\n(uint16_t) ex_capbody\n};"));
        // A merges a and e, which are written after it. The header leaves a note in A's place and
        // defines the merge after e.
        int moved = header.indexOf("// ex_A moved to end of definitions (avoiding a forward reference)\n");
        assertTrue(moved >= 0 && moved < header.indexOf("Glyph ex_e PROGMEM"));
        assertTrue(header.indexOf("Glyph ex_e PROGMEM") < header.indexOf("GlyphMerge ex_A PROGMEM"));
        // E's combination names 9999, and E still comes out as a plain Glyph, not a GlyphMerge.
        assertTrue(header.contains("static const Glyph ex_E PROGMEM"));
    }

    @Test
    public void duplicateBitmapsAndNamesAreRemoved() throws IOException {
        // Glyphs 66 and 67 reuse the names A and undefined with new bitmaps, so they become A1 and
        // undefined1. The glyph at 65533 draws a box and is dropped as a duplicate of undefined.
        String glyphs = glyph("replacement", 65533, "00", "00", "7E", "42", "42", "42", "42", "42", "42", "7E")
                + glyph("A", 66, "00", "00", "00", "FF") + glyph("undefined", 67, "00", "81");
        String header = convert(font(bdf(glyphs), encoding("t",
                "0x2D 0x002D\n0x41 0x0041\n0x42 0x0042\n0x43 0x0043\n0x7F 0xFFFD\n0xAD 0x00AD\n", "")));
        assertTrue(header.contains("// ex_softhyphen is mapped to glyph hyphen\n"));
        assertFalse(header.contains("Glyph ex_softhyphen"));
        assertEquals(asList("0x2D, 0x2D", "hyphen"), table(header, "t_HIGH"));
        assertTrue(header.contains("// ex_replacement is mapped to glyph undefined\n"));
        List<String> low = table(header, "t_LOW");
        // Low entries start at 0x2D, and index 0 is the bounds line. So codes 0x41 to 0x43 sit at
        // indices 21 to 23.
        assertEquals(asList("A", "A1", "undefined1"), low.subList(0x41 - 0x2D + 1, 0x44 - 0x2D + 1));
        assertEquals("undefined", low.get(0x7F - 0x2D + 1));
    }

    @Test
    public void extractionsCarryOverToLaterDirectivesFiles() throws IOException {
        String header = convert("Glyph_extract_accent\ngravehi from 224\nEnd\n",
                "Glyph_combination\n224 is a gravehi\nEnd\n" + font("example.bdf", encoding("t", "0xE0 0x00E0\n", "")));
        assertTrue(header.contains("static const GlyphMerge ex_agrave PROGMEM = {\n0x02FF,\n"
                + "(uint16_t) ex_a,\n(uint16_t) ex_gravehi\n};"));
    }

    @Test
    public void wordsMayBeAlignedWithTabsAndRunsOfSpaces() throws IOException {
        // Every single space becomes a tab followed by two spaces. Output goes to out.h so convert
        // can read it.
        String directives = Files.readString(Path.of("example.txt")).replace(" ", "\t  ")
                .replace("example8x12.h", tmp.getRoot().toPath().resolve("out.h").toString());
        assertTrue(convert(directives).contains("static const GlyphMerge example8x12_ccedilla PROGMEM"));
    }

    @Test
    public void mistakesStopTheRun() throws IOException {
        // With no arguments, the message must match exactly, including its doubled space.
        assertFails("FontConversion must have  parameters");
        assertFails("Illegal Directive Command Line: Bogus", "Bogus\n");
        assertFails("Bad Syntax in Glyph_combine instructions", "Glyph_combination\n224 is a\nEnd\n");
        assertFails("Undefine name for extracted glyph used: nosuch", "Glyph_combination\n224 is a nosuch\nEnd\n");
        // The extraction block has no End line before the end of the file.
        assertFails("EOF found when reading Glyph_extract_accent instructions", "Glyph_extract_accent\ngravehi from 224\n");
        assertFails("BAD FONT format - wrong header/version", font(file("bad.bdf", "STARTFONT 2.2\n"), ""));
    }
}
