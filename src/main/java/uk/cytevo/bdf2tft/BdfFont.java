/*
 * Holds one font's metrics and its glyphs keyed by encoding, and runs the build steps that reshape
 * that glyph set before output. Extra glyphs are cut as row bands from existing ones, and merge
 * instructions turn glyphs into lists of components. removeDuplicates folds repeated bitmaps into
 * redirections and renames clashing names. The undefined glyph is taken out of the map and kept
 * apart, and each glyph's reference count decides whether getOrderedGlyphs returns it.
 */
package uk.cytevo.bdf2tft;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BDFFont is the data structure containing the definition of a font
 */
public class BdfFont {

    private final String name;
    private final String nameincode;
    /**
     * Holds one glyph per encoding, and a later addGlyph with the same encoding replaces the
     * earlier glyph.
     */
    private final Map<Integer, BdfGlyph> glyphs = new HashMap<>();
    /**
     * A value of -1 means no undefined encoding was chosen, and setUndefinedGlyph then does
     * nothing.
     */
    private int undefinedEncoding = -1;
    private BdfGlyph undefinedGlyph = null;
    private int height;
    private int width;
    private int descent;
    private int x_height;
    private int cap_height;

    public BdfFont(String name, String nameincode) {
        this.name = name;
        this.nameincode = nameincode;
    }

    public String getNameInCode() {
        return nameincode;
    }

    public String getName() {
        return name;
    }

    public BdfFont setHeight(int height) {
        this.height = height;
        return this;
    }

    public BdfFont setWidth(int width) {
        this.width = width;
        return this;
    }

    public BdfFont setDescent(int descent) {
        this.descent = descent;
        return this;
    }

    public BdfFont setXHeight(int x_height) {
        this.x_height = x_height;
        return this;
    }

    public BdfFont setCapHeight(int cap_height) {
        this.cap_height = cap_height;
        return this;
    }

