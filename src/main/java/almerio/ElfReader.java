package almerio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.LinkedList;

/*
Static class that reads ELF data into instances of the other classes.
 */
public class ElfReader {
    /*
    Opens a File and returns the ELF object
     */
    public static Elf open(File file) throws FileNotFoundException, IOException, ElfReaderException {
        // Tables lying before the current position force a reopen, because this stream is only
        // ever skipped forward.
        FileInputStream in = new FileInputStream(file);
        // A file without segments keeps an empty program header table, and one without sections a
        // null section header table.
        Elf elf = new Elf(null, new LinkedList<ProgramHeader>(), null);
        try {
            // Read the ELF Header into `elf`
            elf.elfHeader = new ElfHeader(in, elf);
            // Read Sections into `elf`
            BigInteger readerPosition = BigInteger.valueOf(elf.elfHeader.e_ehsize);
            // The stream can only move forward
            if (readerPosition.compareTo(elf.elfHeader.e_phoff) > 0) {
                // Reopen FIS to start again at position 0
                in.close();
                in = new FileInputStream(file);
                readerPosition = BigInteger.ZERO;
            }
            // The difference is never negative, because the stream was reopened when e_phoff lay
            // behind it.
            fisSkip(in, elf.elfHeader.e_phoff.subtract(readerPosition));
            readerPosition = elf.elfHeader.e_phoff;
            if (elf.elfHeader.e_phnum > 0) {
                elf.programHeaderTable = new LinkedList<ProgramHeader>();
                for (int i = 0; i < elf.elfHeader.e_phnum; i++) {
                    elf.programHeaderTable.add(new ProgramHeader(in, elf));
                }
            }
            // The position is advanced by e_phnum * e_phentsize, so each ProgramHeader read must
            // consume exactly e_phentsize bytes.
            readerPosition = readerPosition.add(BigInteger.valueOf(elf.elfHeader.e_phnum * elf.elfHeader.e_phentsize));

            // e_shoff 0 means there is no section header table. sectionHeaderTable then stays null and
            // the check below rejects the file.
            if (elf.elfHeader.e_shoff.compareTo(BigInteger.ZERO) > 0) {
                // The stream can only move forward
                if (readerPosition.compareTo(elf.elfHeader.e_shoff) > 0) {
                    // Reopen FIS to start again at position 0
                    in.close();
                    in = new FileInputStream(file);
                    readerPosition = BigInteger.ZERO;
                }
                fisSkip(in, elf.elfHeader.e_shoff.subtract(readerPosition));
                readerPosition = elf.elfHeader.e_shoff;
                // Section 0 is read first, because when e_shnum is 0 its sh_size holds the real count.
                SectionHeader firstSH = new SectionHeader(in, elf);
                int shnum;
                if (elf.elfHeader.e_shnum == 0) {
                    // Use SHN_UNDEF section to read SHT size
                    BigInteger entrySize = BigInteger.valueOf(elf.elfHeader.getEi_class64() ? 64 : 40);
                    // For example, 64-bit with e_shoff 0x1000 and sh_size 3 ends at 0x10C0.
                    BigInteger shtEnd = elf.elfHeader.e_shoff.add(firstSH.sh_size.multiply(entrySize));
                    // A count over 31 bits cannot be an int, and a table past the file's end cannot be
                    // read.
                    if (firstSH.sh_size.bitLength() > 31 || shtEnd.compareTo(BigInteger.valueOf(file.length())) > 0)
                        throw new ElfReaderException("Invalid section header count");
                    shnum = firstSH.sh_size.intValue();
                } else {
                    shnum = elf.elfHeader.e_shnum;
                }
                elf.sectionHeaderTable = new LinkedList<SectionHeader>();
                elf.sectionHeaderTable.add(firstSH);
                // Starts at 1 because section 0 is already added. When sh_size is 0, the table holds
                // only section 0.
                for (int i = 1; i < shnum; i++) {
                    elf.sectionHeaderTable.add(new SectionHeader(in, elf));
                }
            }
        } finally {
            // Section contents are read below from the File itself, not from this stream.
            in.close();
        }

        // The mapping is built from headers alone, before any section content is read.
        elf.buildSectionToSegmentMapping();
        if (elf.sectionHeaderTable == null || elf.elfHeader.e_shstrndx >= elf.sectionHeaderTable.size())
            throw new ElfReaderException("Invalid section header string table index");
        // Read the section header string table
        elf.sectionHeaderTable.get(elf.elfHeader.e_shstrndx).readSection(file);
        // Extract section names using the strtab
        elf.setSectionNamesFromShStrTab();

        // Read the remaining sections
        for (int i = 0; i < elf.sectionHeaderTable.size(); i++) {
            if (i != elf.elfHeader.e_shstrndx) // Skip .shstrtab, we already read it.
                elf.sectionHeaderTable.get(i).readSection(file);
        }
        return elf;
    }

