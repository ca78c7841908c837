/*
 * Ties a string to its byte offset inside a section, so it can be overwritten in that section's
 * data or located by address.
 */
package almerio;

import java.math.BigInteger;

public class ElfString {
    public String string;
    public SectionHeader section;
    public int offset;

    public ElfString(String string, SectionHeader section, int offset) {
        this.string = string;
        this.section = section;
        this.offset = offset;

    }

    @Override
    public String toString() {
        return string;
    }

    /**
     * The cast throws ClassCastException unless the section's contents are a ProgbitsSection.
     */
    public void replaceSimple(String text) {
        ((ProgbitsSection)section.section).setString(offset, text);
    }

    /**
     * The length goes into the single byte before offset, so offset must be at least 1 and the
     * text at most 255 characters.
     */
    public void replacePascal(String text) {
        if (text.length()>255)
            throw new UnsupportedOperationException("text longer then 255 - not supported");
        if (offset <1)
            throw new ArrayIndexOutOfBoundsException(offset);
        ((ProgbitsSection)section.section).data[offset-1] = (byte)text.length();
        System.out.println(text.length());
        ((ProgbitsSection)section.section).setString(offset, text);
    }

    /**
     * For example, sh_addr 0x1000 and offset 0x20 give 0x1020.
     */
    public BigInteger getAddress() {
        return section.sh_addr.add(BigInteger.valueOf(offset));
    }
}
