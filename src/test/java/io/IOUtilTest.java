/*
 * Round-trips IOUtil's text, binary, GZIP and ZIP helpers through a temporary folder. It pins the
 * exact bytes of the compact number and string encodings and the errors for out-of-range values.
 * It also checks writeProperty for each property type, in both its text form and its binary
 * record. Expected bytes are compared as lowercase hex built by hex.
 */
package io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class IOUtilTest {
	@TempDir
	File dir;

	/**
	 * Two lowercase hex digits per byte, so a byte array compares as one string.
	 */
	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	@Test
	public void readsAndWritesText() throws IOException {
		String path = new File(dir, "a.txt").getPath();
		IOUtil.writeText(path, "一\r\n二");
		// getNewLineStr reports the file's line break as written; hasEndNewLine is false since the
		// text ends with 二.
		assertEquals("\r\n", IOUtil.getNewLineStr(path));
		assertFalse(IOUtil.hasEndNewLine(path));
		assertEquals("一\r\n二", IOUtil.readText(path).toString());

		// With GBK named for writing and reading, \n breaks are kept as written.
		IOUtil.writeText(path, new StringBuilder("一\n二\n"), "GBK");
		assertEquals("\n", IOUtil.getNewLineStr(path));
		assertEquals("一\n二\n", IOUtil.readText(path, "GBK").toString());

		// A UTF-8 byte-order mark is skipped, and it overrides the named encoding.
		IOUtil.writeBytes(path, new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf, (byte) 0xe4, (byte) 0xb8, (byte) 0x80 });
		assertEquals("一", IOUtil.readText(path, "GBK").toString());
		// A file with no line break gives "".
		assertEquals("", IOUtil.getNewLineStr(path));
		IOUtil.writeBytes(path, new byte[] { (byte) 0xff, (byte) 0xfe, 0x00, 0x4e });
		// A UTF-16LE mark is honoured even with no encoding named.
		assertEquals("一", IOUtil.readText(path).toString());
		// A missing file reads as null, not an exception.
		assertNull(IOUtil.readText(new File(dir, "none").getPath()));
	}

	@Test
	public void readsAndWritesBinaryFiles() throws IOException {
		String path = new File(dir, "a.bin").getPath();
		// Offset 1 and length 3 skip the leading 9.
		IOUtil.writeBytes(path, new byte[] { 9, 1, 2, 3 }, 1, 3);
		assertArrayEquals(new byte[] { 1, 2, 3 }, IOUtil.readBytes(path));
		// writeGZIP compresses the file in place; unpacking yields exactly the three bytes, then
		// end of stream.
		IOUtil.writeGZIP(path);
		byte[] unzipped = new byte[4];
		DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(path)));
		in.readFully(unzipped, 0, 3);
		assertEquals(-1, in.read());
		in.close();
		assertArrayEquals(new byte[] { 1, 2, 3, 0 }, unzipped);

		// A deflated entry larger than one read comes back whole.
		byte[] data = new byte[300000];
		// A fixed seed gives the same content on every run.
		new Random(1).nextBytes(data);
		String zip = new File(dir, "a.zip").getPath();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		zos.putNextEntry(new ZipEntry("d/e.bin"));
		zos.write(data);
		zos.close();
		// The archive is closed again, so no file handle stays open.
		int open = new File("/proc/self/fd").list().length;
		assertArrayEquals(data, IOUtil.readZipEntry(zip, "d/e.bin"));
		assertEquals(open, new File("/proc/self/fd").list().length);
		// A missing entry, or a file that is not a ZIP archive, gives null.
		assertNull(IOUtil.readZipEntry(zip, "none"));
		assertNull(IOUtil.readZipEntry(path, "d/e.bin"));
	}

	@Test
	public void encodesCompactNumbers() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		IOUtil.writeByte(dos, "-128");
		IOUtil.writeUnsignedbyte(dos, "255");
		IOUtil.writeVarshort(dos, "-1");
		IOUtil.writeVarshort(dos, 100);
		IOUtil.writeVarshort(dos, -100);
		IOUtil.writeUnsignedvarshort(dos, "127");
		IOUtil.writeUnsignedvarshort(dos, 300);
		IOUtil.writeUnsignedshort(dos, "65535");
		IOUtil.writeString(dos, "是");
		IOUtil.writeBoolean(dos, true);
		IOUtil.writeRGB(dos, 0x123456);
		// Every writer appends to the same stream, so this one string pins each encoding and their
		// order.
		assertEquals("80ff7f8064ff9c7f812cffff0003e698af01123456", hex(bytes.toByteArray()));

		// Each writer rejects a value just outside its range by throwing IOException.
		assertThrows(IOException.class, () -> IOUtil.writeByte(dos, 128));
		assertThrows(IOException.class, () -> IOUtil.writeUnsignedbyte(dos, -1));
		assertThrows(IOException.class, () -> IOUtil.writeVarshort(dos, 0x4000));
		assertThrows(IOException.class, () -> IOUtil.writeVarshort(dos, -0x4001));
		assertThrows(IOException.class, () -> IOUtil.writeUnsignedvarshort(dos, 0x8000));
		assertThrows(IOException.class, () -> IOUtil.writeUnsignedshort(dos, 0x10000));

		byte[] buffer = new byte[7];
		// writeInt returns the byte count, 4, which is the offset where writeRGB then fills the
		// last three bytes.
		assertEquals(4, IOUtil.writeInt(-2, buffer, 0));
		IOUtil.writeRGB(0xabcdef, buffer, 4);
		assertEquals(-2, IOUtil.readInt(buffer, 0));
		assertEquals(0xabcdef, IOUtil.readRGB(buffer, 4));

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3, (byte) 0x84, (byte) 0xff, (byte) 0xfe, 1, 2, 3 }));
		// readLInt and readLShort read little-endian, so bytes 01 02 03 84 give 0x84030201, while
		// readRGB takes its three bytes high first, giving 0x010203.
		assertEquals(0x84030201, IOUtil.readLInt(dis));
		assertEquals((short) 0xfeff, IOUtil.readLShort(dis));
		assertEquals(0x010203, IOUtil.readRGB(dis));

		MyByteArrayOutputStream mbaos = new MyByteArrayOutputStream(4);
		mbaos.write(new byte[] { 5, 6, 7 });
		byte[] dst = new byte[4];
		// writeToByteArray copies at most the requested 2 bytes into dst at offset 1 and returns
		// how many it copied.
		assertEquals(2, mbaos.writeToByteArray(dst, 1, 2));
		assertArrayEquals(new byte[] { 0, 5, 6, 0 }, dst);
	}

	@Test
	public void writesEachPropertyType() throws IOException {
		Map<String, IOUtil.Property> propertyMap = new HashMap<String, IOUtil.Property>();
		propertyMap.put("攻击", new IOUtil.Property(12, IOUtil.INT));
		Map<String, HashMap<String, String>> valueMapMap = new HashMap<String, HashMap<String, String>>();
		valueMapMap.put("元素", new HashMap<String, String>());
		valueMapMap.get("元素").put("火", "3");
		// Columns: type name, value text, expected text form, expected record as hex, all for
		// index 5.
		String[][] cases = {
				{ "boolean", "是", "[5] = 1", "000501" },
				{ "byte", "-3", "[5] = -3", "1005fd" },
				{ "short", "300", "[5] = 300", "2005012c" },
				{ "int", "abc", "[5] = 96354", "300500017862" },
				{ "long", "5", "[5] = 5", "40050000000000000005" },
				{ "float", "x", "[5] = 0.0", "900500000000" },
				{ "string", "hi", "[5] = \"hi\"", "500500026869" },
				{ "cmdstr", "say(攻击)", "[5] = \"say(攻击)\"", "5005000b4643287361792c50313229" },
				{ "bytearr", "1,,2", "[5] = {1, 0, 2}", "700503010002" },
				// Each intarr item's math array follows its int, so the refint after it stays 6 bytes.
				{ "intarr", "1,(攻击*2)", "[5] = {1, function(t) return (t:getInt(12)*2) end}",
						"800502000000011000000003c000000c000000026000002a" },
				{ "refint", "5", "[5] = 5", "c00500000005" },
				{ "kv", "攻击+5,3-2%", "[5] = {[12] = 5, [\"3\"] = -2}", "a005020000000c000000054000000320000002" },
				{ "refint", "-火", "[5] = -3", "c00520000003" },
				{ "refint", "攻击", "[5] = function(t) return t:getInt(12) end", "c0054000000c" },
				{ "refint", "+7", "[5] = 7", "c00500000007" } };
		for (String[] c : cases) {
			StringBuilder sb = new StringBuilder();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// toInt maps the type name to its code; an unknown name such as double gives -1, which
			// writeProperty rejects.
			IOUtil.writeProperty(sb, new DataOutputStream(bytes), 5, IOUtil.toInt(c[0]), c[1], propertyMap, valueMapMap);
			assertEquals(c[2], sb.toString(), c[0]);
			assertEquals(c[3], hex(bytes.toByteArray()), c[0]);
		}
		assertEquals(-1, IOUtil.toInt("double"));
		DataOutputStream dos = new DataOutputStream(new ByteArrayOutputStream());
		StringBuilder sb = new StringBuilder();
		assertThrows(IOException.class, () -> IOUtil.writeProperty(sb, dos, 5, -1, "1", propertyMap, valueMapMap));
		// KV text with no value, or with a name key missing from the property map, fails; a
		// numeric key such as 3 is kept as a string key.
		assertThrows(IOException.class, () -> IOUtil.writeProperty(sb, dos, 5, IOUtil.KV, "攻击", propertyMap, valueMapMap));
		assertThrows(IOException.class, () -> IOUtil.writeProperty(sb, dos, 5, IOUtil.KV, "速度+1", propertyMap, valueMapMap));
		// parseRefInt fails the same way on a name missing from the property map.
		assertThrows(IOException.class, () -> IOUtil.parseRefInt(sb, "速度", propertyMap, valueMapMap));
	}
}
