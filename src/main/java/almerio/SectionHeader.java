package almerio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Holds one entry of the section header table. The same fields serve 32- and 64-bit files, and the
 * ELF header's class picks their widths. Address-sized fields are BigInteger so unsigned 64-bit
 * values keep their full range.
 */
public class SectionHeader {
    public long sh_name;
    public long sh_type;
    public long sh_flags;
    public BigInteger sh_addr;
    public BigInteger sh_offset;
    public BigInteger sh_size;
    public long sh_link;
    public long sh_info;
    public BigInteger sh_addralign;
    public BigInteger sh_entsize;
    public Section section; //The section data is stored here
    public Elf elf; //The elf file the section is used by
    
    public String name; //The name of the section. This will be read from shstrtab but can also be manually set

    /**
     * Creates a new Section Header from params
     * @param elf
     * @param section
     * @param sh_type
     * @param sh_flags
     * @param sh_addr
     * @param sh_offset
     * @param sh_size
     * @param sh_link
     * @param sh_info
     * @param sh_addralign
     * @param sh_entsize 
     * @param name 
     */
    public SectionHeader(Elf elf, Section section, long sh_type, long sh_flags, BigInteger sh_addr, BigInteger sh_offset, BigInteger sh_size, long sh_link, long sh_info, BigInteger sh_addralign, BigInteger sh_entsize, String name) {
        this.elf = elf;
        this.section = section;
        this.sh_type = sh_type;
        this.sh_flags = sh_flags;
        this.sh_addr = sh_addr;
        this.sh_offset = sh_offset;
        this.sh_size = sh_size;
        this.sh_link = sh_link;
        this.sh_info = sh_info;
        this.sh_addralign = sh_addralign;
        this.sh_entsize = sh_entsize;
        this.name = name;
    }
    
    /**
     * Reads a section header from a file input stream, given the elf to be part of. the elf must already believe it has this as its section header entry
     * @param in
     * @param elf
     * @throws ElfReaderException
     * @throws IOException 
     */
    public SectionHeader(InputStream in, Elf elf) throws ElfReaderException, IOException {
        this.elf = elf;
        // The buffer is sized from e_shentsize, so elf must already carry its parsed ELF header. A
        // stream that ends before the buffer is full is reported as an unexpected end of file.
        byte[] sh = new byte[elf.elfHeader.e_shentsize];
        if (in.readNBytes(sh, 0, sh.length) != elf.elfHeader.e_shentsize) {
            throw new ElfReaderException("Unexpected end of file while reading a section header");
        }
        sh_name = ElfReader.uns42long(sh, 0, elf.elfHeader.ei_dataBigEndian);
        sh_type = ElfReader.uns42long(sh, 4, elf.elfHeader.ei_dataBigEndian);
        // Field offsets depend on class. In 64-bit entries flags, addr, offset, size, addralign
        // and entsize take 8 bytes each, so sh_link sits at 40. In 32-bit entries every field
        // takes 4 bytes, so sh_link sits at 24.
        if (elf.elfHeader.getEi_class64()) {
            sh_flags = ElfReader.sig82long(sh, 8, elf.elfHeader.ei_dataBigEndian);
            sh_addr = ElfReader.uns82big(sh, 16, elf.elfHeader.ei_dataBigEndian);
            sh_offset = ElfReader.uns82big(sh, 24, elf.elfHeader.ei_dataBigEndian);
            sh_size = ElfReader.uns82big(sh, 32, elf.elfHeader.ei_dataBigEndian);
            sh_link = ElfReader.uns42long(sh, 40, elf.elfHeader.ei_dataBigEndian);
            sh_info = ElfReader.uns42long(sh, 44, elf.elfHeader.ei_dataBigEndian);
            sh_addralign = ElfReader.uns82big(sh, 48, elf.elfHeader.ei_dataBigEndian);
            sh_entsize = ElfReader.uns82big(sh, 56, elf.elfHeader.ei_dataBigEndian);
        } else {
            sh_flags = ElfReader.uns42long(sh, 8, elf.elfHeader.ei_dataBigEndian);
            sh_addr = ElfReader.uns42big(sh, 12, elf.elfHeader.ei_dataBigEndian);
            sh_offset = ElfReader.uns42big(sh, 16, elf.elfHeader.ei_dataBigEndian);
            sh_size = ElfReader.uns42big(sh, 20, elf.elfHeader.ei_dataBigEndian);
            sh_link = ElfReader.uns42long(sh, 24, elf.elfHeader.ei_dataBigEndian);
            sh_info = ElfReader.uns42long(sh, 28, elf.elfHeader.ei_dataBigEndian);
            sh_addralign = ElfReader.uns42big(sh, 32, elf.elfHeader.ei_dataBigEndian);
            sh_entsize = ElfReader.uns42big(sh, 36, elf.elfHeader.ei_dataBigEndian);
        }
        // Larger sizes are rejected because section data is later held in int-sized byte arrays,
        // for example StrTabSection allocates sh_size.intValue() bytes.
        if (sh_size.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0) {
            throw new UnsupportedOperationException("ERROR: sh_size > MAX INT");
        }
    }
    
