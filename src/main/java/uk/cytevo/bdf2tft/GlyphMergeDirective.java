package uk.cytevo.bdf2tft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Glyph_combination blocks of the directives files, in the order given.
 */
public class GlyphMergeDirective {

    private final List<GlyphMergeInstruction> mergeInstructions = new ArrayList<>();

    /**
     * iparts[0] is the target encoding and the rest are the sources, as readCombineInstruction
     * returns them.
     */
    public void addMergeInstruction(int[] iparts) {
        mergeInstructions.add(new GlyphMergeInstruction(iparts[0], Arrays.copyOfRange(iparts, 1, iparts.length)));
    }

    public List<GlyphMergeInstruction> getMergeInstructions() {
        return mergeInstructions;
    }

    /**
     * Inner (non-static) class: the glyph at encoding becomes a merge of the usingEncodings glyphs.
     */
    public class GlyphMergeInstruction {

        public final int encoding;
        public final int[] usingEncodings;

        public GlyphMergeInstruction(int encoding, int[] usingEncodings) {
            this.encoding = encoding;
            this.usingEncodings = usingEncodings;
        }
    }
}
