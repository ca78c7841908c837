/*
 * Holds one program header table entry in memory and converts it to and from its on-disk bytes.
 * The reading constructor and toBytes both take byte order, class and entry size from the owning
 * Elf's ELF header, so that header must be set before either is called. The two use matching
 * offsets, so an entry that was read writes back in the same layout. Neither constructor fills
 * sections, which stays null until something else sets it.
 */
package almerio;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.LinkedList;

/**
 * Holds one entry of the program header table, a segment. The ELF header's class picks the field
 * widths and their order: 64-bit entries put p_flags right after p_type.
 */
public class ProgramHeader {
    public long p_type;
    /**
     * Fields that are 8 bytes wide in 64-bit files are BigInteger, so unsigned values above
     * Long.MAX_VALUE survive; p_type and p_flags are 4 bytes in both classes and fit in a long.
     */
    public BigInteger p_offset;
    public BigInteger p_vaddr;
    public BigInteger p_paddr;
    public BigInteger p_filesz;
    public BigInteger p_memsz;
    public long p_flags;
    public BigInteger p_align;
    public LinkedList<SectionHeader> sections; // filled by Elf.buildSectionToSegmentMapping
    public Elf elf;

    public ProgramHeader(Elf elf, long p_type, BigInteger p_offset, BigInteger p_vaddr, BigInteger p_paddr, BigInteger p_filesz, BigInteger p_memsz, long p_flags, BigInteger p_align) {
        this.elf = elf;
        this.p_type = p_type;
        this.p_offset = p_offset;
        this.p_vaddr = p_vaddr;
        this.p_paddr = p_paddr;
        this.p_filesz = p_filesz;
        this.p_memsz = p_memsz;
        this.p_flags = p_flags;
        this.p_align = p_align;
    }

    /**
     * Reads exactly e_phentsize bytes, so elf must already carry its parsed ELF header.
     */
    public ProgramHeader(InputStream in, Elf elf) throws ElfReaderException, IOException {
        this.elf = elf;
        boolean bigEndian = elf.elfHeader.ei_dataBigEndian;
        // The buffer is sized from e_phentsize rather than from the field layout, so the stream
        // always advances one full entry; any bytes past the last field read (offset 56 for
        // 64-bit, 32 for 32-bit) are dropped.
        byte[] ph = new byte[elf.elfHeader.e_phentsize];
        if (in.readNBytes(ph, 0, ph.length) != elf.elfHeader.e_phentsize) {
            throw new ElfReaderException("Unexpected end of file while reading a program header");
        }
        p_type = ElfReader.uns42long(ph, 0, bigEndian);
        // For example, a 64-bit entry has p_flags at 4 and p_offset at 8, while a 32-bit entry has
        // p_offset at 4 and p_flags later, at 24.
        if (elf.elfHeader.getEi_class64()) {
            p_flags = ElfReader.uns42long(ph, 4, bigEndian);
            p_offset = ElfReader.uns82big(ph, 8, bigEndian);
            p_vaddr = ElfReader.uns82big(ph, 16, bigEndian);
            p_paddr = ElfReader.uns82big(ph, 24, bigEndian);
            p_filesz = ElfReader.uns82big(ph, 32, bigEndian);
            p_memsz = ElfReader.uns82big(ph, 40, bigEndian);
            p_align = ElfReader.uns82big(ph, 48, bigEndian);
        } else {
            p_offset = ElfReader.uns42big(ph, 4, bigEndian);
            p_vaddr = ElfReader.uns42big(ph, 8, bigEndian);
            p_paddr = ElfReader.uns42big(ph, 12, bigEndian);
            p_filesz = ElfReader.uns42big(ph, 16, bigEndian);
            p_memsz = ElfReader.uns42big(ph, 20, bigEndian);
            p_flags = ElfReader.uns42long(ph, 24, bigEndian);
            p_align = ElfReader.uns42big(ph, 28, bigEndian);
        }
    }

    /**
     * Writes the same offsets and byte order the reading constructor uses, e_phentsize bytes long.
     */
    public byte[] toBytes() {
        boolean bigEndian = elf.elfHeader.ei_dataBigEndian;
        // The new array starts zeroed, so when e_phentsize is larger than the fields written, the
        // trailing bytes come out as zeros rather than the bytes that were read.
        byte[] r = new byte[elf.elfHeader.e_phentsize];
        r = ElfWriter.long2uns4(r, 0, p_type, bigEndian);
        if (elf.elfHeader.getEi_class64()) {
            r = ElfWriter.long2uns4(r, 4, p_flags, bigEndian);
            r = ElfWriter.big2uns8(r, 8, p_offset, bigEndian);
            r = ElfWriter.big2uns8(r, 16, p_vaddr, bigEndian);
            r = ElfWriter.big2uns8(r, 24, p_paddr, bigEndian);
            r = ElfWriter.big2uns8(r, 32, p_filesz, bigEndian);
            r = ElfWriter.big2uns8(r, 40, p_memsz, bigEndian);
            r = ElfWriter.big2uns8(r, 48, p_align, bigEndian);
        } else {
            r = ElfWriter.big2uns4(r, 4, p_offset, bigEndian);
            r = ElfWriter.big2uns4(r, 8, p_vaddr, bigEndian);
            r = ElfWriter.big2uns4(r, 12, p_paddr, bigEndian);
            r = ElfWriter.big2uns4(r, 16, p_filesz, bigEndian);
            r = ElfWriter.big2uns4(r, 20, p_memsz, bigEndian);
            r = ElfWriter.long2uns4(r, 24, p_flags, bigEndian);
            r = ElfWriter.big2uns4(r, 28, p_align, bigEndian);
        }
        return r;
    }
}
