package almerio;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/**
 * A section of program-defined data (SHT_PROGBITS), such as code or constants, searchable for
 * text.
 */
public class ProgbitsSection extends DefaultSection {
    public ProgbitsSection(SectionHeader header, FileInputStream in) throws IOException {
        super(header, in);
    }

    public ProgbitsSection(SectionHeader header, byte[] data) {
        super(header, data);
    }

    private static boolean isPrintable(byte b) {
        return b >= 0x20 && b <= 0x7E;
    }

    /**
     * Gives each run of printable ASCII that is at least minLen long, with its offset in data.
     */
    public LinkedList<ElfString> findStrings(int minLen) {
        LinkedList<ElfString> r = new LinkedList<ElfString>();
        int start = 0;
        for (int i = 0; i <= data.length; i++) {
            if (i < data.length && isPrintable(data[i])) continue;
            if (i - start >= minLen) {
                r.add(new ElfString(new String(data, start, i - start, StandardCharsets.US_ASCII), header, start));
            }
            start = i + 1;
        }
        return r;
    }

    /**
     * Writes text at offset and NUL over the rest of the printable run that stood there, so a
     * shorter string ends where it should and the byte after the run is untouched.
     */
    public void setString(int offset, String text) {
        int end = offset;
        while (end < data.length && isPrintable(data[end])) end++;
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, data, offset, bytes.length);
        for (int i = offset + bytes.length; i < end; i++) {
            data[i] = 0;
        }
    }

    @Override
    public long getSh_type() {
        return 1;
    }
}
