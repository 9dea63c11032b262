/*
 * Parses a directives file into FontConversionDirective objects, one per Font block. The format is
 * line based: getNextLine strips '#' comments and collapses whitespace, a line's first word
 * selects a block, and each block runs until a line that is just End. Glyph_extract_* and
 * Glyph_combination blocks add to one GlyphCreationDirective and one GlyphMergeDirective owned by
 * this parser, and these are handed to every Font directive. Extraction names defined on earlier
 * lines can therefore be used by later ones, including in Ignore ranges.
 */
package uk.cytevo.bdf2tft;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FontConversionParseDirectives {

    /**
     * This is replaced by a new list on each readDirectives call, and is null before the first
     * call.
     */
    private List<FontConversionDirective> fcdlist;
    private final GlyphCreationDirective gcd = new GlyphCreationDirective();
    private final GlyphMergeDirective gmd = new GlyphMergeDirective();
    /**
     * Each extraction line takes the current value and then increments it, so the first created
     * glyph gets -9999 and the second gets -9998. The counter is never reset between files.
     */
    private int extractEncoding = -9999;

    public List<FontConversionDirective> getFontConversionDirectives() {
        return fcdlist;
    }

    /**
     * Returns the next line with any '#' comment removed, every run of whitespace turned into a
     * single space and both ends trimmed. Lines left empty are skipped, and null means EOF.
     */
    private String getNextLine(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            int commentpos = line.indexOf('#');
            switch (commentpos) {
                case -1:
                    // no comment on this line
                    break;
                case 0:
                    // whole line is a comment
                    line = "";
                    break;
                default:
                    // remove the comment
                    line = line.substring(0, commentpos);
                    break;
            }
            // resplit line taking account of annoying characters such as tabs!
            line = line.replaceAll("\\s+", " ").trim();
            if (!line.isEmpty()) { //not empty after removal of comment and not empty when spaces removed
                return line;
            }
        }
        return null;
    }

    private String getFirstWord(String line) {
        // This relies on getNextLine having already collapsed whitespace to single spaces.
        int wordbreakpos = line.indexOf(' ');
        if (wordbreakpos == -1) {
            return line;
        }
        return line.substring(0, wordbreakpos);
    }

    /**
     * Expects "<name> from <source>" and returns its three words, or null at End; for example,
     * "acute from 180".
     */
    public String[] readExtractInstruction(String command, BufferedReader in) throws IOException {
        String dline = getNextLine(in);
        if (dline == null) {
            throw new IOException("EOF found when reading " + command + " instructions");
        }
        if ("End".equals(dline)) {
            return null;
        }
        String[] dparts = dline.split(" ");
        // Any other word count, or a middle word other than from, is rejected.
        if (dparts.length != 3 || !"from".equals(dparts[1])) {
            throw new IOException("Bad Syntax in " + command + " instruction");
        }
        return dparts;
    }

    /**
     * Expects "<target> is <part> <part> ..." with at least two parts, and returns the target
     * followed by the parts, each resolved by getEncodingValue. For example, "201 is E acute"
     * gives {201, 69, value of acute}.
     */
    public int[] readCombineInstruction(BufferedReader in) throws IOException {
        String dline = getNextLine(in);
        if (dline == null) {
            throw new IOException("EOF found when reading Glyph_combine instructions");
        }
        if ("End".equals(dline)) {
            return null;
        }
        String[] dparts = dline.split(" ");
        if (dparts.length <= 3 || !"is".equals(dparts[1])) {
            throw new IOException("Bad Syntax in Glyph_combine instructions");
        }
        // The array has one slot fewer than the words because "is" is dropped, so iparts[i] takes
        // dparts[i + 1] for i of 1 and above.
        int iparts[] = new int[dparts.length - 1];
        iparts[0] = getEncodingValue(dparts[0]);
        for (int i = 1; i < iparts.length; i++) {
            iparts[i] = getEncodingValue(dparts[i + 1]);
        }
        return iparts;
    }

    /**
     * Accepts three forms: a single character is its own code point ("A" gives 65), text starting
     * with a digit is read as decimal ("65" gives 65), and anything else is looked up as an
     * extraction name.
     */
    public int getEncodingValue(String e) throws IOException {
        if (e.isEmpty()) {
            throw new IOException("Failure to get encoding value as present string is empty");
        }
        // The single-character test comes first, so "7" yields 55, the code point of the digit,
        // and not 7.
        if (e.length() == 1) {
            return Character.codePointAt(e, 0);
        }
        char c = e.charAt(0);
        if (c >= '0' && c <= '9') {
            return Integer.parseInt(e);
        }
        int encoding = gcd.getEncodingValue(e);
        // gcd reports an unknown name as Integer.MIN_VALUE.
        if (encoding == Integer.MIN_VALUE) {
            throw new IOException("Undefine name for extracted glyph used: " + e);
        }
        return encoding;
    }

    public void readDirectives(String path) throws FileNotFoundException, IOException {
        // A new list is made per file, but gcd, gmd and extractEncoding carry over from earlier
        // calls.
        fcdlist = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            System.out.println("\n***Directives from " + path + "\n");
            String line;
            while ((line = getNextLine(in)) != null) {
                // Only the first word selects the block; the rest of the header line is ignored.
                switch (getFirstWord(line)) {
                    case "Glyph_extract_capital_body":
                        for (;;) {
                            String[] dparts = readExtractInstruction("Glyph_extract_capital_body", in);
                            if (dparts == null) {
                                break;
                            }
                            // dparts[0] names the new glyph and dparts[2] is its source, resolved
                            // immediately, so a source given by name must be defined on an earlier
                            // line.
                            gcd.addBodyCapGlyphExtractionDirective(extractEncoding++, dparts[0], getEncodingValue(dparts[2]));
                        }
                        break;
                    case "Glyph_extract_body":
                        for (;;) {
                            String[] dparts = readExtractInstruction("Glyph_extract_body", in);
                            if (dparts == null) {
                                break;
                            }
                            gcd.addBodyGlyphExtractionDirective(extractEncoding++, dparts[0], getEncodingValue(dparts[2]));
                        }
                        break;
                    case "Glyph_extract_capital_accent":
                        for (;;) {
                            String[] dparts = readExtractInstruction("Glyph_extract_capital_accent", in);
                            if (dparts == null) {
                                break;
                            }
                            gcd.addHighCapGlyphExtractionDirective(extractEncoding++, dparts[0], getEncodingValue(dparts[2]));
                        }
                        break;
                    case "Glyph_extract_accent":
                        for (;;) {
                            String[] dparts = readExtractInstruction("Glyph_extract_accent", in);
                            if (dparts == null) {
                                break;
                            }
                            gcd.addHighGlyphExtractionDirective(extractEncoding++, dparts[0], getEncodingValue(dparts[2]));
                        }
                        break;
                    case "Glyph_extract_descent_accent":
                        for (;;) {
                            String[] dparts = readExtractInstruction("Glyph_extract_descent_accent", in);
                            if (dparts == null) {
                                break;
                            }
                            gcd.addLowGlyphExtractionDirective(extractEncoding++, dparts[0], getEncodingValue(dparts[2]));
                        }
                        break;
                    case "Glyph_combination":
                        int iparts[];
                        while ((iparts = readCombineInstruction(in)) != null) {
                            // Each array is stored as built, with the target first and the parts
                            // after it.
                            gmd.addMergeInstruction(iparts);
                        }
                        break;
                    case "Font":
                        // parseFontDirective consumes every line up to and including this Font
                        // block's End.
                        fcdlist.add(parseFontDirective(in));
                        break;
                    default:
                        throw new IOException("Illegal Directive Command Line: " + line);
                }
            }
        }
    }

    /**
     * Returns one or two words, or null at End.
     */
    private String[] readFontInstruction(BufferedReader in) throws IOException {
        String dline = getNextLine(in);
        if (dline == null) {
            throw new IOException("EOF found when reading Font instructions");
        }
        if ("End".equals(dline)) {
            return null;
        }
        String[] dparts = dline.split(" ");
        if (dparts.length > 2) {
            throw new IOException("Bad Syntax in Font instruction: " + dline);
        }
        return dparts;
    }

    private FontConversionDirective parseFontDirective(BufferedReader in) throws IOException {
        String name = "";
        String pname = "";
        int lcheight = 0;
        String bdffontpath = "";
        String tftfontpath = "";
        // The directive is created at the first Encoding line, so Name, Program_name, Bdf_font and
        // Tft_font lines take effect only if they come before it.
        FontConversionDirective fcd = null;
        for (;;) {
            String[] dparts = readFontInstruction(in);
            if (dparts == null) {
                break;
            }
            switch (dparts[0]) {
                case "Name":
                    name = dparts[1];
                    break;
                case "Program_name":
                    pname = dparts[1];
                    break;
                case "Low_capital_height":
                    // lcheight is applied only after the loop, so Low_capital_height may appear
                    // anywhere in the block.
                    lcheight = Integer.parseInt(dparts[1]);
                    break;
                case "Bdf_font":
                    bdffontpath = dparts[1];
                    break;
                case "Tft_font":
                    tftfontpath = dparts[1];
                    break;
                case "Encoding":
                    if (fcd == null) {
                        fcd = new FontConversionDirective(name, pname, bdffontpath, tftfontpath);
                    }
                    // The nested Encoding block is read through its own End, so the Font block's
                    // End must follow later.
                    parseEncodingDirective(fcd, in);
                    break;
                default:
                    throw new IOException("Illegal Font instruction: " + dparts[0]);
            }
        }
        // A Font block without an Encoding block gets its directive here, with an empty encoding
        // list.
        if (fcd == null) {
            fcd = new FontConversionDirective(name, pname, bdffontpath, tftfontpath);
        }
        // Every Font directive receives the same gcd and gmd instances, which hold all extraction
        // and combination lines this parser reads, whether before or after this block.
        fcd.setGlyphCreationDirective(gcd, lcheight);
        fcd.setGlyphMergeDirective(gmd);

        return fcd;
    }

    private String[] readEncodingInstruction(BufferedReader in) throws IOException {
        String dline = getNextLine(in);
        if (dline == null) {
            throw new IOException("EOF found when reading Encoding instructions");
        }
        if ("End".equals(dline)) {
            return null;
        }
        String[] dparts = dline.split(" ");
        // Two to four words cover "Name x", "Use x lowmap" and "Ignore a to b".
        if (dparts.length < 2 || dparts.length > 4) {
            throw new IOException("Bad Syntax in Encoding instruction: " + dline);
        }
        return dparts;
    }

    private void parseEncodingDirective(FontConversionDirective fcd, BufferedReader in) throws IOException {
        String name = "";
        String pname = "";
        String mappingpath = "";
        String uselowmap = "";
        // The directive is created at the first Ignore line, so Name, Program_name, Mapping and
        // Use lines count only if they come before it.
        FontConversionDirective.EncodingDirective ed = null;
        for (;;) {
            String[] dparts = readEncodingInstruction(in);
            if (dparts == null) {
                break;
            }
            switch (dparts[0]) {
                case "Name":
                    name = dparts[1];
                    break;
                case "Program_name":
                    pname = dparts[1];
                    break;
                case "Mapping":
                    mappingpath = dparts[1];
                    break;
                case "Use":
                    if (dparts.length != 3 || !"lowmap".equals(dparts[2])) {
                        throw new IOException("Bad Syntax in Encoding instruction");
                    }
                    uselowmap = dparts[1];
                    break;
                case "Ignore":
                    if (dparts.length != 4 || !"to".equals(dparts[2])) {
                        throw new IOException("Bad Syntax in Encoding instruction");
                    }
                    if (ed == null) {
                        ed = fcd.addEncodingDirective(name, pname, mappingpath, uselowmap);
                    }
                    // Both ends go through getEncodingValue, so "Ignore 128 to 159" and "Ignore A
                    // to Z" are both accepted.
                    ed.addIgnoreRange(getEncodingValue(dparts[1]), getEncodingValue(dparts[3]));
                    break;
                default:
                    throw new IOException("Illegal Encoding instruction: " + dparts[0]);
            }
        }
        // Without any Ignore line, the directive is added here with no ranges.
        if (ed == null) {
            fcd.addEncodingDirective(name, pname, mappingpath, uselowmap);
        }
    }

}
