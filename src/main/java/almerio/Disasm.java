/*
 * Disassembles a section by writing its bytes to a temporary file and running ndisasm on it. The
 * bit width comes from the ELF class, and the origin is the section's address, so listing offsets
 * are virtual addresses. The process output is read through DisasmReader, which waits for data
 * while the process runs and deletes the temp file on close. findUsages scans that listing for
 * instructions naming any address in a range and turns each hit into an ElfReference. Calls share
 * one temp file name, so concurrent calls would use the same file.
 */
package almerio;

import dk.brics.automaton.AutomatonMatcher;
import dk.brics.automaton.RegExp;
import dk.brics.automaton.RunAutomaton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Disasm {
	/**
	 * Reads until ready() reports nothing more; while the process is running, each ready() call
	 * waits up to 500 ms for output.
	 */
	public static String ndisasm(Section section) throws IOException, InterruptedException {
		DisasmReader dar = ndisasmReader(section);
		
		StringBuilder sb = new StringBuilder();
		char[] buff = new char[1000];
		while (dar.ready()) {
			int r = dar.read(buff);
			sb.append(buff, 0, r);
		}
		dar.close();
		return sb.toString();
	}
	
	/**
	 * ndisasm is started on another thread. This thread polls every 2 ms, for at most 500 ms,
	 * until the Process is published, then again for at most 500 ms until output is ready.
	 */
	private static DisasmReader ndisasmReader(Section section) throws IOException, InterruptedException {
		byte[] code = section.toBytes();
		// Hex without a prefix, because "-o0x" is prepended when the command is built.
		String off = section.header.sh_addr.toString(16);
		FileOutputStream out = new FileOutputStream(new File(Consts.DISASM_TEMP_FILENAME));
		out.write(code);
		out.close();
		
		ProcNdisasm pr = new ProcNdisasm(off, section);
		Thread myThread = new Thread(pr);
		myThread.start();
		long time = System.currentTimeMillis();
		while (pr.p == null) {
			if (System.currentTimeMillis() >= time + 500) break;
			Thread.sleep(2);
		}
		DisasmReader reader = new DisasmReader(pr.p);
		
		time = System.currentTimeMillis();
		while (!reader.ready()) {
			if (System.currentTimeMillis() >= time + 500) break;
			Thread.sleep(2);
		}
		
		return reader;
	}
	
	/**
	 * Launches ndisasm and publishes the Process in p, which ndisasmReader polls from the calling
	 * thread.
	 */
	private static class ProcNdisasm implements Runnable {
		public Process p;
		String off;
		Section section;
		
		public ProcNdisasm(String off, Section section) {
			this.off = off;
			this.section = section;
		}
		
		@Override
		public void run() {
			try {
				p = Runtime.getRuntime().exec(new String[]{
					Consts.PATH_TO_NDISASM,
					Consts.DISASM_TEMP_FILENAME,
					"-b" + (section.header.elf.elfHeader.getEi_class64() ? "64" : "32"),
					"-o0x" + off
				});
			} catch (IOException ex) {
				Logger.getLogger(Disasm.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}
	
	/**
	 * The pattern matches any address in [address, address + size); e.g. 0x8049000 with size 3
	 * gives (0x8049000|0x8049001|0x8049002).
	 */
	public static LinkedList<ElfReference> findUsages(BigInteger address, int size,
			SectionHeader section) throws IOException, InterruptedException {
		/*0000000F  81C29A000000        add edx,0x9a
		 * */
		String ndisasm = ndisasm(section.section);
		String pattern = "(0x" + address.toString(16);
		for (int i = 1; i < size; i++) {
			pattern += "|0x" + address.add(BigInteger.valueOf(i)).toString(16);
		}
		pattern += ")";
		RegExp regex = new RegExp("[0-9A-F]+ +[0-9A-F]+ +[^\n]+" + pattern + "[^\n0-9a-fA-F]*");
		RunAutomaton automaton = new RunAutomaton(regex.toAutomaton());// TODO: Improve performence
		AutomatonMatcher matcher = automaton.newMatcher(ndisasm);
		
		LinkedList<ElfReference> refs = new LinkedList<ElfReference>();
		
		while (matcher.find()) {
			BigInteger[] x = new BigInteger[3];
			// Runs of two or more spaces separate the instruction offset, the machine code hex and
			// the instruction text. x[1] is the referenced address, x[2] the instruction offset
			// and x[0] the offset of the address bytes inside the encoding.
			String[] fields = matcher.group().split("   *");
			Matcher addrMatcher = Pattern.compile(pattern).matcher(fields[2]);
			if (!addrMatcher.find()) continue;
			String hex = addrMatcher.group().substring(2);
			x[1] = new BigInteger(hex, 16);
			x[2] = new BigInteger(fields[0], 16);
			int instSize;
			// A relative operand is encoded as target minus instruction offset minus instruction
			// length, masked to 32 bits; e.g. target 0x100 at offset 0x0F with a 5-byte
			// instruction gives 0xEC.
			if (fields[2].contains("rel 0x" + hex)) {
				instSize = fields[1].length() / 2;
				// The displacement as a 32-bit two's-complement value
				hex = x[1].subtract(x[2]).subtract(BigInteger.valueOf(instSize)).and(BigInteger.valueOf(0xFFFFFFFFL)).toString(16);
			} else {
				instSize = 0;
			}
			// Pads to 8 digits and reverses the byte order to find the little-endian bytes in the
			// machine code; e.g. "9a" becomes "9a000000", found at character 4 of "81C29A000000",
			// so x[0] = 0x0F + 2.
			while (hex.length() < 8) {
				hex = "0" + hex;
			}
			String rev = "";
			for (int i = 0; i < hex.length(); i+=2) {
				rev = hex.substring(i, i + 2) + rev;
			}
			// If the bytes are not found, indexOf returns -1, and -1 / 2 is 0, so x[0] falls back
			// to the instruction offset.
			x[0] = BigInteger.valueOf(fields[1].toUpperCase().indexOf(rev.toUpperCase()) / 2).add(x[2]);
			refs.add(new ElfReference(section, x[0], x[1], x[2], instSize, fields[2]));
		}
		
		return refs;
	}
	
	static class DisasmReader extends BufferedReader {
		private Process pr;

		public DisasmReader(Reader in) {
			super(in);
		}
		
		DisasmReader(Process pr) {
			super(new InputStreamReader(pr.getInputStream()));
			this.pr = pr;
		}
		
		@Override
		public boolean ready() throws IOException {
			// exitValue throws while the process is still running; once the process has exited,
			// readiness depends only on buffered output.
			try {
				pr.exitValue();
				return super.ready();
			} catch (IllegalThreadStateException ex) {
				// Process still running: wait a little for output
				long time = System.currentTimeMillis();
				while (!super.ready()) {
					if (System.currentTimeMillis() >= time + 500) break;
					try {
						Thread.sleep(2);
					} catch (InterruptedException ex1) {
						Logger.getLogger(DisasmReader.class.getName()).log(Level.SEVERE, null, ex1);
					}
				}
				return super.ready();
			}
		}
		
		@Override
		public void close() throws IOException {
			// Closing also removes the temp file that ndisasmReader wrote.
			new File(Consts.DISASM_TEMP_FILENAME).delete();
			super.close();
		}
	}
}
