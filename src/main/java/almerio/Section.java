package almerio;

import java.math.BigInteger;

/**
 * The contents of one section. Each section type has a subclass that knows how to give its bytes
 * back.
 */
public abstract class Section {
    public SectionHeader header;

    public Section(SectionHeader header) {
        this.header = header;
    }

    public abstract byte[] toBytes();

    public abstract BigInteger getSize();

    public abstract long getSh_type();

    /**
     * Copies getSize() into sh_size. When rearrange is true, the sections outside segments are laid
     * out again, so that the resized section and the section header table overlap nothing.
     */
    public void setSize_auto(boolean rearrange) {
        header.sh_size = getSize();
        if (rearrange) {
            header.elf.rearrangeAllFreeSections();
        }
    }
}