    /**
     * For example, a skip of 2^63 + 5 becomes Long.MAX_VALUE + 1, then 5.
     */
    static void fisSkip(FileInputStream in, BigInteger skip) throws IOException {
        // Workaround `skip` integrity loss if too large (> 0x7FFFFFFF_FFFFFFFF)
        if (skip.testBit(63)) { // > 0x7FFFFFFF_FFFFFFFF
            in.skip(Long.MAX_VALUE);
            in.skip(1);
            skip = skip.clearBit(63);
        }
        in.skip(skip.longValue());
    }

    /*
    Turns bytes into signed integer
    */

    static int sig42int(byte[] sig4, int offset, boolean bigEndian) {
        // The cast keeps the low 32 bits, so 0xFFFFFFFF gives -1.
        return (int) byteArray2Num(sig4, offset, bigEndian, 4);
    }

    /*
    Turns bytes into unsigned longs
    */

    static long uns42long(byte[] uns4, int offset, boolean bigEndian) {
        // Four bytes never reach the sign bit, so the result is 0..2^32-1.
        return byteArray2Num(uns4, offset, bigEndian, 4);
    }

    static BigInteger uns42big(byte[] uns4, int offset, boolean bigEndian) {
        return BigInteger.valueOf(uns42long(uns4, offset, bigEndian));
    }

    /*
    Turns bytes into signed longs
    */

    static long sig82long(byte[] sig8, int offset, boolean bigEndian) {
        // Eight bytes fill the long, so the top bit becomes the sign.
        return byteArray2Num(sig8, offset, bigEndian, 8);
    }

    /*
    Turns bytes into unsigned BigIntegers
    */
    static BigInteger uns82big(byte[] uns8, int offset, boolean bigEndian) {
        // BigInteger takes big-endian bytes, so little-endian input is reversed. Signum 1 keeps
        // the result in 0..2^64-1.
        uns8 = extr8(uns8, offset, !bigEndian);
        return new BigInteger(1, uns8);
    }

    /*
    Copies 8 bytes starting at offset, optionally in reversed order
    */
    static byte[] extr8(byte[] src, int offset, boolean reverse) {
        // src must hold at least offset + 8 bytes.
        byte[] r = new byte[8];
        if (reverse) {
            for (int i = 0; i < 8; i++) {
                r[i] = src[offset + 7 - i];
            }
        } else {
            for (int i = 0; i < 8; i++) {
                r[i] = src[offset + i];
            }
        }
        return r;
    }

    /*
        Reverses a byte[]
    */
    static byte[] reverse(byte[] src) {
        byte[] r = new byte[src.length];
        for (int i = 0; i < src.length; i++)
            r[r.length - i - 1] = src[i];
        return r;
    }

    /*
    Reads bytes into 2-byte unsigned ints
     */
    static int uns22int(byte[] uns2, int offset, boolean bigEndian) {
        return (int) byteArray2Num(uns2, offset, bigEndian, 2);
    }

    /*
    This method takes any length byte array, as well as an offset, a length and the data encoding
    and returns the interpreted long.
    */
    static long byteArray2Num(byte[] src, int offset, boolean bigEndian, int len) {
        // The most significant byte is shifted in first in both orders. For example, little-endian
        // 0x34 0x12 gives 0x1234. len must be at most 8.
        long r = 0L;
        if (bigEndian) {
            for (int i = 0; i <= len - 1; i++) {
                r <<= 8;
                r |= ((src[offset + i]) & 0xFF);
            }
        } else {
            for (int i = len - 1; i >= 0; i--) {
                r <<= 8;
                r |= ((src[offset + i]) & 0xFF);
            }
        }
        return r;
    }
}
