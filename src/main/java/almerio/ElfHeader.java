package almerio;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.PriorityQueue;

/**
 * ElfHeader represents the first e_ehsize bytes of an ELF.
 */
public class ElfHeader {
    // No magic number (it is '\x7f', 'E', 'L', 'F', respectively)
    // No EI_CLASS (given by the boolean this.ei_class64)
    // EI_DATA (given by the boolean this.ei_dataBigEndian)
    // EI_OSABI
    // EI_ABIVERSION
    public boolean ei_dataBigEndian;
    public int ei_version;
    public int ei_osabi;
    public int ei_abiversion;
    public int e_type;
    public int e_machine;
    public long e_version;
    public BigInteger e_entry;
    public BigInteger e_phoff;
    public BigInteger e_shoff;
    public long e_flags;
    public int e_ehsize;
    public int e_phentsize;
    public int e_phnum;
    public int e_shentsize;
    public int e_shnum;
    public int e_shstrndx;
    public Elf elf;
    protected boolean ei_class64;

    /*
    Allows manually specifying the ELF Header fields. e_ehsize, e_phentsize and e_shentsize
    are derived from the ELF class.
     */
    public ElfHeader(Elf elf, int e_type, int e_machine, long e_version, BigInteger e_entry, BigInteger e_phoff, BigInteger e_shoff, long e_flags, int e_phnum, int e_shnum, int e_shstrndx, boolean ei_class64, boolean ei_dataBigEndian, int ei_version, int ei_osabi, int ei_abiversion) {
        // Keeps the Elf these header fields belong to; the setE_*_auto methods read its tables.
        this.elf = elf;
        this.e_type = e_type;
        this.e_machine = e_machine;
        this.e_version = e_version;
        this.e_entry = e_entry;
        this.e_phoff = e_phoff;
        this.e_shoff = e_shoff;
        this.e_flags = e_flags;
        this.e_phnum = e_phnum;
        this.e_shnum = e_shnum;
        this.e_shstrndx = e_shstrndx;
        this.ei_dataBigEndian = ei_dataBigEndian;
        this.ei_version = ei_version;
        this.ei_osabi = ei_osabi;
        this.ei_abiversion = ei_abiversion;
        // Called last because it sets e_ehsize, e_phentsize and e_shentsize, which have no
        // parameters here.
        setEi_class(ei_class64);
    }

    /*
    Reads an InputStream containing the ELF Header and saves it into a almerio.ElfHeader object.
     */
    public ElfHeader(InputStream in, Elf elf) throws ElfReaderException, IOException {
        this.elf = elf;
        // Read and check magic number
        if (in.read() != 0x7F || in.read() != 0x45 || in.read() != 0x4C || in.read() != 0x46)
            // 0x7F E L F
            throw new ElfReaderException("Invalid ELF magic number");
        // Read 32/64 bit
        int ei_class = in.read();
        if (ei_class == 1) {
            this.ei_class64 = false;
        } else if (ei_class == 2) {
            this.ei_class64 = true;
        } else {
            throw new ElfReaderException("Invalid ELF class");
        }
        // Read all remaining bytes

        // (header size - "\x7ELF" - EI_CLASS)
        byte[] hdr = new byte[(ei_class64 ? 64 : 52) - 5];
        // hdr holds 59 bytes for 64-bit or 47 bytes for 32-bit. A stream that ends before hdr is
        // full is rejected.
        if (in.readNBytes(hdr, 0, hdr.length) != hdr.length)
            throw new ElfReaderException("Unexpected end of file");

        // Fill class almerio.ElfHeader
        // Read ei_dataBigEndian from hdr[0] (EI_DATA, we read the 5th byte)
        if (hdr[0] == 1)
            this.ei_dataBigEndian = false;
        else if (hdr[0] == 2)
            this.ei_dataBigEndian = true;
        else
            throw new ElfReaderException("Invalid ELF data encoding");
        // Bytes are sign-extended, so 0x80..0xFF are stored as negative ints. toBytes casts them
        // back to the same byte.
        this.ei_version = hdr[1]; // EI_VERSION
        this.ei_osabi = hdr[2]; // EI_OSABI
        this.ei_abiversion = hdr[3]; // EI_ABIVERSION
        // (7 bytes not used)
        this.e_type = ElfReader.uns22int(hdr, 11, ei_dataBigEndian);
        this.e_machine = ElfReader.uns22int(hdr, 13, ei_dataBigEndian);
        this.e_version = ElfReader.uns42long(hdr, 15, ei_dataBigEndian);
        // 64-bit addresses take 8 bytes instead of 4, so later fields shift by 12. For example,
        // e_flags is at hdr[43] rather than hdr[31].
        if (ei_class64) {
            this.e_entry = ElfReader.uns82big(hdr, 19, ei_dataBigEndian);
            this.e_phoff = ElfReader.uns82big(hdr, 27, ei_dataBigEndian);
            this.e_shoff = ElfReader.uns82big(hdr, 35, ei_dataBigEndian);
        } else {
            this.e_entry = ElfReader.uns42big(hdr, 19, ei_dataBigEndian);
            this.e_phoff = ElfReader.uns42big(hdr, 23, ei_dataBigEndian);
            this.e_shoff = ElfReader.uns42big(hdr, 27, ei_dataBigEndian);
        }
        this.e_flags = ElfReader.uns42long(hdr, (ei_class64 ? 43 : 31), ei_dataBigEndian);
        // e_ehsize is taken from the file, not derived from the class, and it sets the length of
        // toBytes' output.
        this.e_ehsize = ElfReader.uns22int(hdr, (ei_class64 ? 47 : 35), ei_dataBigEndian);
        this.e_phentsize = ElfReader.uns22int(hdr, (ei_class64 ? 49 : 37), ei_dataBigEndian);
        this.e_phnum = ElfReader.uns22int(hdr, (ei_class64 ? 51 : 39), ei_dataBigEndian);
        this.e_shentsize = ElfReader.uns22int(hdr, (ei_class64 ? 53 : 41), ei_dataBigEndian);
        this.e_shnum = ElfReader.uns22int(hdr, (ei_class64 ? 55 : 43), ei_dataBigEndian);
        this.e_shstrndx = ElfReader.uns22int(hdr, (ei_class64 ? 57 : 45), ei_dataBigEndian);
    }


