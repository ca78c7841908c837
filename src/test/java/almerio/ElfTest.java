/*
 * Tests Elf's editing operations: building a minimal executable, adding and removing sections,
 * rebuilding the section-name table, laying free sections out again around a reserved file range,
 * and checking for room after a load segment. Most tests save and reread the file through
 * ElfReaderWriterTest.reread, so each edit is checked as the reader sees it, not only in memory.
 */
package almerio;

import static almerio.ElfReaderWriterTest.LS;
import static almerio.ElfReaderWriterTest.byName;
import static almerio.ElfReaderWriterTest.reread;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElfTest {
    static final byte[] RET = {(byte) 0xC3};

    @TempDir
    Path dir;

    static List<String> names(Elf elf) {
        List<String> r = new LinkedList<>();
        for (SectionHeader sh : elf.sectionHeaderTable) r.add(sh.name);
        return r;
    }

    /**
     * These are the sections rearrangeAllFreeSections may move: not inside a segment, non-empty,
     * and not SHT_NOBITS (type 8), which takes no file bytes.
     */
    static boolean isFree(SectionHeader sh) {
        return !sh.isPartOfSegment() && sh.sh_size.signum() > 0 && sh.sh_type != 8;
    }

    @Test
    void simpleElfHasOneLoadSegmentWithEntryAtTheCode() throws Exception {
        byte[] code = {(byte) 0x90, (byte) 0x90, (byte) 0xC3};
        for (boolean withShStrTab : new boolean[] {false, true}) {
            Elf back = reread(Elf.createSimpleElf(code, withShStrTab), dir);
            assertEquals(1, back.programHeaderTable.size());
            ProgramHeader load = back.programHeaderTable.getFirst();
            assertEquals(1, load.p_type);
            SectionHeader text = back.sectionHeaderTable.getFirst();
            assertArrayEquals(code, text.section.toBytes());
            assertEquals(withShStrTab ? ".text" : null, text.name);
            assertEquals(text.sh_addr, back.elfHeader.e_entry);
            // The entry address, mapped into the file through the load segment as entry - p_vaddr
            // + p_offset, must land on the first byte of .text.
            assertEquals(text.sh_offset, back.elfHeader.e_entry.subtract(load.p_vaddr).add(load.p_offset));
            assertEquals(withShStrTab ? 2 : 1, back.sectionHeaderTable.size());
        }
    }

    @Test
    void addedSectionIsSavedAndFoundByName() throws Exception {
        Elf elf = ElfReader.open(LS);
        elf.addSection(new ProgbitsSection(null, "added".getBytes()), ".added", 1, 0, BigInteger.ZERO,
                0, 0, BigInteger.ONE, BigInteger.ZERO);
        Elf back = reread(elf, dir);
        assertArrayEquals("added".getBytes(), byName(back, ".added").section.toBytes());
        assertEquals(names(elf), names(back));
    }

    @Test
    void sectionIsAddedToFileWithoutProgramHeaders() throws Exception {
        Elf elf = Elf.createSimpleElf(RET, true);
        // The table is cleared and e_phnum and e_phoff are reset with it, so the saved file
        // declares no program headers at all.
        elf.programHeaderTable.clear();
        elf.elfHeader.setE_phnum_auto();
        elf.elfHeader.e_phoff = BigInteger.ZERO;
        Elf noSegments = reread(elf, dir);
        noSegments.addSection(new ProgbitsSection(null, "added".getBytes()), ".added", 1, 0, BigInteger.ZERO,
                0, 0, BigInteger.ONE, BigInteger.ZERO);
        Elf back = reread(noSegments, dir);
        assertArrayEquals("added".getBytes(), byName(back, ".added").section.toBytes());
    }

    @Test
    void removingSectionBeforeShStrTabKeepsNames() throws Exception {
        Elf elf = ElfReader.open(LS);
        int shstrndx = elf.elfHeader.e_shstrndx;
        List<String> expected = names(elf);
        // Removing entry 1 shifts every later section down by one, so e_shstrndx must drop by one
        // to keep pointing at .shstrtab and keep the names readable.
        expected.remove(1);
        elf.removeSection(1);
        assertEquals(shstrndx - 1, elf.elfHeader.e_shstrndx);
        assertEquals(expected, names(elf));
        assertEquals(expected, names(reread(elf, dir)));
    }

    @Test
    void shrunkShStrTabGetsItsNewSize() throws Exception {
        Elf elf = Elf.createSimpleElf(RET, true);
        elf.sectionHeaderTable.getFirst().name = ".t";
        elf.buildShStrTab(false);
        // The size is a leading NUL byte, 3 bytes for .t with its NUL and 10 for .shstrtab with
        // its NUL: 1 + 3 + 10 = 14.
        assertEquals(BigInteger.valueOf(14), elf.getShStrTab().header.sh_size);
        assertEquals(List.of(".t", ".shstrtab"), reread(elf, dir).getShStrTab().getAllStrings());
    }

    @Test
    void restrictedRangeIsLeftFreeOfMovedSections() throws Exception {
        Elf elf = ElfReader.open(LS);
        // A first layout pass gives a starting point: the reserved range begins at the lowest
        // offset any free section has after it.
        elf.rearrangeAllFreeSections();
        BigInteger start = null;
        for (SectionHeader sh : elf.sectionHeaderTable) {
            if (isFree(sh) && (start == null || sh.sh_offset.compareTo(start) < 0)) start = sh.sh_offset;
        }
        BigInteger end = start.add(BigInteger.valueOf(0x100));
        elf.rearrangeAllFreeSections(start, end);
        for (SectionHeader sh : elf.sectionHeaderTable) {
            if (isFree(sh)) {
                // Each free section must end at or before start, or begin at or after end.
                assertTrue(sh.sh_offset.add(sh.sh_size).compareTo(start) <= 0 || sh.sh_offset.compareTo(end) >= 0, sh.name);
            }
        }
        assertTrue(elf.isEmptyFileSpace(start, 0x100));
        assertFalse(elf.isEmptyFileSpace(byName(elf, ".text").sh_offset, 1));
        assertEquals(names(elf), names(reread(elf, dir)));

        // The range starts where a segment that runs past its sections ends
        Elf simple = Elf.createSimpleElf(RET, true);
        ProgramHeader segment = simple.programHeaderTable.getFirst();
        // The segment's file size grows to 0x100, and .shstrtab is placed at 0x100, inside the
        // reserved range from 0x100 to 0x200. The layout must therefore push it to 0x200 and the
        // section header table to 0x200 or later.
        segment.p_filesz = BigInteger.valueOf(0x100);
        SectionHeader shstrtab = byName(simple, ".shstrtab");
        shstrtab.sh_offset = segment.p_filesz;
        simple.rearrangeAllFreeSections(BigInteger.valueOf(0x100), BigInteger.valueOf(0x200));
        assertEquals(BigInteger.valueOf(0x200), shstrtab.sh_offset);
        assertTrue(simple.elfHeader.e_shoff.compareTo(BigInteger.valueOf(0x200)) >= 0);
    }

    static ProgramHeader load(Elf elf, long offset, long vaddr, long memsz) {
        // p_filesz equals p_memsz, flags 5 mean read and execute, and the alignment is 0x1000.
        ProgramHeader ph = new ProgramHeader(elf, 1, BigInteger.valueOf(offset), BigInteger.valueOf(vaddr),
                BigInteger.valueOf(vaddr), BigInteger.valueOf(memsz), BigInteger.valueOf(memsz), 5,
                BigInteger.valueOf(0x1000));
        elf.programHeaderTable.add(ph);
        return ph;
    }

    @Test
    void segmentHasNoMemSpaceWhereItWouldReachTheNextLoadSegment() {
        Elf elf = Elf.createSimpleElf(RET, false);
        elf.programHeaderTable.clear();
        ProgramHeader first = load(elf, 0, 0x8048000, 0x94);
        ProgramHeader second = load(elf, 0x1000, 0x8049000, 0x22);
        ProgramHeader third = load(elf, 0x2000, 0x804a000, 0x28);
        // The first segment ends at 0x8048094, so 0x10 more fits before the next segment at
        // 0x8049000, while 0x2000 would cross it. The second ends at 0x8049022, and 0x2000 more
        // would cross 0x804a000. The third has no later load segment, so 0x2000 fits.
        assertTrue(elf.hasMemSpace(first, 0x10));
        assertFalse(elf.hasMemSpace(first, 0x2000));
        assertFalse(elf.hasMemSpace(second, 0x2000));
        assertTrue(elf.hasMemSpace(third, 0x2000));
    }
}
