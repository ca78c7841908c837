/*
 * Models a section that takes no bytes in the file: it serializes to an empty array, reports size
 * zero and type SHT_NOBITS.
 */
package almerio;

import java.math.BigInteger;

public class NoBitsSection extends Section {
    public NoBitsSection(SectionHeader header) {
        super(header);
    }

    @Override
    public byte[] toBytes() {
        return new byte[0];
    }

    @Override
    public BigInteger getSize() {
        return BigInteger.ZERO;
    }

    @Override
    public long getSh_type() {
        return 8L; // SHT_NOBITS
    }
}
