/*
 * Checks that IniConfig reads a key and its value without the spaces around the equals sign, using
 * a one-section INI file written to a temporary file.
 */
package cc.dorledex.major.common.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class IniConfigTest {

    @Test
    public void spacesAroundTheEqualsSignAreNoPartOfKeyOrValue() throws Exception {
        File file = File.createTempFile("config", ".ini");
        file.deleteOnExit();
        Files.write(file.toPath(), "[General]\ndns-server = 127.0.0.53\n".getBytes("UTF-8"));
        // The key is looked up without its trailing space, so the address comes back only if both
        // key and value are trimmed.
        assertEquals("127.0.0.53", new IniConfig(file.getPath()).getValue("General", "dns-server"));
    }
}
