package almerio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.PriorityQueue;

/*
Static class that writes data of objects into an ELF file
 */
public class ElfWriter {
    /**
     * Gaps between parts are zero-filled. A part that starts before the current position throws.
     */
    public static void save(Elf elf, File file) throws FileNotFoundException, IOException, ElfWriterException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            PriorityQueue<Writable> pq = generateFileWritables(elf);
            BigInteger writerPosition = BigInteger.ZERO;

            while (!pq.isEmpty()) {
                Writable w = pq.poll();
                // BigInteger.compareTo returns -1, 0 or 1.
                switch (w.offset.compareTo(writerPosition)) {
                    case -1:
                        throw new ElfWriterException("Sections overlap!");
                    case 0:
                        break;
                    case 1:
                        fosWriteNull(out, w.offset.subtract(writerPosition));
                        writerPosition = writerPosition.add(w.offset.subtract(writerPosition));
                        break;
                    default:
                        continue;
                }
                // write returns the position after its own bytes.
                writerPosition = w.write(out, writerPosition);

            }
        } finally {
            out.close();
        }
    }

    /*
    Generates a PriorityQueue<Writable> that shall be used to write the
    file-components of a Elf object.
     */
    public static PriorityQueue<Writable> generateFileWritables(Elf elf) {
        // Header, program header table, non-empty sections with file data, then the section header
        // table, polled in Writable order.
        PriorityQueue<Writable> pq = new PriorityQueue<Writable>();
        pq.add(new Writable(elf.elfHeader));

        if (elf.programHeaderTable != null && elf.programHeaderTable.size() > 0)
            pq.add(new Writable(elf.programHeaderTable, elf));

        if (elf.sectionHeaderTable == null) return pq;
        for (SectionHeader sh : elf.sectionHeaderTable) {
            if (sh.section.getSize().compareTo(BigInteger.ZERO) > 0 && !(sh.section instanceof NoBitsSection) && !(sh.section instanceof NullSection)) // Don't add SectionHeaders with sections of size=0,.bss (type NOBITS) and SHN_UNDEF sections (type NULL)
                pq.add(new Writable(sh));
        }
        if (elf.sectionHeaderTable.size() > 0)
            pq.add(new Writable(elf.sectionHeaderTable, elf));
        return pq;
    }

    // Writes num zero bytes
    private static void fosWriteNull(FileOutputStream out, BigInteger num) throws IOException {
        // Zeros go in Integer.MAX_VALUE chunks, and the rest go one byte at a time. For example,
        // 2^31 is one chunk plus 1 byte.
        if (num.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0) {
            System.err.println("WARNING: Writer:fosWriteNull: Writing more than MAXINT zeros!");
            while (num.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) >= 0) {
                out.write(new byte[Integer.MAX_VALUE]);
                num = num.subtract(BigInteger.valueOf(Integer.MAX_VALUE));
            }
            for (BigInteger i = BigInteger.ZERO; i.compareTo(num) < 0; i = i.add(BigInteger.ONE)) {
                out.write(0);
            }
        } else
            out.write(new byte[num.intValue()]);
    }

    /*
    Writes an signed/unsigned int into a byte array
     */
    static byte[] int2uns2(byte[] r, int offset, int value, boolean bigEndian) {
        // Only the low 2 bytes are written, and higher bits are dropped.
        return num2byteArray(r, offset, value, bigEndian, 2);
    }

    /*
    Writes an int into a signed 4-Byte byte array
     */
    static byte[] int2sig4(byte[] r, int offset, int value, boolean bigEndian) {
        return num2byteArray(r, offset, value, bigEndian, 4);
    }

    /*
    Writes a long into a unsigned 4-Byte byte array
    */
    static byte[] long2uns4(byte[] r, int offset, long value, boolean bigEndian) {
        return num2byteArray(r, offset, value, bigEndian, 4);
    }

    /*
    Writes a BigInteger into a unsigned 4-Byte byte array
    */
    static byte[] big2uns4(byte[] r, int offset, BigInteger value, boolean bigEndian) {
        // longValue is taken, then its low 4 bytes are written.
        return num2byteArray(r, offset, value.longValue(), bigEndian, 4);
    }

    /*
    Writes a long into a signed 8-Byte byte array
    */
    static byte[] long2sig8(byte[] r, int offset, long value, boolean bigEndian) {
        return num2byteArray(r, offset, value, bigEndian, 8);
    }

    /*
    Writes a BigInteger into a signed 8-Byte byte array
    */
    static byte[] big2sig8(byte[] r, int offset, BigInteger value, boolean bigEndian) {
        return num2byteArray(r, offset, value.longValue(), bigEndian, 8);
    }

    /*
    Writes a BigInteger into a unsigned 8-Byte byte array
    */
    static byte[] big2uns8(byte[] r, int offset, BigInteger value, boolean bigEndian) {
        // Bit 63 is split off and restored in the most significant byte, which sits at offset for
        // big-endian or offset + 7 for little-endian. For example, 0x8000000000000010 becomes 0x10
        // with 0x80 set in the top byte.
        boolean t = value.testBit(63);
        value = value.clearBit(63);
        r = num2byteArray(r, offset, value.longValue(), bigEndian, 8);
        if (t) {
            r[bigEndian ? offset : offset + 7] |= 0x80;
        }
        return r;
    }

    /*
    Writes the lowest len bytes of value into r at offset, in the given byte order.
     */
    private static byte[] num2byteArray(byte[] r, int offset, long value, boolean bigEndian, int len) {

        // For example, 0x12345678 with len 2 little-endian writes 0x78 0x56.
        if (bigEndian) {
            for (int i = offset + len - 1; i >= offset; i--) {
                r[i] = (byte) (value & 0xFF);
                value = value >> 8;
            }
        } else {
            for (int i = offset; i < offset + len; i++) {
                r[i] = (byte) (value & 0xFF);
                value = value >> 8;
            }
        }
        return r;
    }

}
