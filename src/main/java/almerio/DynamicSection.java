/*
 * Parses a dynamic section into a list of entries, reading fixed-size entries until one with tag
 * 0, which is kept in the list. The entries are serialized back in the file's byte order. Each
 * entry is 16 bytes in 64-bit ELF and 8 bytes in 32-bit, and getSize uses the same figures.
 */
package almerio;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.LinkedList;

public class DynamicSection extends Section {
	public LinkedList<DynamicStructure> data;
	
	public DynamicSection(SectionHeader header, FileInputStream in) throws IOException {
		super(header);
		data = new LinkedList<DynamicStructure>();
		do {
			data.add(new DynamicStructure(in, header.elf.elfHeader.getEi_class64(), header.elf.elfHeader.ei_dataBigEndian));
		} while (data.getLast().d_tag != 0);
	}

	public DynamicSection(SectionHeader header, LinkedList<DynamicStructure> data) {
		super(header);
		this.data = data;
	}

	@Override
	public byte[] toBytes() {
		// Each entry is written as the tag followed by the value; in 32-bit files the tag cast to
		// int keeps only its low 32 bits.
		byte[] bytes = new byte[data.size() * (header.elf.elfHeader.getEi_class64() ? 16 : 8)];
		int offset = 0;
		for (DynamicStructure ds : data) {
			if (header.elf.elfHeader.getEi_class64()) {
				bytes = ElfWriter.long2sig8(bytes, offset, ds.d_tag, header.elf.elfHeader.ei_dataBigEndian);
				bytes = ElfWriter.big2uns8(bytes, offset + 8, ds.d_un, header.elf.elfHeader.ei_dataBigEndian);
				offset += 16;
			} else {
				bytes = ElfWriter.int2sig4(bytes, offset, (int) ds.d_tag, header.elf.elfHeader.ei_dataBigEndian);
				bytes = ElfWriter.big2uns4(bytes, offset + 4, ds.d_un, header.elf.elfHeader.ei_dataBigEndian);
				offset += 8;
			}
		}
		
		return bytes;
	}

	@Override
	public BigInteger getSize() {
		return BigInteger.valueOf(data.size() * (header.elf.elfHeader.getEi_class64() ? 16 : 8));
	}

	@Override
	public long getSh_type() {
		return 6;
	}
}
