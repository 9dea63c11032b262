package uk.cytevo.bdf2tft;

import java.io.IOException;

/**
 * BDF Glyph definition
 *
 * A BDF Glyph must be one of three :-
 *
 * 1. Bitmap glyph
 *
 * 2. Redirection glyph
 *
 * 3. Merge Glyphs
 *
 * A bitmap glyph holds the bitmap. A Redirection glyph acts as a pointer to
 * another bitmap glyph. Merge glyph is used to combine shared elements (e.g.
 * accents) from other glyphs.
 *
 * A bitmap glyph is a long array, where each element defines a single line of
 * the BDF glyph
 *
 * Glyphs are built in a specific order :-
 *
 * 1. add bitmap lines in order using the addBitmapLine method.
 *
 * 2. repeat step 1 for bitmap height.
 *
 */
public class BdfGlyph {

    public enum Type {
        SIMPLE_GLYPH, MERGE_GLYPHS, REDIRECTION_TO_GLYPH
    }
    private Type type;
    private String name;
    private final int encoding;
    private int referenceCount = 0;
    private long[] bitmap;
    private int bitmapindex;
    private final int cwidth;
    private BdfGlyph[] mergeGlyphs;
    private BdfGlyph redirection;
    private boolean outputdone = false;

    public BdfGlyph(String name, int encoding, int height, int width) {
        this.type = Type.SIMPLE_GLYPH;
        this.name = name;
        this.encoding = encoding;
        bitmap = new long[height];
        bitmapindex = 0;
        // Hex characters per bitmap line: width 10 needs 2 bytes, so 4 characters.
        cwidth = ((width + 7) / 8) * 2;
    }

    public void setOutputDone() {
        outputdone = true;
    }

    public boolean isOutputDone() {
        return outputdone;
    }

    public Type getType() {
        return type;
    }

    /**
     * Each component gains this glyph's reference count as it stands at the call. Later increments
     * on this glyph are not passed on, so counts must be final before converting. Only a simple
     * glyph can be converted.
     */
    public void updateToMergeGlyph(BdfGlyph[] mergeGlyphs) throws IOException {
        if (this.type != Type.SIMPLE_GLYPH) {
            throw new IOException("updateToMergeGlyth - wrong state found");
        }
        bitmap = null;
        this.type = Type.MERGE_GLYPHS;
        this.mergeGlyphs = mergeGlyphs;
        for (BdfGlyph glyph : mergeGlyphs) {
            for (int count = referenceCount; count > 0; count--) {
                glyph.incrementReferenceCount();
            }
        }
    }

    public BdfGlyph[] getMergeGlyphs() throws IOException {
        if (type != Type.MERGE_GLYPHS) {
            throw new IOException("Incorrect state for getting Merged Glyphs");
        }
        return mergeGlyphs;
    }

    /**
     * The rule of updateToMergeGlyph applies here too: the target gets the current reference
     * count, and only a simple glyph can be converted.
     */
    public void updateToRedirectionGlyph(BdfGlyph glyph) throws IOException {
        if (this.type != Type.SIMPLE_GLYPH) {
            throw new IOException("updateToRedirectionGlyph - wrong state found");
        }
        bitmap = null;
        this.type = Type.REDIRECTION_TO_GLYPH;
        this.redirection = glyph;
        for (int count = referenceCount; count > 0; count--) {
            redirection.incrementReferenceCount();
        }
    }

    /**
     * Stops only when the chain reaches a glyph that is not a redirection.
     */
    public BdfGlyph dereference() {
        BdfGlyph g = this;
        while (g.type == Type.REDIRECTION_TO_GLYPH) { // multiple indirect redirects resolved
            g = g.redirection;
        }
        return g;
    }

    public void updateName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getEncoding() {
        return encoding;
    }

    public boolean isRequiredSimpleGlyph() {
        return referenceCount > 0 && type == Type.SIMPLE_GLYPH;
    }

    /**
     * Glyphs with a zero count are left out of the output.
     */
    public boolean isRequired() {
        return referenceCount > 0;
    }

    public void incrementReferenceCount() {
        referenceCount++;
    }

    public void decrementReferenceCount() {
        // The count never goes below zero.
        if (referenceCount != 0) {
            referenceCount--;
        }
    }

    /**
     * The string must hold exactly cwidth hex characters.
     */
    public void addBitmapLine(String bml) throws IOException {
        if (bml.length() != cwidth) {
            throw new IOException("Font Conversion failure - given bitmap string is incorrect size");
        }
        addBitmapLine(Long.parseUnsignedLong(bml, 16));
    }

    /**
     * Lines fill the bitmap from top to bottom. Adding more than height lines throws
     * ArrayIndexOutOfBoundsException.
     */
    public void addBitmapLine(long bml) {
        bitmap[bitmapindex] = bml;
        bitmapindex++;
    }

    public long[] getBitmap() {
        return bitmap;
    }

    /**
     * equals is used for removing any duplicates during the build phase.
     *
     * @param obj a Bdf Glyph to compare with this Bdf Glyph
     * @return true if both glyphs are bitmap glyphs with the same bitmap, false
     * otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BdfGlyph) {
            BdfGlyph other = (BdfGlyph) obj;
            if (this.type == Type.SIMPLE_GLYPH && other.type == Type.SIMPLE_GLYPH) {
                // Compares only as many rows as this glyph's bitmap holds.
                for (int i = 0; i < bitmap.length; i++) {
                    if (bitmap[i] != other.bitmap[i]) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    //This method just returns the encoding
    @Override
    public int hashCode() {
        return encoding;
    }
}