    public BdfFont addGlyph(BdfGlyph glyph) {
        glyphs.put(glyph.getEncoding(), glyph);
        return this;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getDescent() {
        return descent;
    }

    public int getXHeight() {
        return x_height;
    }

    public int getCapHeight() {
        return cap_height;
    }

    /**
     * Returns the redirection target rather than the stored glyph, so callers reach the glyph
     * whose bitmap is emitted. Returns null when nothing is stored under the encoding.
     */
    public BdfGlyph getGlyph(int encoding) {
        BdfGlyph g = glyphs.get(encoding);
        if (g == null) {
            return null;
        } else {
            return g.dereference();
        }
    }

    /**
     * Returns only glyphs with a positive reference count, sorted by ascending encoding, so
     * negative encodings come first. Each call builds a new list.
     */
    public List<BdfGlyph> getOrderedGlyphs() {
        List<BdfGlyph> lg = new ArrayList<>();
        glyphs.values()
                .stream()
                .filter(g -> g.isRequired())
                .forEach(g -> lg.add(g));
        Collections.sort(lg, (BdfGlyph o1, BdfGlyph o2) -> o1.getEncoding() - o2.getEncoding());
        return lg;
    }

    /**
     * Counts required glyphs that still hold a bitmap, plus one for the undefined glyph, which is
     * no longer in the map. Example: three required simple glyphs and one required redirection
     * give 4.
     */
    public int getTotalRequiredGlyphCount() {
        int cnt = 1; //for undefined glyph
        cnt = glyphs.values()
                .stream()
                .filter(g -> g.isRequiredSimpleGlyph())
                .map(item -> 1)
                .reduce(cnt, Integer::sum);
        return cnt;
    }

    public int getGlyphCount() {
        return glyphs.size();
    }

    public BdfGlyph getUndefinedGlyph() {
        return undefinedGlyph;
    }

    /**
     * Must follow setUndefinedEncoding and the loading of that glyph, because the removed glyph is
     * renamed directly and so must be present.
     */
    public void setUndefinedGlyph() {
        if (undefinedEncoding != -1) {
            undefinedGlyph = glyphs.remove(undefinedEncoding);
            undefinedGlyph.updateName("undefined");
        }
    }

    public int getUndefinedEncoding() {
        return undefinedEncoding;
    }

    public void setUndefinedEncoding(int undefinedEncoding) {
        this.undefinedEncoding = undefinedEncoding;
    }

    /**
     * Rows count from the top, and the baseline is at height - descent. Low copies from the
     * baseline down. BodyCap and HighCap copy below and above the lowCapHeight line, and Body and
     * High copy below and above the x-height line. Example: height 16, descent 3 and x_height 7
     * give Body rows 6 to 15 and High rows 0 to 5. A glyph created by an earlier instruction can
     * serve as the source for a later one.
     */
    public void createAdditionalGlyphs(GlyphCreationDirective gcd, int lowCapHeight) throws IOException {
        gcd.getLowExtractionDirectives().stream().forEach((ged) -> {
            createAdditionalGlyph(height - descent, height, ged);
        });
        gcd.getBodyCapExtractionDirectives().stream().forEach((ged) -> {
            createAdditionalGlyph(height - descent - lowCapHeight, height, ged);
        });
        gcd.getHighCapExtractionDirectives().stream().forEach((ged) -> {
            createAdditionalGlyph(0, height - descent - lowCapHeight, ged);
        });
        gcd.getBodyExtractionDirectives().stream().forEach((ged) -> {
            createAdditionalGlyph(height - descent - x_height, height, ged);
        });
        gcd.getHighExtractionDirectives().stream().forEach((ged) -> {
            createAdditionalGlyph(0, height - descent - x_height, ged);
        });
    }

    /**
     * Copies source rows start to end - 1 into a new glyph and fills the other rows with zeros,
     * giving exactly height rows. An instruction whose source encoding is absent is skipped. The
     * new glyph is stored under its own encoding and replaces any glyph already there.
     */
    private void createAdditionalGlyph(int start, int end, GlyphCreationDirective.GlyphCreationInstruction ged) {
        BdfGlyph fromGlyph = glyphs.get(ged.fromEncoding);
        if (fromGlyph != null) {
            long[] bm = fromGlyph.getBitmap();
            BdfGlyph g = new BdfGlyph(ged.name, ged.encoding, height, width);
            int linecount = 0;
            while (linecount < start) {
                g.addBitmapLine(0L);
                linecount++;
            }
            while (linecount < end) {
                g.addBitmapLine(bm[linecount]);
                linecount++;
            }
            while (linecount < height) {
                g.addBitmapLine(0L);
                linecount++;
            }
            addGlyph(g);
        }
    }

    public void createMergeGlyphs(GlyphMergeDirective gmd) throws IOException {
        for (GlyphMergeDirective.GlyphMergeInstruction gmi : gmd.getMergeInstructions()) {
            // Instructions that name an absent encoding, as target or source, are skipped.
            BdfGlyph glyph = glyphs.get(gmi.encoding);
            if (glyph != null) {
                BdfGlyph[] mergeGlyphs = new BdfGlyph[gmi.usingEncodings.length];
                for (int i = 0; i < mergeGlyphs.length; i++) {
                    int use = gmi.usingEncodings[i];
                    BdfGlyph g = glyphs.get(use);
                    // A missing source is reported but still stored as null, so the check below
                    // rejects the whole instruction.
                    if (g == null) {
                        System.out.println("    *** Glyph combination - source missing (0x" + Integer.toHexString(use) + ")");
                    }
                    mergeGlyphs[i] = g;
                }
                if (!Arrays.asList(mergeGlyphs).contains(null)) {
                    // The target passes its current reference count to each component, so counts
                    // must be in place before merging for the components to become required. A
                    // target that is no longer a simple glyph, such as one merged by an earlier
                    // instruction, makes this call throw.
                    glyph.updateToMergeGlyph(mergeGlyphs);
                }
            }
        }
    }

    /**
     * ensure glyph bitmap and names are unique. Required glyphs with a
     * duplicate name are renamed; required glyphs with a duplicate bitmap are
     * turned into redirections to the earlier glyph (or the undefined glyph).
     */
    public void removeDuplicates() throws IOException {
        // Works on a snapshot array in the map's iteration order, not encoding order, so "earlier"
        // below means earlier in this array.
        BdfGlyph[] glyphArray = glyphs.values().toArray(new BdfGlyph[glyphs.size()]);
        // setUndefinedGlyph must already have found the undefined glyph, because its name and
        // bitmap are read here directly.
        String undefinedname = undefinedGlyph.getName();
        // One suffix counter runs through the whole first pass, so clashes with the undefined name
        // become undefined1, undefined2 and so on.
        int addition = 1;
        for (BdfGlyph glyph : glyphArray) {
            if (glyph.isRequired()) {
                if (glyph.getName().equals(undefinedname)) {
                    glyph.updateName(undefinedname + Integer.toString(addition++));
                    System.out.println("        Duplicate name - Glyph renamed as " + glyph.getName());
                }
                if (undefinedGlyph.equals(glyph)) {
                    System.out.println("        Duplicate bitmap - undefinedGlyph and Glyph " + glyph.getName() + " will share the same bitmap");
                    // The redirected glyph's reference count is added to the undefined glyph. The
                    // glyph itself stays required and is later written as a mapping comment.
                    glyph.updateToRedirectionGlyph(undefinedGlyph);
                }
            }
        }
        for (int i = 0; i < glyphArray.length - 1; i++) {
            BdfGlyph glyph_i = glyphArray[i];
            if (glyph_i.isRequired()) {
                String glyph_i_name = glyph_i.getName();
                // The counter restarts for each glyph_i, so two later copies of a name such as a
                // become a1 and a2.
                addition = 1;
                for (int j = i + 1; j < glyphArray.length; j++) {
                    BdfGlyph glyph_j = glyphArray[j];
                    if (glyph_j.isRequired()) {
                        if (glyph_j.getName().equals(glyph_i_name)) {
                            glyph_j.updateName(glyph_i_name + Integer.toString(addition++));
                            System.out.println("        Duplicate name - Glyph renamed as " + glyph_j.getName());
                        }
                        // equals matches only two simple glyphs, so a glyph already turned into a
                        // redirection is never matched again and never reaches
                        // updateToRedirectionGlyph.
                        if (glyph_i.equals(glyph_j)) {
                            System.out.println("        Duplicate bitmap - Glyph " + glyph_i.getName() + " and Glyph " + glyph_j.getName() + " will share the same bitmap");
                            // glyph_j stays required, and glyph_i takes on its reference count,
                            // which keeps glyph_i in the output.
                            glyph_j.updateToRedirectionGlyph(glyph_i);
                        }
                    }
                }
            }
        }
    }
}
