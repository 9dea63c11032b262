package uk.cytevo.bdf2tft;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

/**
 * Runs the program on the files of example/, the working directory of the tests.
 */
public class FontConversionTest {

    @Test
    public void exampleSharesTheFirstEncodingsLowTable() throws IOException {
        FontConversion.main(new String[]{"example.txt"});
        String header = Files.readString(Path.of("example8x12.h"));
        assertTrue(header.contains("static const GlyphMerge example8x12_ccedilla PROGMEM = {\n0x02FF,\n"
                + "(uint16_t) example8x12_c,\n(uint16_t) example8x12_cedilla\n};"));
        assertTrue(header.contains("static const CharSet example8x12_latin1_LOW PROGMEM"));
        assertFalse(header.contains("example8x12_latin1lower_LOW"));
        assertTrue(header.contains("(uint16_t) example8x12_latin1lower_name,\n(uint16_t) example8x12_undefined,\n"
                + "(uint16_t) example8x12_latin1_LOW,\n(uint16_t) example8x12_latin1lower_HIGH\n};"));
    }
}