    /*
    Generates a byte[] that can be directly written to the beginning of a correct ELF file.
     */
    public byte[] toBytes() {
        // Initialize new byte array
        byte[] r = new byte[this.e_ehsize];
        // Fill almerio.ElfHeader object
        r[0] = 0x7F;
        r[1] = 0x45;
        r[2] = 0x4C;
        r[3] = 0x46; // 0x7F E L F
        // r has e_ehsize bytes, but writes reach byte 63 (64-bit) or 51 (32-bit). A smaller
        // e_ehsize throws ArrayIndexOutOfBoundsException, and a larger one leaves trailing zeros.
        r[4] = (this.ei_class64 ? (byte) 2 : (byte) 1);
        r[5] = (this.ei_dataBigEndian ? (byte) 2 : (byte) 1);
        r[6] = (byte) ei_version;
        r[7] = (byte) ei_osabi;
        r[8] = (byte) ei_abiversion;
        // Bytes 9..15 stay zero. These offsets are file offsets, unlike the hdr offsets in the
        // reading constructor.
        r = ElfWriter.int2uns2(r, 16, this.e_type, this.ei_dataBigEndian);
        r = ElfWriter.int2uns2(r, 18, this.e_machine, this.ei_dataBigEndian);
        r = ElfWriter.long2uns4(r, 20, this.e_version, this.ei_dataBigEndian);
        if (this.ei_class64) {
            r = ElfWriter.big2uns8(r, 24, this.e_entry, this.ei_dataBigEndian); // uint64_t / unsigned long long / BigInteger
            r = ElfWriter.big2uns8(r, 32, this.e_phoff, this.ei_dataBigEndian); // Elf64_Off = uint64_t / unsigned long long / BigInteger
            r = ElfWriter.big2uns8(r, 40, this.e_shoff, this.ei_dataBigEndian);
            r = ElfWriter.long2uns4(r, 48, this.e_flags, this.ei_dataBigEndian);
            r = ElfWriter.int2uns2(r, 52, e_ehsize, ei_dataBigEndian);
            r = ElfWriter.int2uns2(r, 54, this.e_phentsize, this.ei_dataBigEndian);
            r = ElfWriter.int2uns2(r, 56, this.e_phnum, this.ei_dataBigEndian);
            r = ElfWriter.int2uns2(r, 58, this.e_shentsize, this.ei_dataBigEndian);
            r = ElfWriter.int2uns2(r, 60, this.e_shnum, this.ei_dataBigEndian);
            r = ElfWriter.int2uns2(r, 62, this.e_shstrndx, this.ei_dataBigEndian);
        } else {
            r = ElfWriter.big2uns4(r, 24, this.e_entry, this.ei_dataBigEndian);
            r = ElfWriter.big2uns4(r, 28, this.e_phoff, this.ei_dataBigEndian);
            r = ElfWriter.big2uns4(r, 32, this.e_shoff, this.ei_dataBigEndian); // Elf32_Off
            r = ElfWriter.long2uns4(r, 36, this.e_flags, this.ei_dataBigEndian);
            r = ElfWriter.int2uns2(r, 40, e_ehsize, ei_dataBigEndian);
            r = ElfWriter.int2uns2(r, 42, this.e_phentsize, this.ei_dataBigEndian);
            r = ElfWriter.int2uns2(r, 44, this.e_phnum, this.ei_dataBigEndian);
            r = ElfWriter.int2uns2(r, 46, this.e_shentsize, this.ei_dataBigEndian);
            r = ElfWriter.int2uns2(r, 48, this.e_shnum, this.ei_dataBigEndian);
            r = ElfWriter.int2uns2(r, 50, this.e_shstrndx, this.ei_dataBigEndian);
        }
        return r;
    }

