/*
 * Decodes one symbol record using the owning section's ELF class and byte order, and resolves the
 * symbol's name through the section that the owning header's sh_link points at. That linked
 * section must be a StrTabSection.
 */
package almerio;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;

public class SymbolTableEntry {
    public long st_name;
    public BigInteger st_value;
    public BigInteger st_size;
    public int st_info;
    public int st_other;
    public int st_shndx;
    public SymTabSection section;

    public SymbolTableEntry(FileInputStream in, SymTabSection section) throws IOException {
        boolean class64 = section.header.elf.elfHeader.getEi_class64();
        boolean bigEndian = section.header.elf.elfHeader.ei_dataBigEndian;
        this.section = section;
        // The record is 24 bytes in a 64-bit file and 16 bytes in a 32-bit one.
        byte[] data = new byte[class64 ? 24 : 16];
        in.read(data);
        st_name = ElfReader.uns42long(data, 0, bigEndian);
        if (class64) {
            // Masking keeps st_info in the range 0..255. st_other is not masked, so a byte of 0x80
            // or above becomes negative.
            st_info = data[4] & 0xFF;
            st_other = data[5];
            st_shndx = ElfReader.uns22int(data, 6, bigEndian);
            st_value = ElfReader.uns82big(data, 8, bigEndian);
            st_size = ElfReader.uns82big(data, 16, bigEndian);
        } else {
            st_value = ElfReader.uns42big(data, 4, bigEndian);
            st_size = ElfReader.uns42big(data, 8, bigEndian);
            st_info = data[12] & 0xFF;
            st_other = data[13];
            st_shndx = ElfReader.uns22int(data, 14, bigEndian);
        }
    }

    public SymbolTableEntry(SymTabSection section, long st_name, BigInteger st_value, BigInteger st_size, int st_info, int st_other, int st_shndx) {
        this.st_name = st_name;
        this.st_value = st_value;
        this.st_size = st_size;
        this.st_info = st_info;
        this.st_other = st_other;
        this.st_shndx = st_shndx;
        this.section = section;
    }

    public int getSt_Bind() {
        // Bind is the upper four bits and type is the lower four. For example, st_info 0x12 gives
        // bind 1 and type 2.
        return st_info >> 4;
    }

    public int getSt_Type() {
        return st_info & 0XF;
    }

    public int getSt_Visibility() {
        // Only the low two bits are kept, so the sign of st_other does not affect the result.
        return st_other & 0x3;
    }

    public String getName() {
        // A name index of 0 means the symbol has no name.
        if (st_name==0) { //NULL entry
            return null;
        }
        try {
            // If the linked section cannot be cast to a string table, the exception is caught and
            // null is returned.
            return ((StrTabSection) section.header.elf.sectionHeaderTable.get((int) section.header.sh_link).section).stringAt((int)st_name);
        } catch (ClassCastException|ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }
}
