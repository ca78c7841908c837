package almerio;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * A relocation section, SHT_RELA when addend is true and SHT_REL otherwise. Its entries are not
 * parsed: the bytes read are given back unchanged.
 */
public class RelSection extends DefaultSection {
    public boolean addend;

    public RelSection(SectionHeader header, FileInputStream in, boolean addend) throws IOException {
        super(header, in);
        this.addend = addend;
    }

    @Override
    public long getSh_type() {
        return addend ? 4 : 9;
    }
}
