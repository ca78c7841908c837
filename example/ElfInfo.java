import almerio.Elf;
import almerio.ElfReader;
import almerio.ElfWriter;
import almerio.SectionHeader;
import java.io.File;

/**
 * Prints each section of the ELF file named by the first argument, then saves the file to the
 * path named by the second.
 */
public class ElfInfo {
    public static void main(String[] args) throws Exception {
        Elf elf = ElfReader.open(new File(args[0]));
        for (int i = 0; i < elf.sectionHeaderTable.size(); i++) {
            SectionHeader sh = elf.sectionHeaderTable.get(i);
            System.out.printf("%3d %-24s type 0x%x size %d%n", i, sh.name, sh.sh_type, sh.sh_size);
        }
        ElfWriter.save(elf, new File(args[1]));
    }
}
