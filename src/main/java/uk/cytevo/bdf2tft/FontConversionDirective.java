/*
 * Data holder for one Font block of a directives file. It carries the names, the BDF input and
 * output paths, the encoding directives in file order, and the glyph creation and merge
 * directives. Encoding directives and their ignore ranges are inner instances, built through the
 * add methods.
 */
package uk.cytevo.bdf2tft;

import java.util.ArrayList;
import java.util.List;

public class FontConversionDirective {

    /**
     * Set from the Font block's Name line.
     */
    public final String refname;
    /**
     * Set from the Program_name line, and printed as the font being created.
     */
    public final String intname;
    public final String bdffilepath;
    public final String targetfilepath;
    /**
     * The order follows the Encoding blocks in the file and sets the index of the encoding arrays
     * in FontConversionAction.
     */
    public final List<EncodingDirective> encodingdirectives = new ArrayList<>();
    public GlyphCreationDirective gcd;
    /**
     * Passed together with gcd to createAdditionalGlyphs; it is 0 when the Font block has no
     * Low_capital_height line.
     */
    public int lowCapHeight;
    public GlyphMergeDirective gmd;

    public FontConversionDirective(String refname, String intname, String bdffilepath, String targetfilepath) {
        this.refname = refname;
        this.intname = intname;
        this.bdffilepath = bdffilepath;
        this.targetfilepath = targetfilepath;
    }

    public void setGlyphCreationDirective(GlyphCreationDirective gcd, int lowCapHeight) {
        this.gcd = gcd;
        this.lowCapHeight = lowCapHeight;
    }

    public void setGlyphMergeDirective(GlyphMergeDirective gmd) {
        this.gmd = gmd;
    }

    public EncodingDirective addEncodingDirective(String name, String nameincode, String encodingfilepath, String uselowmap) {
        EncodingDirective ed = new EncodingDirective(name, nameincode, encodingfilepath, uselowmap);
        encodingdirectives.add(ed);
        return ed;
    }

    public class EncodingDirective {

        public final String name;
        public final String nameincode;
        public final String encodingfilepath;
        /**
         * Taken verbatim from a "Use <name> lowmap" line, or empty when there is none.
         */
        public final String uselowmap;
        public final List<CodepointRange> ignoreRanges = new ArrayList<>();

        public EncodingDirective(String name, String nameincode, String encodingfilepath, String uselowmap) {
            this.name = name;
            this.nameincode = nameincode;
            this.encodingfilepath = encodingfilepath;
            this.uselowmap = uselowmap;
        }

        public void addIgnoreRange(int from, int to) {
            ignoreRanges.add(new CodepointRange(from, to));
        }

    }

    /**
     * Inclusive range: loadEncoding clears every code point from "from" through "to", both ends
     * included.
     */
    public class CodepointRange {

        public final int from;
        public final int to;

        public CodepointRange(int from, int to) {
            this.from = from;
            this.to = to;
        }
    }
}
