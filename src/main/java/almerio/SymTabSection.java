/*
 * Holds a symbol table section as a list of entries, parsed from a stream that the caller has
 * already positioned at the section's file offset. Each entry takes 24 bytes in a 64-bit ELF and
 * 16 in a 32-bit one. toBytes re-encodes the list in the field order of that class, and getSize is
 * derived from the list rather than from the header's sh_size.
 */
package almerio;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.LinkedList;

public class SymTabSection extends Section {
    //note name of the section's symbols come from shlink'd section
    public LinkedList<SymbolTableEntry> data;

    public SymTabSection(SectionHeader header, FileInputStream in) throws IOException {
        super(header);
        // Integer division drops a trailing partial record: on a 64-bit file an sh_size of 100
        // gives 4 entries (96 bytes), and the last 4 bytes are never read.
        int n = header.sh_size.divide(BigInteger.valueOf(header.elf.elfHeader.getEi_class64() ? 24 : 16)).intValue();
        data = new LinkedList<>();
        for (int i = 0; i < n; i++) {
            // Each entry consumes its own bytes from the shared stream, so entries must be read
            // one after another in file order.
            data.add(new SymbolTableEntry(in, this));
        }
    }

    public SymTabSection(SectionHeader header, LinkedList<SymbolTableEntry> data) {
        super(header);
        this.data = data;
    }

    @Override
    public byte[] toBytes() {
        // The buffer is sized from the current list, so entries added or removed since parsing
        // change the output length.
        byte[] r = new byte[data.size() * (header.elf.elfHeader.getEi_class64() ? 24 : 16)];
        int o = 0;
        for (SymbolTableEntry ste : data) {
            r = ElfWriter.long2uns4(r, o + 0, ste.st_name, header.elf.elfHeader.ei_dataBigEndian);
            if (header.elf.elfHeader.getEi_class64()) {
                // The 64-bit layout puts info, other and shndx before value and size, while the
                // 32-bit layout puts value and size first.
                r[o+4] = (byte) ste.st_info;
                r[o+5] = (byte) ste.st_other;
                r = ElfWriter.int2uns2(r, o + 6, ste.st_shndx, header.elf.elfHeader.ei_dataBigEndian);
                r = ElfWriter.big2uns8(r, o + 8, ste.st_value, header.elf.elfHeader.ei_dataBigEndian);
                r = ElfWriter.big2uns8(r, o + 16, ste.st_size, header.elf.elfHeader.ei_dataBigEndian);
            } else {
                r = ElfWriter.big2uns4(r, o + 4, ste.st_value, header.elf.elfHeader.ei_dataBigEndian);
                r = ElfWriter.big2uns4(r, o + 8, ste.st_size, header.elf.elfHeader.ei_dataBigEndian);
                r[o+12] = (byte) ste.st_info;
                r[o+13] = (byte) ste.st_other;
                r = ElfWriter.int2uns2(r, o + 14, ste.st_shndx, header.elf.elfHeader.ei_dataBigEndian);
            }
            o += header.elf.elfHeader.getEi_class64() ? 24 : 16;
        }        
        return r;
    }  
    @Override
    public BigInteger getSize() {
        // For example, 10 entries in a 32-bit file give 160.
        return BigInteger.valueOf(data.size()).multiply(BigInteger.valueOf(header.elf.elfHeader.getEi_class64() ? 24 : 16));
    }
    @Override
    public long getSh_type() {
        return 2;
    }
}
