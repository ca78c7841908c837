package almerio;

import static almerio.ElfReaderWriterTest.byName;
import static almerio.ElfReaderWriterTest.newElf;
import static almerio.ElfReaderWriterTest.reread;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SectionTest {
    @TempDir
    Path dir;

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    void replacedStringsKeepTheirAddresses() throws Exception {
        // A C string, a Pascal string (length byte 5) followed by a byte 1, and a second C string
        Elf elf = Elf.createSimpleElf(ascii("Start\0\u0005Hello\u0001goodbye\0"), true);
        LinkedList<ElfString> found = elf.findStrings(elf.sectionHeaderTable, 4);
        assertEquals(List.of("Start", "Hello", "goodbye"), found.stream().map(ElfString::toString).toList());
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> found.get(0).replacePascal("x"));

        found.get(1).replacePascal("Hi");
        found.get(2).replaceSimple("bye");
        Elf back = reread(elf, dir);
        assertArrayEquals(ascii("Start\0\u0002Hi\0\0\0\u0001bye\0\0\0\0\0"), back.sectionHeaderTable.getFirst().section.toBytes());
        LinkedList<ElfString> again = back.findStrings(back.sectionHeaderTable, 2);
        assertEquals("Hi", again.get(1).string);
        assertEquals(found.get(1).getAddress(), again.get(1).getAddress());
        assertEquals("bye", again.get(2).string);
        assertEquals(found.get(2).getAddress(), again.get(2).getAddress());
    }

    @Test
    void symbolReadsBackWithNameBindAndType() throws Exception {
        for (boolean class64 : new boolean[] {false, true}) {
            Elf elf = newElf(class64);
            elf.addSection(new StrTabSection(null, new LinkedList<>(List.of("unique_sym"))), ".strtab", 3, 0,
                    BigInteger.ZERO, 0, 0, BigInteger.ONE, BigInteger.ZERO);
            BigInteger entsize = BigInteger.valueOf(class64 ? 24 : 16);
            SectionHeader header = new SectionHeader(elf, null, 2, 0, BigInteger.ZERO, BigInteger.ZERO, entsize,
                    0, 0, BigInteger.ONE, entsize, ".symtab");
            SymTabSection symtab = new SymTabSection(header, new LinkedList<>());
            header.section = symtab;
            // st_info 0xA1: STB_GNU_UNIQUE (10), STT_OBJECT (1)
            symtab.data.add(new SymbolTableEntry(symtab, 1, BigInteger.TEN, BigInteger.ONE, 0xA1, 0, 0));
            elf.addSection(header);
            elf.buildShStrTab(true);

            SymTabSection back = (SymTabSection) byName(reread(elf, dir), ".symtab").section;
            SymbolTableEntry entry = back.data.getFirst();
            assertEquals("unique_sym", entry.getName());
            assertEquals(10, entry.getSt_Bind());
            assertEquals(1, entry.getSt_Type());
            assertArrayEquals(symtab.toBytes(), back.toBytes());
        }
    }
}
