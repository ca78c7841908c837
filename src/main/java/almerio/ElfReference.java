/*
 * Records one reference from an instruction to a target address inside a section, keeping the
 * instruction's address, size and text so it can be tested for relative addressing and printed.
 */
package almerio;

import java.math.BigInteger;

public class ElfReference {
    public SectionHeader section;
    public BigInteger refAddr;
    public BigInteger tarAddr;
    public BigInteger instAddr;
    public int instSize;
    public String instString;

    public ElfReference(SectionHeader section, BigInteger refAddr, BigInteger tarAddr, BigInteger instAddr, int instSize, String instString) {
        this.section = section;
        this.refAddr = refAddr;
        this.tarAddr = tarAddr;
        this.instAddr = instAddr;
        this.instSize = instSize;
        this.instString = instString;
    }

    // If instSize == 0, then no relative addressing is used, i.e.: targets access
    // an absolute address.
    public boolean relativeAddressing() {
        return instSize != 0;
    }

    @Override
    public String toString() {
        // Shows instAddr in hexadecimal, so instAddr 4198400 prints as 0x401000; section must be
        // non-null here.
        return '"' + instString + "\" at 0x" + instAddr.toString(16) + " in " + section.toString();
    }
}
