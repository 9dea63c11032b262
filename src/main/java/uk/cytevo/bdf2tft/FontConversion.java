/*
 * Command-line entry point where each argument is a directives file. The files are parsed one at a
 * time, and every Font directive a file yields is converted before the next file is read.
 */
package uk.cytevo.bdf2tft;

import java.io.IOException;

public class FontConversion {

    public static void main(String[] args) throws IOException {
        System.out.println("\nFONT CONVERSION UTILITY (bdf to tft format)");
        if (args.length == 0) {
            throw new IOException("FontConversion must have  parameters");
        }
        FontConversionParseDirectives fcpd = new FontConversionParseDirectives();
        for (String arg : args) {
            // parse the directives file
            fcpd.readDirectives(arg);
            // for each font conversion directive ...
            for (FontConversionDirective fcd : fcpd.getFontConversionDirectives()) {
                FontConversionAction.convert(fcd);
            }
        }
        System.out.println("\nFONT CONVERSION COMPLETED\n");
    }

}
