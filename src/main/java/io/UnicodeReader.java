package io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads text in the encoding that a byte-order mark at the start names (UTF-8, UTF-16BE or
 * UTF-16LE), skipping the mark. With no mark the text is read in encode, or in the platform's
 * default when encode is null.
 */
public class UnicodeReader extends Reader {
	private Reader reader;

	public UnicodeReader(InputStream in, String encode) throws IOException {
		PushbackInputStream pis = new PushbackInputStream(in, 3);
		byte[] bom = new byte[3];
		int n = 0, len;
		while (n < 3 && (len = pis.read(bom, n, 3 - n)) > 0) {
			n += len;
		}
		int skip = 0;
		if (n == 3 && (bom[0] & 0xff) == 0xef && (bom[1] & 0xff) == 0xbb && (bom[2] & 0xff) == 0xbf) {
			encode = "UTF-8";
			skip = 3;
		} else if (n >= 2 && (bom[0] & 0xff) == 0xfe && (bom[1] & 0xff) == 0xff) {
			encode = "UTF-16BE";
			skip = 2;
		} else if (n >= 2 && (bom[0] & 0xff) == 0xff && (bom[1] & 0xff) == 0xfe) {
			encode = "UTF-16LE";
			skip = 2;
		}
		// 不是BOM的字节退回流中
		pis.unread(bom, skip, n - skip);
		reader = encode == null ? new InputStreamReader(pis) : new InputStreamReader(pis, encode);
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return reader.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
