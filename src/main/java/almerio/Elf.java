package almerio;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Elf {
	public ElfHeader elfHeader;
	public LinkedList<ProgramHeader> programHeaderTable;
	public LinkedList<SectionHeader> sectionHeaderTable;

	public Elf(ElfHeader elfHeader) {
		this.elfHeader = elfHeader;
		programHeaderTable = new LinkedList<ProgramHeader>();
		sectionHeaderTable = new LinkedList<SectionHeader>();
		
		elfHeader.elf = this;
	}

	public Elf(ElfHeader elfHeader, LinkedList<ProgramHeader> programHeaderTable, LinkedList<SectionHeader> sectionHeaderTable) {
		this.elfHeader = elfHeader;
		this.programHeaderTable = programHeaderTable;
		this.sectionHeaderTable = sectionHeaderTable;
	}
	
	/**
	 * Removes a section from section header table.
	 * Does NOT remove its data from file.
	 */
	public void removeSection(int index) {
		boolean hasName = sectionHeaderTable.get(index).getNameFromShstrtab() != null;
		boolean isShstrtab = hasName && sectionHeaderTable.get(index).name.equals(".shstrtab");
		sectionHeaderTable.remove(index);
		elfHeader.setE_shnum_auto();
		if (isShstrtab || index < elfHeader.e_shstrndx) {
			elfHeader.setE_shstrndx_auto();
		}
		if (hasName && elfHeader.e_shstrndx != 0) {
			try {
				((StrTabSection)(sectionHeaderTable.get(elfHeader.e_shstrndx).section))
						.setStrTabFromSectionNames(false);
			} catch (ElfException ex) {
				Logger.getLogger(Elf.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		buildSectionToSegmentMapping();
	}
	
	/****
	 * Adds a section to the end of elf.
	 * Also copies its offset to its header.
	 */
	public BigInteger addSection(Section section, String name, long sh_type, long sh_flags, BigInteger sh_addr,
			long sh_link, long sh_info, BigInteger sh_addralign, BigInteger sh_entsize) {
		BigInteger sh_offset;
		try {
			Section last = getLastSection();
			if (last == null) {
				sh_offset = BigInteger.valueOf(elfHeader.e_ehsize + elfHeader.e_phnum * elfHeader.e_phentsize);
			} else {
				sh_offset = last.header.sh_offset.add(last.header.sh_size);
			}
		} catch (ElfException ex) {
			sh_offset = elfHeader.e_phoff.add(BigInteger.valueOf(elfHeader.e_phnum * elfHeader.e_phentsize));
		}
		
		SectionHeader header = new SectionHeader(this, section, sh_type, sh_flags, sh_addr,
				sh_offset, section.getSize(), sh_link, sh_info, sh_addralign, sh_entsize, name);
		section.header = header;
		sectionHeaderTable.add(
				header
		);
		
		elfHeader.setE_shnum_auto();
		
		if (name != null) {
			try {
				buildShStrTab(false);
				if (getShStrTab() == getLastSection()) {
					StrTabSection sst = getShStrTab();
					sst.header.sh_offset = sh_offset;
					header.sh_offset = sh_offset.add(sst.header.sh_size);
				}
			} catch (ElfException ex) {
				Logger.getLogger(Elf.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		elfHeader.setE_shoff_auto();
		
		buildSectionToSegmentMapping();
		return header.sh_offset;
	}

	public void addSection(Section section, String name, BigInteger sh_offset, long sh_type,
			long sh_flags, BigInteger sh_addr, long sh_link, long sh_info, BigInteger sh_addralign, BigInteger sh_entsize) {
		SectionHeader header = new SectionHeader(this, section, sh_type, sh_flags, sh_addr,
				sh_offset, section.getSize(), sh_link, sh_info, sh_addralign, sh_entsize, name);
		section.header = header;
		sectionHeaderTable.add(header);
		elfHeader.setE_shnum_auto();
		
		if (name != null) {
			try {
				buildShStrTab(false);
			} catch (ElfException ex) {
				Logger.getLogger(Elf.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		elfHeader.setE_shoff_auto();
		
		buildSectionToSegmentMapping();
	}
	
	public void addSection(SectionHeader header) {
		String name = header.name;
		BigInteger sh_offset = null;
		try {
			Section last = getLastSection();
			if (last == null) {
				sh_offset = BigInteger.valueOf(elfHeader.e_ehsize + elfHeader.e_phnum * elfHeader.e_phentsize);
			} else {
				sh_offset = last.header.sh_offset.add(last.header.sh_size);
			}
		} catch (ElfException ex) {
			sh_offset = elfHeader.e_phoff.add(BigInteger.valueOf(elfHeader.e_phnum * elfHeader.e_phentsize));
		}
		
		header.sh_offset = sh_offset;
		sectionHeaderTable.add(header);
		elfHeader.setE_shnum_auto();
		
		if (name != null) {
			try {
				buildShStrTab(false);
			} catch (ElfException ex) {
				Logger.getLogger(Elf.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		elfHeader.setE_shoff_auto();
	}

	/****
	 * For each program header in program header table, adds any section to its 'sections' field
	 * which is 'within the segment'.
	 */
	public void buildSectionToSegmentMapping() {
		if (elfHeader.e_phnum > 0 && elfHeader.e_shnum > 0)
			for (ProgramHeader ph : programHeaderTable) {
				ph.sections = new LinkedList<SectionHeader>();
				for (SectionHeader sh : sectionHeaderTable) {
					if (sh.sh_size.compareTo(BigInteger.ZERO) > 0) {
						if ((sh.sh_flags & 0x2) > 0) {
							if (sh.sh_addr.compareTo(ph.p_vaddr) >= 0 &&
									sh.sh_addr.add(sh.sh_size).compareTo(ph.p_vaddr.add(ph.p_memsz)) <= 0) {
								ph.sections.add(sh);
							}
						} else {
							if (sh.sh_offset.compareTo(ph.p_offset) >= 0 &&
								sh.sh_offset.add(sh.sh_size).compareTo(ph.p_offset.add(ph.p_filesz)) <= 0) {
								ph.sections.add(sh);
							}
						}
					}
				}
			}
	}
	
	/**
	 * Builds the shstrtab section, found according to elf header e_shstrndx.
	 * If there is none, and the parameter is true, a section with type SHT_STRTAB
	 * will be automatically created and set to elf header e_shstrndx.
	 * Writes the section names to it and then reads the header names back from it.
	 */
	public void buildShStrTab(boolean addSectionIfNotExisting) throws ElfException {
		StrTabSection shstrtab = getShStrTab();
		if (shstrtab == null) {
			if (!addSectionIfNotExisting) return;
			
			// Adds .shstrtab section to end of the file
			addSection(new StrTabSection(null, new LinkedList<String>()),
					".shstrtab", 3, 0, BigInteger.ZERO, 0, 0, BigInteger.ONE, BigInteger.ZERO);
			
			elfHeader.setE_shstrndx_auto();
			shstrtab = getShStrTab();
		}
		shstrtab.setStrTabFromSectionNames(true);
		setSectionNamesFromShStrTab();
	}
	
	/**
	 * 
	 * @return The .shstrtab section of this elf, according to elf header
	 */
	public StrTabSection getShStrTab() {
		int shstrIndex = elfHeader.e_shstrndx;
		if (shstrIndex == 0) return null;
		if (shstrIndex == 0xffff) {
			shstrIndex = (int) sectionHeaderTable.getFirst().sh_link;
		}
		try {
			return (StrTabSection) sectionHeaderTable.get(shstrIndex).section;
		} catch (ClassCastException ex) {
			return null;
		}
	}
	
	/***
	 * Finds last section (according to ending offset) in sectionHeaderTable
	 * and returns that section object, null if no section is found.
	 * If the program header table offset is greater
	 * than the end of the last section, throws ElfException.
	 */
	public Section getLastSection() throws ElfException {
		if (sectionHeaderTable.size() == 0) return null;
		
		BigInteger max = BigInteger.ZERO;
		Section result = sectionHeaderTable.getFirst().section;
		BigInteger end;
		for (SectionHeader sh : sectionHeaderTable) {
			end = sh.sh_offset.add(sh.sh_size);
			if (end.compareTo(max) > 0) {
				max = end;
				result = sh.section;
			}
		}
		
		if (elfHeader.e_phoff.compareTo(max) > 0) {
			throw new ElfException("Program header table is positioned after the last section"/* TODO: support file positioning in both directions*/);
		}
		
		return result;
	}
	
	/***
	 * Finds last section (according to ending offset) in sectionHeaderTable
	 * among those within a segment (according to segment->section mapping)
	 * and returns that section object, the first section if none is found,
	 * null if there are no sections.
	 * If the program header table offset is greater
	 * than the end of that section, throws ElfException
	 */
	public Section getLastFreeSection() throws ElfException {
		if (sectionHeaderTable.size() == 0) return null;
		
		BigInteger max = BigInteger.ZERO;
		Section result = sectionHeaderTable.getFirst().section;
		for (SectionHeader sh : sectionHeaderTable) {
			if (!sh.isPartOfSegment()) continue;
			BigInteger end = sh.sh_offset.add(sh.sh_size);
			if (end.compareTo(max) > 0) {
				max = end;
				result = sh.section;
			}
		}
		
		if (elfHeader.e_phoff.compareTo(max) > 0) {
			throw new ElfException("Program header table is positioned after the last section"/* TODO: support file positioning in both directions*/);
		}
		
		return result;
	}
	
	public LinkedList<ElfString> findStrings(Iterable<SectionHeader> shs, int minLen) {
		LinkedList<ElfString> r = new LinkedList<ElfString>();
		for (SectionHeader sh : shs) {
			if (sh.section instanceof ProgbitsSection)
				r.addAll(((ProgbitsSection)sh.section).findStrings(minLen));
		}
		return r;
	}

	public void setSectionNamesFromShStrTab() {
		for (SectionHeader sh : sectionHeaderTable) {
			sh.setNameFromShstrtab();
		}
	}
	
	/**
	 * Treats file space as 'empty' if nothing overlaps it except
	 * the section header table and sections outside any segment.
	 */
	public boolean isEmptyFileSpace(BigInteger offset, int size) {
		PriorityQueue<Writable> pq = ElfWriter.generateFileWritables(this);
		BigInteger end = offset.add(BigInteger.valueOf(size - 1));
		while (!pq.isEmpty()) {
			Writable next = pq.poll();
			if (next.offset.compareTo(end) > 0) {
				return true;
			} else if (next.offset.add(next.size()).compareTo(offset) > 0) {
				if (!next.isSectionHeaderTable()) {
					if (!next.isSection() || ((SectionHeader)next.writable).isPartOfSegment())
						return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Checks whether the segment can grow by size bytes in memory without
	 * reaching another loadable (PT_LOAD) segment.
	 */
	public boolean hasMemSpace(ProgramHeader ph, int size) {
		BigInteger end = ph.p_vaddr.add(ph.p_memsz).subtract(BigInteger.ONE);
		BigInteger nextPage = end.subtract(end.mod(ph.p_align)).add(ph.p_align);
		end = end.add(BigInteger.valueOf(size));
		for (ProgramHeader iph : programHeaderTable) {
			if (iph == ph || iph.p_type != 1) continue;
			if (iph.p_vaddr.compareTo(end) <= 0 && iph.p_vaddr.add(iph.p_memsz).compareTo(nextPage) >= 0) {
				return false;
			}
		}
		return true;
	}
	
	public void rearrangeAllFreeSections() {
		rearrangeAllFreeSections(BigInteger.ZERO, BigInteger.ZERO);
	}
	
	/***
	 * Returns the first offset from start on where size bytes
	 * do not overlap the file range of any segment.
	 */
	BigInteger nextNotSegmentOffset(BigInteger start, BigInteger size) {
		BigInteger n = start.add(size);
		for (ProgramHeader ph : programHeaderTable) {
			if (ph.p_offset.compareTo(n) < 0 && ph.p_offset.add(ph.p_filesz).compareTo(start) > 0) {
				return nextNotSegmentOffset(ph.p_offset.add(ph.p_filesz), size);
			}
		}
		return start;
	}
	
	/***
	 * Moves every non-empty section outside the segments to the first free file offset
	 * that avoids segments, already placed data and the range [restrictionStart, restrictionEnd).
	 */
	public void rearrangeAllFreeSections(BigInteger restrictionStart, BigInteger restrictionEnd) {
		HashSet<SectionHeader> placed = new HashSet<SectionHeader>();
		sh_loop:
		for (SectionHeader sh : sectionHeaderTable) {
			if (sh.isPartOfSegment() || sh.sh_size.equals(BigInteger.ZERO) || sh.sh_type == 8) continue sh_loop;
			
			PriorityQueue<Writable> tmpQueue = ElfWriter.generateFileWritables(this);
			BigInteger off = BigInteger.ZERO;
			// Runs until the section fits, so an offset moved past the last clashing element
			// is still checked against the segments and the restricted range.
			offset_loop:
			while (true) {
				if (!tmpQueue.isEmpty() && (tmpQueue.peek().isSectionHeaderTable() || (tmpQueue.peek().isSection()
						&& !placed.contains(tmpQueue.peek().writable)
						&& !((SectionHeader)tmpQueue.peek().writable).isPartOfSegment())))
					tmpQueue.poll();
				off = nextNotSegmentOffset(off, sh.sh_size);
				// Past the restricted range, the segments are checked again
				if (off.compareTo(restrictionEnd) < 0 && off.add(sh.sh_size).compareTo(restrictionStart) >= 0) {
					off = restrictionEnd;
					continue offset_loop;
				}
				
				// Skips queue elements ending before the current offset
				while (!tmpQueue.isEmpty() && tmpQueue.peek().offset.add(tmpQueue.peek().size()).compareTo(off) < 0)
					tmpQueue.poll();
				// If the section fits before the next element, stop here
				if (tmpQueue.isEmpty() || tmpQueue.peek().offset.compareTo(off.add(sh.sh_size)) > 0) {
					break offset_loop;
				}
				Writable polled = tmpQueue.poll();
				// Otherwise try again right after the overlapping element
				off = polled.offset.add(polled.size());
			}
			sh.sh_offset = off;
			placed.add(sh);
		}
		elfHeader.setE_shoff_auto(restrictionStart, restrictionEnd);
	}
	
	public static Elf createSimpleElf(byte[] code, boolean buildShStrTab) {
		BigInteger addr = new BigInteger("08048000", 16);
		Elf elf = new Elf(new ElfHeader(null, 0x2, 0x3, 0x1, addr, BigInteger.ZERO, BigInteger.ZERO,
				0, 0, 0, 0, false, false, 1, 0, 0));
		BigInteger offset = BigInteger.ZERO;
		BigInteger size = BigInteger.valueOf(elf.elfHeader.e_ehsize + code.length + elf.elfHeader.e_phentsize);
		ProgramHeader ph = new ProgramHeader(elf, 0x1, offset, addr, addr, size, size, 0x5, BigInteger.valueOf(0x1000));
		elf.programHeaderTable.add(ph);
		elf.elfHeader.setE_phnum_auto();
		elf.elfHeader.e_phoff = BigInteger.valueOf(elf.elfHeader.e_ehsize);

		offset = size.subtract(BigInteger.valueOf(code.length));
		BigInteger entry = offset.add(addr);
		elf.elfHeader.e_entry = entry;
		ProgbitsSection section = new ProgbitsSection(null, code);
		elf.addSection(section, null, offset,
				section.getSh_type(), 0x6 , entry, 0, 0, BigInteger.ZERO, BigInteger.ZERO);
		
		if (buildShStrTab) {
			try {
				elf.sectionHeaderTable.getFirst().name = ".text";
				elf.buildShStrTab(true);
			} catch (ElfException ex) {
				Logger.getLogger(Elf.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		
		return elf;
	}
}
