package almerio;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * A note section (SHT_NOTE). Its entries are not parsed: the bytes read are given back unchanged.
 */
public class NoteSection extends DefaultSection {
    public NoteSection(SectionHeader header, FileInputStream in) throws IOException {
        super(header, in);
    }

    @Override
    public long getSh_type() {
        return 7;
    }
}
