package almerio;

import java.io.File;

/**
 * Paths used by Disasm.
 */
public class Consts {
    // ndisasm of Debian's nasm package, found on the PATH
    public static final String PATH_TO_NDISASM = "ndisasm";
    public static final String DISASM_TEMP_FILENAME =
            new File(System.getProperty("java.io.tmpdir"), "almerio-disasm.bin").getPath();
}
