/*
 * One dynamic entry: a signed tag and an unsigned value held as a BigInteger. It is read from 16
 * bytes (8 + 8) in 64-bit files or 8 bytes (4 + 4) in 32-bit files, in the given byte order.
 */
package almerio;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;

public class DynamicStructure {
	public long d_tag;
	public BigInteger d_un;

	public DynamicStructure(FileInputStream in, boolean class64, boolean bigEndian) throws IOException {
		if (class64) {
			byte[] data = new byte[16];
			in.read(data);
			d_tag = ElfReader.sig82long(data, 0, bigEndian);
			d_un = ElfReader.uns82big(data, 8, bigEndian);
		} else {
			byte[] data = new byte[8];
			in.read(data);
			d_tag = ElfReader.sig42int(data, 0, bigEndian);
			d_un = ElfReader.uns42big(data, 4, bigEndian);
		}
	}

	public DynamicStructure(long d_tag, BigInteger d_un) {
		this.d_tag = d_tag;
		this.d_un = d_un;
	}
}
