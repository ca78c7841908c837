package almerio;

/**
 * The inactive section (SHT_NULL), such as entry 0 of the section header table. Like a NOBITS
 * section, it holds no file bytes.
 */
public class NullSection extends NoBitsSection {
    public NullSection(SectionHeader header) {
        super(header);
    }

    @Override
    public long getSh_type() {
        return 0;
    }
}
