/*
 * Tests ElfReader and ElfWriter on the host's /bin/ls and holds helpers that the other test
 * classes import. Reading must give each section the subclass that matches its type. Saving and
 * reading back must keep the bytes at the start of the file unchanged, along with every section's
 * name, offset and contents. A non-ELF file and a layout where a section overlaps the headers must
 * each be refused with its own exception.
 */
package almerio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElfReaderWriterTest {
    static final File LS = new File("/bin/ls");

    @TempDir
    Path dir;

    /**
     * Returns the first section with that name, or null; sections with no name never match.
     */
    static SectionHeader byName(Elf elf, String name) {
        for (SectionHeader sh : elf.sectionHeaderTable) {
            if (name.equals(sh.name)) return sh;
        }
        return null;
    }

    /** An empty little-endian ELF, for i386 or for x86-64. */
    static Elf newElf(boolean class64) {
        // 0x3E and 3 are the ELF machine codes for x86-64 and i386.
        return new Elf(new ElfHeader(null, 2, class64 ? 0x3E : 3, 1, BigInteger.ZERO, BigInteger.ZERO,
                BigInteger.ZERO, 0, 0, 0, 0, class64, false, 1, 0, 0));
    }

    /** Saves elf into dir and reads it back. */
    static Elf reread(Elf elf, Path dir) throws Exception {
        // Each call gets a fresh temp file, so several rereads in one test don't overwrite each
        // other.
        File file = Files.createTempFile(dir, "elf", null).toFile();
        ElfWriter.save(elf, file);
        return ElfReader.open(file);
    }

    @Test
    void readsTypedSectionsWithNamesAndRejectsNonElf() throws Exception {
        Elf elf = ElfReader.open(LS);
        assertTrue(elf.sectionHeaderTable.getFirst().section instanceof NullSection);
        assertTrue(byName(elf, ".text").section instanceof ProgbitsSection);
        assertTrue(byName(elf, ".dynsym").section instanceof SymTabSection);
        assertTrue(byName(elf, ".dynstr").section instanceof StrTabSection);
        assertTrue(byName(elf, ".dynamic").section instanceof DynamicSection);
        assertTrue(byName(elf, ".bss").section instanceof NoBitsSection);
        assertEquals(4, byName(elf, ".rela.dyn").section.getSh_type());
        assertTrue(byName(elf, ".note.gnu.build-id").section instanceof NoteSection);
        assertSame(elf.getShStrTab(), byName(elf, ".shstrtab").section);
        assertTrue(byName(elf, ".text").isPartOfSegment());
        assertFalse(byName(elf, ".shstrtab").isPartOfSegment());

        File text = dir.resolve("text").toFile();
        Files.writeString(text.toPath(), "not an ELF file at all, just some text");
        assertThrows(ElfReaderException.class, () -> ElfReader.open(text));
    }

    @Test
    void savedFileReadsBackWithSameSectionsAndOverlapIsRefused() throws Exception {
        Elf elf = ElfReader.open(LS);
        File saved = dir.resolve("ls").toFile();
        ElfWriter.save(elf, saved);
        Elf back = ElfReader.open(saved);
        // The ELF header and the program header table come out as they were read
        int headersEnd = elf.elfHeader.e_phoff.intValue() + elf.elfHeader.e_phnum * elf.elfHeader.e_phentsize;
        assertArrayEquals(Arrays.copyOf(Files.readAllBytes(LS.toPath()), headersEnd),
                Arrays.copyOf(Files.readAllBytes(saved.toPath()), headersEnd));
        assertEquals(elf.sectionHeaderTable.size(), back.sectionHeaderTable.size());
        for (int i = 0; i < elf.sectionHeaderTable.size(); i++) {
            SectionHeader a = elf.sectionHeaderTable.get(i), b = back.sectionHeaderTable.get(i);
            assertEquals(a.name, b.name);
            assertEquals(a.sh_offset, b.sh_offset);
            assertArrayEquals(a.section.toBytes(), b.section.toBytes(), a.name);
        }

        // Offset 1 puts .text over the ELF header, which save must detect and refuse instead of
        // writing.
        byName(elf, ".text").sh_offset = BigInteger.ONE;
        assertThrows(ElfWriterException.class, () -> ElfWriter.save(elf, dir.resolve("bad").toFile()));
    }
}
