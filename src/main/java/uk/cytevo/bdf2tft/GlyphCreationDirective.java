/*
 * Keeps five separate, append-only lists of glyph extraction instructions, one per extraction
 * kind. Each kind is filled through its own add method and read back through a getter. Every
 * instruction pairs a new glyph's encoding and name with the encoding it is copied from.
 * getEncodingValue maps an extracted glyph's name back to its encoding by searching all five
 * lists.
 */
package uk.cytevo.bdf2tft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Glyph_extract_* blocks of the directives files. Each kind keeps its instructions in the
 * order given; BdfFont.createAdditionalGlyphs copies the rows of that kind from the source glyph.
 */
public class GlyphCreationDirective {

    /**
     * One list per kind. Each list is only ever appended to, so an instruction keeps the position
     * it was added in.
     */
    private final List<GlyphCreationInstruction> lowExtractionDirectives = new ArrayList<>();
    private final List<GlyphCreationInstruction> bodyExtractionDirectives = new ArrayList<>();
    private final List<GlyphCreationInstruction> highExtractionDirectives = new ArrayList<>();
    private final List<GlyphCreationInstruction> bodyCapExtractionDirectives = new ArrayList<>();
    private final List<GlyphCreationInstruction> highCapExtractionDirectives = new ArrayList<>();

    public void addLowGlyphExtractionDirective(int encoding, String name, int fromEncoding) {
        lowExtractionDirectives.add(new GlyphCreationInstruction(encoding, name, fromEncoding));
    }

    public void addBodyGlyphExtractionDirective(int encoding, String name, int fromEncoding) {
        bodyExtractionDirectives.add(new GlyphCreationInstruction(encoding, name, fromEncoding));
    }

    public void addHighGlyphExtractionDirective(int encoding, String name, int fromEncoding) {
        highExtractionDirectives.add(new GlyphCreationInstruction(encoding, name, fromEncoding));
    }

    public void addBodyCapGlyphExtractionDirective(int encoding, String name, int fromEncoding) {
        bodyCapExtractionDirectives.add(new GlyphCreationInstruction(encoding, name, fromEncoding));
    }

    public void addHighCapGlyphExtractionDirective(int encoding, String name, int fromEncoding) {
        highCapExtractionDirectives.add(new GlyphCreationInstruction(encoding, name, fromEncoding));
    }

    /**
     * The getters hand out the lists themselves rather than copies, so anything a caller changes
     * also shows in later getEncodingValue searches.
     */
    public List<GlyphCreationInstruction> getLowExtractionDirectives() {
        return lowExtractionDirectives;
    }

    public List<GlyphCreationInstruction> getBodyExtractionDirectives() {
        return bodyExtractionDirectives;
    }

    public List<GlyphCreationInstruction> getHighExtractionDirectives() {
        return highExtractionDirectives;
    }

    public List<GlyphCreationInstruction> getBodyCapExtractionDirectives() {
        return bodyCapExtractionDirectives;
    }

    public List<GlyphCreationInstruction> getHighCapExtractionDirectives() {
        return highCapExtractionDirectives;
    }

    /**
     * Returns the encoding given to the extracted glyph of that name, or Integer.MIN_VALUE when no
     * extraction defined it.
     */
    public int getEncodingValue(String name) {
        // The kinds are searched in this fixed order, and each list from front to back. If two
        // instructions share a name, the first one found wins: a low and a body instruction both
        // named x give the low one's encoding.
        for (List<GlyphCreationInstruction> instructions : Arrays.asList(lowExtractionDirectives, bodyExtractionDirectives,
                highExtractionDirectives, bodyCapExtractionDirectives, highCapExtractionDirectives)) {
            for (GlyphCreationInstruction gci : instructions) {
                // The stored name is on the left of equals, so a null argument matches nothing and
                // ends in the not-found result.
                if (gci.name.equals(name)) {
                    return gci.encoding;
                }
            }
        }
        // Callers must test for Integer.MIN_VALUE to tell a missing name apart, since encodings
        // are stored unchecked and 0 or a negative value is a valid result.
        return Integer.MIN_VALUE;
    }

    /**
     * Inner (non-static) class: encoding is the new glyph's, fromEncoding the glyph it is copied
     * from.
     */
    public class GlyphCreationInstruction {

        public final int encoding;
        public final String name;
        public final int fromEncoding;

        public GlyphCreationInstruction(int encoding, String name, int fromEncoding) {
            this.encoding = encoding;
            this.name = name;
            this.fromEncoding = fromEncoding;
        }
    }
}
