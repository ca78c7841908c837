/*
 * Holds a section's contents as raw bytes and writes them back unchanged. The bytes are either
 * read from the stream's current position or given directly. The reported size is the array
 * length, not the header's size.
 */
package almerio;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;

public class DefaultSection extends Section {
	public byte[] data;
	
	public DefaultSection(SectionHeader header, FileInputStream in) throws IOException {
		super(header);
		long remaining = in.getChannel().size() - in.getChannel().position();
		// The size must be non-negative, must fit in the bytes left after the stream position, and
		// needs at most 31 bits so it can size an array; e.g. 2^31 has bit length 32 and is
		// rejected.
		if (header.sh_size.signum() < 0 || header.sh_size.compareTo(BigInteger.valueOf(remaining)) > 0
				|| header.sh_size.bitLength() > 31) {
			throw new IOException("Section size " + header.sh_size + " exceeds the file data");
		}
		data = new byte[header.sh_size.intValue()];
		in.read(data);
	}
	
	public DefaultSection(SectionHeader header, byte[] data) {
		super(header);
		this.data = data;
	}
	
	@Override
	public byte[] toBytes() {
		return data;
	}

	@Override
	public BigInteger getSize() {
		return BigInteger.valueOf(data.length);
	}
	
	@Override
	public long getSh_type() {
		// A fixed type is reported whatever the header's sh_type holds.
		return 0x80000000L;
	}
}