    /*
    If there are at least SHN_LOPROC (0xFF00) sections, the true amount is stored in section 0's sh_size,
     else it is simply stored in e_shnum. This method saves the section count to section 0's sh_size (in that case)
     and sets e_shnum accordingly.
     */
    public void setE_shnum_auto() {

        // sectionHeaderTable must be non-null. At or above 0xFF00, for example 70000 sections,
        // e_shnum becomes 0 and section 0's sh_size becomes 70000.
        if (this.elf.sectionHeaderTable.size() >= 0xFF00) {
            this.e_shnum = 0;
            this.elf.sectionHeaderTable.getFirst().sh_size = BigInteger.valueOf(this.elf.sectionHeaderTable.size());
        } else {
            this.e_shnum = this.elf.sectionHeaderTable.size();
        }
    }

    // Sets e_phnum to the size of the program header table
    public void setE_phnum_auto() {
        // A file without segments has an empty program header table, never a null one.
        this.e_phnum = this.elf.programHeaderTable.size();
    }

    /*
    If the index is at least SHN_LOPROC (0xFF00), the true index is stored in section 0's sh_link
    and e_shstrndx is set to SHN_XINDEX, else it is simply stored in e_shstrndx. This method saves
    the ".shstrtab"'s index to sh_link or e_shstrndx
     */
    public void setE_shstrndx_auto() {
        // Stays 0 when no section is named ".shstrtab".
        int r = 0;

        for (int i = 0; i < elf.sectionHeaderTable.size(); i++) {
            if (".shstrtab".equals(elf.sectionHeaderTable.get(i).name)) {
                r = i;
                break;
            }
        }
        // For example, index 0xFF10 gives e_shstrndx 0xFFFF and section 0's sh_link 0xFF10.
        if (r >= 0xFF00) {
            this.e_shstrndx = 0xFFFF;
            elf.sectionHeaderTable.getFirst().sh_link = r;
        } else {
            this.e_shstrndx = r;
        }
    }

    /*
    Sets e_shoff to the first offset outside of segments at which the section header table
    fits without overlapping any other Writable.
     */
    public void setE_shoff_auto() {
        // An empty range restricts nothing, as in Elf.rearrangeAllFreeSections().
        setE_shoff_auto(BigInteger.ZERO, BigInteger.ZERO);
    }

    /*
    Same as above, but the section header table is also kept out of the range
    from restrictionStart to restrictionEnd.
     */
    public void setE_shoff_auto(BigInteger restrictionStart, BigInteger restrictionEnd) {
        // Uses e_shnum, so set e_shnum first. The queue is consumed in Writable order, and the
        // clash checks assume ascending offsets.
        PriorityQueue<Writable> pq = ElfWriter.generateFileWritables(elf);
        BigInteger off = BigInteger.ZERO;
        // For example, 10 sections of 64 bytes give a 640-byte table.
        BigInteger shtsize = BigInteger.valueOf(this.e_shnum * this.e_shentsize);
        // Runs until the table fits, so an offset moved past the last clashing writable is
        // still checked against the segments and the restricted range.
        while (true) {
            // The section header table itself is being placed, so it is ignored
            if (!pq.isEmpty() && pq.peek().isSectionHeaderTable()) {
                pq.poll();
            }
            off = elf.nextNotSegmentOffset(off, shtsize);
            // Jumps past the restricted range when [off, off + shtsize] touches it. For example,
            // with range 0x1000..0x2000, off 0xF00 and size 0x200, off becomes 0x2000. The
            // segments are then checked again from there.
            if (off.compareTo(restrictionEnd) < 0 && off.add(shtsize).compareTo(restrictionStart) >= 0) {
                off = restrictionEnd;
                continue;
            }

            while (!pq.isEmpty() && pq.peek().offset.add(pq.peek().size()).compareTo(off) < 0) pq.poll();
            // Writables ending before off are already dropped. If the next one starts past off +
            // shtsize, the table fits. One that starts exactly at off + shtsize still counts as a
            // clash.
            if (pq.isEmpty() || pq.peek().offset.compareTo(off.add(shtsize)) > 0)
                break;

            // On a clash, retry just past the end of the blocking writable.
            Writable d = pq.poll();
            off = d.offset.add(d.size());
        }
        this.e_shoff = off;
    }

    /**
     * Sets the ELF class and the header and entry sizes that depend on it.
     *
     * @param class64 true for 64-bit, false for 32.
     */
    public void setEi_class(boolean class64) {
        // 64/56/64 and 52/32/40 are the ELF64 and ELF32 sizes of the header, the program header
        // entry and the section header entry.
        this.ei_class64 = class64;
        if (class64) {
            this.e_ehsize = 64;
            this.e_phentsize = 56;
            this.e_shentsize = 64;
        } else {
            this.e_ehsize = 52;
            this.e_phentsize = 32;
            this.e_shentsize = 40;
        }

    }

    public boolean getEi_class64() {
        return ei_class64;
    }
}
