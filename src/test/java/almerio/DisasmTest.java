/*
 * Checks Disasm on small in-memory ELFs: the text listing of an i386 section, and the search for
 * instructions whose operand refers to a given address. Both absolute operands and RIP-relative
 * ones whose target lies before or after the instruction are covered.
 */
package almerio;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import org.junit.jupiter.api.Test;

class DisasmTest {
    @Test
    void disassemblesAndFindsAbsoluteOperand() throws Exception {
        // mov ecx,0x804a000; ret
        Elf elf = Elf.createSimpleElf(new byte[] {(byte) 0xB9, 0x00, (byte) 0xA0, 0x04, 0x08, (byte) 0xC3}, true);
        SectionHeader text = elf.sectionHeaderTable.getFirst();
        assertEquals("08048054  B900A00408        mov ecx,0x804a000\n08048059  C3                ret\n",
                Disasm.ndisasm(text.section));

        // refAddr is the operand's own address: 0x8048055 is one past the B9 opcode, where the
        // 4-byte immediate starts.
        ElfReference ref = Disasm.findUsages(new BigInteger("804a000", 16), 1, text).getFirst();
        assertEquals(new BigInteger("8048054", 16), ref.instAddr);
        assertEquals(new BigInteger("8048055", 16), ref.refAddr);
        assertEquals(new BigInteger("804a000", 16), ref.tarAddr);
        assertFalse(ref.relativeAddressing());
    }

    @Test
    void findsRipRelativeOperandBeforeAndAfterTheInstruction() throws Exception {
        Elf elf = ElfReaderWriterTest.newElf(true);
        // 0x113d: lea rax,[rel 0x2004]; 0x1144: lea rax,[rel 0x113b]
        byte[] code = {0x48, (byte) 0x8D, 0x05, (byte) 0xC0, 0x0E, 0x00, 0x00,
                0x48, (byte) 0x8D, 0x05, (byte) 0xF0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        elf.addSection(new ProgbitsSection(null, code), ".text", 1, 6, BigInteger.valueOf(0x113d),
                0, 0, BigInteger.ONE, BigInteger.ZERO);
        SectionHeader text = elf.sectionHeaderTable.getFirst();

        // The first lea is 7 bytes long at 0x113d, and its displacement 0xEC0 starts at 0x1140. It
        // is added to the next instruction's address: 0x1144 + 0xEC0 = 0x2004.
        ElfReference ahead = Disasm.findUsages(BigInteger.valueOf(0x2004), 1, text).getFirst();
        assertEquals(BigInteger.valueOf(0x1140), ahead.refAddr);
        assertTrue(ahead.relativeAddressing());
        // The second lea's displacement 0xFFFFFFF0 is -16, so the target is 0x114b - 16 = 0x113b,
        // behind the instruction.
        ElfReference behind = Disasm.findUsages(BigInteger.valueOf(0x113b), 1, text).getFirst();
        assertEquals(BigInteger.valueOf(0x1144), behind.instAddr);
        assertEquals(BigInteger.valueOf(0x1147), behind.refAddr);
    }
}
