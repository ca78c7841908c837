package almerio;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StrTabSection extends Section {
    byte[] strTab;

    public StrTabSection(SectionHeader header, FileInputStream in) throws IOException {
        super(header);
        strTab = new byte[header.sh_size.intValue()];
        in.read(strTab);
    }

    public StrTabSection(SectionHeader header, LinkedList<String> strings) {
        super(header);
        strTab = new byte[0];
        try {
            setStrTabFromStrings(strings, true);
        } catch (ElfException ex) {
            Logger.getLogger(StrTabSection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public String stringAt(int i) {
        if (i==0 || (i >= strTab.length)) {
            return null;
        }
        String r = "";
        while (i < strTab.length && strTab[i] != 0) {
            r += (char) strTab[i++];
        }
        return r;
    }

    public LinkedList<String> getAllStrings() {
        LinkedList<String>r = new LinkedList<>();
        for (int i=1; i<strTab.length; i+=r.getLast().length()+1) {
            r.add(stringAt(i));
        }
        return r;
    }
    
    @Override
    public byte[] toBytes() {
        return strTab;
    }
    
    /**
     * Sets section data to formatted concatenation of strings
     * if acceptLonger is false, an exception will be thrown if
     * the new strings are longer than the original section data
     * @param strings
     * @param acceptLonger
     * @throws ElfException 
     */
    public void setStrTabFromStrings(Iterable<String> strings, boolean acceptLonger) throws ElfException {
        String r = "\u0000";
        for (String string : strings) {
            r += string+'\u0000';
        }
        if (r.length()>strTab.length) {
            if (!acceptLonger) {
                throw new ElfException("Input string longer than original");
            } else {
                strTab = new byte[r.length()];
                if (header!=null) {
                    setSize_auto(true);
                }
            }
        } else {
            if (header!=null && r.length()<strTab.length) {
                strTab = new byte[r.length()];
                setSize_auto(true);
            }
        }
        try {
            strTab = r.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(StrTabSection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Sets contents of shstrtab regenerated from the section name fields of this section's Elf's Section Headers
     * This will also renumber the sh_name fields accordingly!
     *
     * Throws an ElfException if the result is longer than the shstrtab section data and acceptLonger is false
     * @param acceptLonger
     */
    public void setStrTabFromSectionNames(boolean acceptLonger) throws ElfException {
        LinkedList<String> names = new LinkedList<>();
        for (SectionHeader s: header.elf.sectionHeaderTable) {
            if (s.name!=null) {
                names.add(s.name);
            }
        }
        setStrTabFromStrings(names, acceptLonger);
        //renumber sh_name fields to match the new table
        long p = 1;
        for (SectionHeader s: header.elf.sectionHeaderTable) {
            if (s.name!=null) {
                s.sh_name = p;
                p = p + s.name.length()+1;
            }
        }
    }
    
    @Override
    public BigInteger getSize() {
        return BigInteger.valueOf(strTab.length);
    }
    @Override
    public long getSh_type() {
        return 3;
    }
}