    /**
     * Writes the same offsets and byte order the reading constructor uses. The array is
     * e_shentsize long, so any bytes past the last field are written as zero.
     */
    public byte[] toBytes() {
        byte[]r = new byte[elf.elfHeader.e_shentsize];
        r = ElfWriter.long2uns4(r, 0, sh_name, elf.elfHeader.ei_dataBigEndian);
        r = ElfWriter.long2uns4(r, 4, sh_type, elf.elfHeader.ei_dataBigEndian);
        if (elf.elfHeader.getEi_class64()) {
            r = ElfWriter.long2sig8(r, 8, sh_flags, elf.elfHeader.ei_dataBigEndian);
            r = ElfWriter.big2uns8(r, 16, sh_addr, elf.elfHeader.ei_dataBigEndian);
            r = ElfWriter.big2uns8(r, 24, sh_offset, elf.elfHeader.ei_dataBigEndian);
            r = ElfWriter.big2uns8(r, 32, sh_size, elf.elfHeader.ei_dataBigEndian);
            r = ElfWriter.long2uns4(r, 40, sh_link, elf.elfHeader.ei_dataBigEndian);
            r = ElfWriter.long2uns4(r, 44, sh_info, elf.elfHeader.ei_dataBigEndian);
            r = ElfWriter.big2uns8(r, 48, sh_addralign, elf.elfHeader.ei_dataBigEndian);
            r = ElfWriter.big2uns8(r, 56, sh_entsize, elf.elfHeader.ei_dataBigEndian);
        } else {
            r = ElfWriter.long2uns4(r, 8, sh_flags, elf.elfHeader.ei_dataBigEndian);
            r = ElfWriter.big2uns4(r, 12, sh_addr, elf.elfHeader.ei_dataBigEndian);
            r = ElfWriter.big2uns4(r, 16, sh_offset, elf.elfHeader.ei_dataBigEndian);
            r = ElfWriter.big2uns4(r, 20, sh_size, elf.elfHeader.ei_dataBigEndian);
            r = ElfWriter.long2uns4(r, 24, sh_link, elf.elfHeader.ei_dataBigEndian);
            r = ElfWriter.long2uns4(r, 28, sh_info, elf.elfHeader.ei_dataBigEndian);
            r = ElfWriter.big2uns4(r, 32, sh_addralign, elf.elfHeader.ei_dataBigEndian);
            r = ElfWriter.big2uns4(r, 36, sh_entsize, elf.elfHeader.ei_dataBigEndian);
        }
        return r;
    }
    
    /**
     *  Sets Section to points to the relevant section for this section header, reading from elf file if necesary
     * @param file
     * @throws FileNotFoundException
     * @throws IOException 
     */
    public void readSection(File file) throws FileNotFoundException, IOException {
        FileInputStream in = null;
        try {
            // sh_type comes from an unsigned 4-byte field, so values above Integer.MAX_VALUE turn
            // negative here and land in the default case.
            switch ((int) sh_type) {
                case (4): in = new FileInputStream(file); ElfReader.fisSkip(in, sh_offset); section = new RelSection(this, in, true); break; //RELA sections is a RelSection with addend=true
                case (7): in = new FileInputStream(file); ElfReader.fisSkip(in, sh_offset); section = new NoteSection(this, in); break;
                case (9): in = new FileInputStream(file); ElfReader.fisSkip(in, sh_offset); section = new RelSection(this, in, false); break;
                case (2): in = new FileInputStream(file); ElfReader.fisSkip(in, sh_offset); section = new SymTabSection(this, in); break; //type 11 is read the same way as type 2
                case (11): in = new FileInputStream(file); ElfReader.fisSkip(in, sh_offset); section = new SymTabSection(this, in); break;
                case (6): in = new FileInputStream(file); ElfReader.fisSkip(in, sh_offset); section = new DynamicSection(this, in); break;
                case (3): in = new FileInputStream(file); ElfReader.fisSkip(in, sh_offset); section = new StrTabSection(this, in); break;
                case (0): section = new NullSection(this); break;
                case (8): section = new NoBitsSection(this); break;
                case (1): in = new FileInputStream(file); ElfReader.fisSkip(in, sh_offset); section = new ProgbitsSection(this, in);break;
                default: in = new FileInputStream(file); ElfReader.fisSkip(in, sh_offset); section = new DefaultSection(this, in); break;
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
    
    /**
     * Get name from/read/parse shstrtab
     * @return null if shstrtab doesn't exist
     */
    public String getNameFromShstrtab() {
        StrTabSection shstrtab = elf.getShStrTab();
        if (shstrtab == null) {
            return null;
        } else {
            // sh_name is a byte offset into shstrtab. stringAt gives null for offset 0 or for an
            // offset past the end of the table.
            return shstrtab.stringAt((int) sh_name);
        }
    }
    

    @Override
    public String toString() {
        // The label is this header's index in its elf's table, so a header outside any table
        // prints as an empty string.
        if (elf==null || elf.sectionHeaderTable==null || elf.sectionHeaderTable.indexOf(this)<0) {
            return "";
        } else {
            // For example, the fourth entry named ".text" prints "(3) .text", or just "(3)" when
            // there is no shstrtab.
            String indexLabel = "("+elf.sectionHeaderTable.indexOf(this)+")";
            String shstrtabName = getNameFromShstrtab();
            if (shstrtabName==null) {
                return indexLabel;
            } else {
                return indexLabel+" "+shstrtabName;
            }
        }
    }
        
    /**
     * sets this.name from shstrtab or sets to null if shstrtab doesn't exist
     */
    public void setNameFromShstrtab() {
        // Overwrites any manually set name, with null if there is no shstrtab.
        name = getNameFromShstrtab();
    }    
    
    /**
     * checks if this section is part of a segment
     * @return boolean
     */
    public boolean isPartOfSegment() {
        // A section overlaps a segment's file range when each one starts before the other ends.
        // Ranges that only touch do not count: a section at 0x100 of size 0x20 ends at 0x120 and
        // does not match a segment starting at 0x120.
        BigInteger n = sh_offset.add(sh_size);
        for (ProgramHeader ph : elf.programHeaderTable) {
            if (ph.p_offset.compareTo(n) < 0 && ph.p_offset.add(ph.p_filesz).compareTo(sh_offset) > 0) {
                return true;
            }
        }
        return false;
    }
}
