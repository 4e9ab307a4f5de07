/*
 * Static helpers for reading and writing files, zip entries and binary values, plus a property
 * encoder that turns typed text values into a binary record and, alongside it, a text form built
 * in a StringBuilder. The small write helpers range-check an int before passing it to DataOutput,
 * and the varshort forms pack a value into one or two bytes with flag bits. writeProperty drives
 * the encoder: it writes a short holding the type in the high bits and the key in the low 12 bits,
 * then the value, handing reference values to parseRefInt. parseRefInt leaves any compiled formula
 * in the static mathArray, which writeMathArray must write and clear before the next parse. The
 * path-based helpers catch IOException and print it rather than throwing.
 */
package io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class IOUtil {

	/**
	 * Uses FileWriter, so the platform default charset applies and an existing file is replaced.
	 */
	public static void writeText(String filePath, CharSequence sb) {
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(new File(filePath)));
			bw.write(sb.toString());
			bw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(bw);
		}
	}

	public static void writeString(DataOutput dos, String s) throws IOException {
		dos.writeUTF(s);
	}

	public static void writeBoolean(DataOutput dos, boolean v)
			throws IOException {
		dos.writeBoolean(v);
	}

	// byte, short, int, (long), (string), intarr, (float)
	public static void writeByte(DataOutput dos, String s) throws IOException {
		writeByte(dos, Integer.parseInt(s));
	}

	/**
	 * DataOutput.writeByte keeps only the low 8 bits, so the check rejects anything outside
	 * -128..127 instead of letting it wrap.
	 */
	public static void writeByte(DataOutput dos, int v) throws IOException {
		if (v < Byte.MIN_VALUE || v > Byte.MAX_VALUE) {
			throw new IOException("Error: byte=" + v);
		}
		dos.writeByte(v);
	}

	public static void writeUnsignedbyte(DataOutput dos, String s)
			throws IOException {
		writeUnsignedbyte(dos, Integer.parseInt(s));
	}

	/**
	 * Accepts 0..255 and writes the low 8 bits; 200 goes out as 0xC8, which a signed reader sees
	 * as -56.
	 */
	public static void writeUnsignedbyte(DataOutput dos, int v)
			throws IOException {
		if (v < 0 || v > 0xff) {
			throw new IOException("Error: unsignedbyte=" + v);
		}
		dos.writeByte(v);
	}

	public static void writeVarshort(DataOutput dos, String s)
			throws IOException {
		writeVarshort(dos, Integer.parseInt(s));
	}

	/**
	 * One byte covers -64..63 and a big-endian short covers the rest up to -16384..16383. Bit 7
	 * (byte) or bit 15 (short) marks the two-byte form, and bit 6 or bit 14 marks a negative
	 * value.
	 */
	public static void writeVarshort(DataOutput dos, int v) throws IOException {
		if (v < -0x4000 || v > 0x3fff) {
			throw new IOException("Error: varshort=" + v);
		}

		// Examples: -5 gives (0x3b | 0x40) = 0x7b; 200 gives 0x80C8; -200 gives (0x3f38 | 0xc000)
		// = 0xFF38.
		if (v >= -0x40 && v <= 0x3f) {
			if (v < 0) {
				dos.writeByte((v & 0x3f) | 0x40);
			} else {
				dos.writeByte(v);
			}
		} else {
			if (v < 0) {
				dos.writeShort((v & 0x3fff) | 0xc000);
			} else {
				dos.writeShort(v | 0x8000);
			}
		}
	}

	public static void writeUnsignedvarshort(DataOutput dos, String s)
			throws IOException {
		writeUnsignedvarshort(dos, Integer.parseInt(s));
	}

	/**
	 * Values up to 0x7f take one byte with the top bit clear. Larger ones take a short with the
	 * top bit set as the length marker, which is why the limit is 0x7fff; 300 becomes 0x812C.
	 */
	public static void writeUnsignedvarshort(DataOutput dos, int v)
			throws IOException {
		if (v < 0 || v > 0x7fff) {
			throw new IOException("Error: unsignedvarshort=" + v);
		}

		if (v <= 0x7f) {
			dos.writeByte(v & 0x7f);
		} else {
			dos.writeShort(v | 0x8000);
		}
	}

	public static void writeUnsignedshort(DataOutput dos, int v)
			throws IOException {
		if (v < 0 || v > 0xffff) {
			throw new IOException("Error: unsignedshort=" + v);
		}
		dos.writeShort(v);
	}

	public static void writeUnsignedshort(DataOutput dos, String s)
			throws IOException {
		writeUnsignedshort(dos, Integer.parseInt(s));
	}

	/**
	 * The buffer is sized from File.length() and returned even when the read throws.
	 */
	public static byte[] readBytes(String filePath) {
		File file = new File(filePath);
		byte[] buffer = new byte[(int) file.length()];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			fis.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(fis);
		}
		return buffer;
	}

	/**
	 * Returns null when the archive can't be opened or has no such entry. The array is sized from
	 * the entry's declared size, and readFully throws if fewer bytes arrive.
	 */
	public static byte[] readZipEntry(String zipPath, String name) {
		ZipFile zf = null;
		try {
			zf = new ZipFile(zipPath);
			ZipEntry ze = zf.getEntry(name);
			if (ze != null) {
				InputStream is = zf.getInputStream(ze);
				byte[] data = new byte[(int) ze.getSize()];
				new DataInputStream(is).readFully(data);
				return data;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the archive closes the entry's stream too.
			close(zf);
		}
		return null;
	}

	/**
	 * Null-tolerant close used by every finally block here; a close failure is printed, not
	 * thrown.
	 */
	public static void close(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Big-endian, returning the next free position: 0x01020304 at pos 0 fills 01 02 03 04 and
	 * returns 4.
	 */
	public static int writeInt(int v, byte[] buffer, int pos) {
		buffer[pos++] = (byte) (v >>> 24);
		buffer[pos++] = (byte) (v >>> 16);
		buffer[pos++] = (byte) (v >>> 8);
		buffer[pos++] = (byte) v;
		return pos;
	}

	/**
	 * Each byte is masked with 0xff to stop sign extension; bytes FF FF FF FE give -2.
	 */
	public static int readInt(byte[] buffer, int pos) {
		return ((buffer[pos] & 0xff) << 24) + ((buffer[pos + 1] & 0xff) << 16)
				+ ((buffer[pos + 2] & 0xff) << 8) + (buffer[pos + 3] & 0xff);
	}

	// 小字节序读整数
	public static int readLInt(DataInput dis) throws IOException {
		// Bytes 01 02 03 04 give 0x04030201.
		int v = dis.readUnsignedByte();
		v = v | dis.readUnsignedByte() << 8;
		v = v | dis.readUnsignedByte() << 16;
		v = v | dis.readUnsignedByte() << 24;
		return v;
	}

	// 读短整型
	public static short readLShort(DataInput dis) throws IOException {
		// The cast keeps the sign: bytes 34 12 give 0x1234, and FF FF give -1.
		int v = dis.readUnsignedByte();
		v = v | dis.readUnsignedByte() << 8;
		return (short) v;
	}

	// 读RGB
	public static int readRGB(DataInput dis) throws IOException {
		// Three big-endian bytes fill the low 24 bits, so the result is never negative.
		return dis.readUnsignedByte() << 16 | dis.readUnsignedByte() << 8
				| dis.readUnsignedByte();
	}

	// 写RGB
	public static void writeRGB(DataOutput dos, int v) throws IOException {
		// The top byte of v is dropped.
		dos.writeByte((v >>> 16) & 0xff);
		dos.writeByte((v >>> 8) & 0xff);
		dos.writeByte(v & 0xff);
	}

	/**
	 * Unlike writeInt, no next position is returned; the caller advances by 3.
	 */
	public static void writeRGB(int v, byte[] buffer, int pos) {
		buffer[pos++] = (byte) (v >>> 16);
		buffer[pos++] = (byte) (v >>> 8);
		buffer[pos++] = (byte) v;
	}

	public static int readRGB(byte[] buffer, int pos) {
		return ((buffer[pos] & 0xff) << 16) + ((buffer[pos + 1] & 0xff) << 8)
				+ (buffer[pos + 2] & 0xff);
	}

	public static String getNewLineStr(String filePath) {
		String result = "";
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(filePath));
			int len = 0;
			byte[] buffer = new byte[1024];
			// Kept outside the read loop so a '\r' ending one 1024-byte chunk still pairs with a
			// '\n' starting the next.
			boolean lastIsReturn = false;
			while ((len = fis.read(buffer)) > 0) {
				for (int i = 0; i < len; i++) {
					if (buffer[i] == '\r') {
						lastIsReturn = true;
					} else if (buffer[i] == '\n') {
						// Returning inside try still runs the finally block, so the stream is
						// closed.
						return lastIsReturn ? "\r\n" : "\n";
					} else {
						lastIsReturn = false;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(fis);
		}
		// Stays empty when the file holds no '\n'.
		return result;
	}

	public static boolean hasEndNewLine(String filePath) {
		File file = new File(filePath);
		long length = file.length();
		boolean hasEndNewLine = false;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// Only the last byte is checked, so a file ending in a lone '\r' counts as not ending
			// in a newline.
			fis.skip(length - 1);
			hasEndNewLine = fis.read() == '\n';
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(fis);
		}
		return hasEndNewLine;
	}

	public static StringBuilder readText(String filePath) {
		return readText(filePath, null);
	}

	public static StringBuilder readText(String filePath, String encode) {
		StringBuilder sb = null;
		BufferedReader br = null;
		try {
			// Both probes open the file on their own before the reader does.
			String newLineStr = getNewLineStr(filePath);
			boolean hasEndNewLine = hasEndNewLine(filePath);
			br = new BufferedReader(new UnicodeReader(new FileInputStream(
					filePath), encode));
			sb = new StringBuilder();
			String str = null;
			// readLine strips terminators, so every line is re-terminated with the first style
			// found in the file, which normalises mixed endings.
			while ((str = br.readLine()) != null) {
				sb.append(str).append(newLineStr);
			}
			// Removes the terminator added after the last line. With no '\n' in the file,
			// newLineStr is empty and nothing is removed.
			if (!hasEndNewLine) {
				sb.delete(sb.length() - newLineStr.length(), sb.length());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(br);
		}
		// Null when opening or reading fails.
		return sb;
	}

	/**
	 * Replaces the file with data[off, off + len).
	 */
	public static void writeBytes(String filePath, byte[] data, int off, int len) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filePath);
			fos.write(data, off, len);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(fos);
		}
	}

	public static void writeBytes(String filePath, byte[] data) {
		writeBytes(filePath, data, 0, data.length);
	}

	/**
	 * Compresses the file in place. All bytes are read first because opening the FileOutputStream
	 * truncates the file; a read error leaves the file as it is.
	 */
	public static void writeGZIP(String filePath) {
		GZIPOutputStream out = null;
		try {
			byte[] data = Files.readAllBytes(new File(filePath).toPath());
			out = new GZIPOutputStream(new FileOutputStream(filePath));
			out.write(data);
			out.finish();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	public static void writeText(String newPath, StringBuilder sb, String encode) {
		FileOutputStream out = null;
		OutputStreamWriter writer = null;
		try {
			out = new FileOutputStream(newPath);
			writer = new OutputStreamWriter(out, encode);
			writer.write(sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The writer is closed first so its buffered characters reach the stream before the
			// stream closes.
			close(writer);
			close(out);
		}
	}

	/** 数据类型 */
	public static final int BOOL = 0;

	/**
	 * Type codes sit at bit 12 and up, leaving the low 12 bits (ValueMask) for a key; INT with key
	 * 5 forms the header 0x3005.
	 */
	public static final int BYTE = 1 << 12;

	public static final int SHORT = 2 << 12;

	public static final int INT = 3 << 12;

	public static final int LONG = 4 << 12;

	public static final int STRING = 5 << 12;

	public static final int BYTE_ARR = 7 << 12;

	public static final int INT_ARR = 8 << 12;

	public static final int FLOAT = 9 << 12;

	/** int int数组,一次赋两个属性 */
	public static final int KV = 10 << 12;

	/** 指令字符串 */
	public static final int CMDSTR = 11 << 12;

	/** 可以改为int值或属性名(引用以前面的属性值) */
	public static final int REFINT = 12 << 12;

	/** 掩码 */
	public static final int ValueMask = 4095;

	/**
	 * Exact, case-sensitive names; anything else, null included, gives -1.
	 */
	public final static int toInt(String dataType) {
		if ("boolean".equals(dataType))
			return BOOL;
		if ("byte".equals(dataType))
			return BYTE;
		if ("short".equals(dataType))
			return SHORT;
		if ("int".equals(dataType))
			return INT;
		if ("long".equals(dataType))
			return LONG;
		if ("string".equals(dataType))
			return STRING;
		if ("bytearr".equals(dataType))
			return BYTE_ARR;
		if ("intarr".equals(dataType))
			return INT_ARR;
		if ("float".equals(dataType))
			return FLOAT;
		if ("kv".equals(dataType))
			return KV;
		if ("cmdstr".equals(dataType))
			return CMDSTR;
		if ("refint".equals(dataType))
			return REFINT;
		return -1;
	}

	/**
	 * Pairs a property's numeric key with its type code.
	 */
	public static class Property {
		public int key;
		public int dataType;

		public Property(int key, int dataType) {
			this.key = key;
			this.dataType = dataType;
		}

		public String toString() {
			return "PRO[" + key + "," + dataType + "]";
		}
	}

	/**
	 * "hp+10%" splits into "hp" and "+10%"; the sign stays with the second group.
	 */
	private static final Pattern kvPattern = Pattern.compile("([^+-]++)([+-].++)");

	/**
	 * FLAG_PARAM marks reference values and FLAG_PERCENT marks KV keys; both use bit 30, each in
	 * its own int.
	 */
	private static final int FLAG_PARAM = 1 << 30;

	private static final int FLAG_PERCENT = 1 << 30;

	/** 值是负数 */
	private static final int FLAG_NEGATIVE = 1 << 29;

	/** 需要计算 */
	private static final int FLAG_CALCULATE = 1 << 28;

	/**
	 * Set by the formula branch of parseRefInt and written then cleared by writeMathArray, so each
	 * parse must be followed by that call before the next parse.
	 */
	private static int[] mathArray = null;

	/**
	 * Encodes one value as an int with flag bits and appends its text form to sb. It tries a
	 * literal int, a parenthesised formula, a name from valueMapMap and a property name, in that
	 * order, and throws IOException when none fits.
	 */
	public static int parseRefInt(StringBuilder sb, String value,
			Map<String, Property> propertyMap,
			Map<String, HashMap<String, String>> valueMapMap) throws IOException {
		int n = 0;
		try {
			// parseInt accepts a leading sign: "-5" becomes 5 | FLAG_NEGATIVE = 536870917 and sb
			// gets "-5"; "+7" gives 7 and "7".
			n = Integer.parseInt(value);
			if (n < 0) {
				n = -n;
				n |= FLAG_NEGATIVE;
			}
			sb.append(value.startsWith("+") ? value.substring(1) : value);
		} catch (NumberFormatException e) {
			if (value.startsWith("-")) {
				value = value.substring(1);
				n |= FLAG_NEGATIVE;
			} else if (value.startsWith("+")) {
				value = value.substring(1);
			}

			// The whole value must sit in parentheses. The returned int then holds only flags, and
			// the formula itself travels in mathArray.
			if (value.matches("\\(.+?\\)")) {
				n |= FLAG_CALCULATE;
				value = value.substring(1, value.length() - 1);
				Expression.setPropertyMap(propertyMap);
				mathArray = Expression.getPostfixString_intArray(value);
				if (mathArray == null) {
					throw new IOException("value=" + value + "生成的算式为空");
				}
				sb.append("function(t) return ");
				if ((n & FLAG_NEGATIVE) != 0) {
					sb.append('-');
				}
				sb.append("(");
				Pattern p = Pattern.compile("[^-\\+*/()%]++");
				Matcher m = p.matcher(value);
				int start = 0, end = 0;
				// Operator runs between words are copied unchanged. With hp as key 7, "(目标hp/2)"
				// yields "function(t) return (t:getFocusPro(7)/2) end".
				while (m.find()) {
					end = m.start();
					if (end > start) {
						sb.append(value.substring(start, end));
					}
					String word = m.group();
					start = m.end();
					// Plain ASCII words and numbers are copied without a property lookup.
					if (word.matches("[A-Za-z_\\d]+")) {
						sb.append(word);
						continue;
					} else if (word.startsWith("施法者")) {
						sb.append("t:getCasterPro(");
						word = word.substring(3);
					} else if (word.startsWith("目标")) {
						sb.append("t:getFocusPro(");
						word = word.substring(2);
					} else {
						sb.append("t:getInt(");
					}
					if (!propertyMap.containsKey(word)) {
						throw new IOException("表达式" + value + "的" + word
								+ "在属性表里不存在");
					}
					Property pro = propertyMap.get(word);
					sb.append(pro.key).append(")");
				}
				if (value.length() > start) {
					sb.append(value.substring(start, value.length()));
				}
				sb.append(") end");
				return n;
			} else {
				// The first map in keySet order that holds the name wins; with a HashMap that
				// order is unspecified.
				for (String property : valueMapMap.keySet()) {
					HashMap<String, String> valueMap = valueMapMap
							.get(property);
					if (valueMap.containsKey(value)) {
						// The mapped text must parse as an int, or NumberFormatException
						// propagates.
						n |= Integer.parseInt(valueMap.get(value));
						if ((n & FLAG_NEGATIVE) != 0) {
							sb.append('-');
						}
						sb.append(valueMap.get(value));
						return n;
					}
				}
				if (propertyMap.containsKey(value)) {
					Property pro = propertyMap.get(value);
					// The property key fills the low bits beneath the flags.
					n |= FLAG_PARAM | pro.key;
					sb.append("function(t) return ");
					if ((n & FLAG_NEGATIVE) != 0) {
						sb.append('-');
					}
					sb.append("t:getInt(").append(pro.key).append(") end");
					return n;
				} else {
					throw new IOException("value=" + value + "在属性表里不存在");
				}
			}
		}
		return n;
	}

	/**
	 * Writes one property record: a short of dataType | key, then the value in the layout of its
	 * type, while sb gets "[key] = value".
	 */
	public static void writeProperty(StringBuilder sb, DataOutput dos, int key,
			int dataType, String value, Map<String, Property> propertyMap,
			Map<String, HashMap<String, String>> valueMapMap) throws IOException {
		String oldValue = value;
		// The binary gets the transformed string, but sb records oldValue, the raw text.
		if (dataType == CMDSTR) {
			dataType = STRING;
			Expression.setPropertyMap(propertyMap);
			value = StringSplit.transformString(value);
		}
		// The key must stay below 4096, or it runs into the type bits.
		dos.writeShort(dataType | key);
		switch (dataType) {
		case BOOL:
			// "是" must match exactly and the rest ignore case; any other text is false.
			boolean boolValue = value.equals("是") || value.equalsIgnoreCase("y")
					|| value.equalsIgnoreCase("yes")
					|| value.equalsIgnoreCase("true");
			dos.writeBoolean(boolValue);
			sb.append("[").append(key).append("] = ")
					.append(boolValue ? 1 : 0);
			break;

		case BYTE:
			dos.writeByte(Integer.parseInt(value));
			sb.append("[").append(key).append("] = ").append(value);
			break;
		case SHORT:
			dos.writeShort(Integer.parseInt(value));
			sb.append("[").append(key).append("] = ").append(value);
			break;
		case INT:
			int n = 0;
			try {
				n = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				// Non-numeric text falls back to String.hashCode, so a name maps to a fixed int.
				n = value.hashCode();
			}
			dos.writeInt(n);
			sb.append("[").append(key).append("] = ").append(n);
			break;
		case LONG:
			dos.writeLong(Long.parseLong(value));
			sb.append("[").append(key).append("] = ").append(value);
			break;
		case FLOAT:
			float f = 0.0f;
			try {
				// Unparsable text is written as 0.0.
				f = Float.parseFloat(value);
			} catch (NumberFormatException e) {
			}
			dos.writeFloat(f);
			sb.append("[").append(key).append("] = ").append(f);
			break;
		case STRING:
			dos.writeUTF(value);
			sb.append("[").append(key).append("] = \"").append(oldValue)
					.append("\"");
			break;
		case BYTE_ARR:
			sb.append("[").append(key).append("] = {");
			// Splits on ',', '|' or a full-width comma plus any following spaces. split drops
			// trailing empty items, and the count is written as one byte.
			String[] tmp = value.split("[,|，]\\s*");
			dos.writeByte(tmp.length);
			boolean first = true;
			for (String b : tmp) {
				// An empty inner item, as in "1,,2", is written as 0.
				if (b.isEmpty()) {
					dos.writeByte(0);
				} else {
					dos.writeByte(Byte.parseByte(b));
				}
				if (!first) {
					sb.append(", ");
				}
				sb.append(b.isEmpty() ? "0" : b);
				first = false;
			}
			sb.append("}");
			break;
		case INT_ARR:
			sb.append("[").append(key).append("] = {");
			tmp = value.split("[,|，]\\s*");
			dos.writeByte(tmp.length);
			first = true;
			for (String item : tmp) {
				if (!first) {
					sb.append(", ");
				}
				if (item.isEmpty()) {
					dos.writeInt(0);
					sb.append("0");
				} else {
					// A formula item is followed in the binary by its mathArray length byte and
					// ints.
					dos.writeInt(parseRefInt(sb, item, propertyMap, valueMapMap));
					writeMathArray(dos);
				}
				first = false;
			}
			sb.append("}");
			break;

		// value必须为int(或表示改int值的属性名)
		case KV:
			sb.append("[").append(key).append("] = {");
			// There is no \s* here, so a space after a separator stays part of the next key text.
			tmp = value.split("[,|，]");
			dos.writeByte(tmp.length);
			first = true;
			for (String formula : tmp) {
				Matcher m = kvPattern.matcher(formula);
				if (!m.find()) {
					throw new IOException(key + "对应的" + value + "不合法");
				}
				String keyStr = m.group(1);
				String valueStr = m.group(2);
				int pKey;
				if (keyStr.matches("\\d++")) {
					pKey = Integer.parseInt(keyStr);
				} else {
					if (!propertyMap.containsKey(keyStr)) {
						throw new IOException(key + "对应的" + value
								+ "在属性表中不存在");
					}
					Property property = propertyMap.get(keyStr);
					pKey = property.key;
				}
				// For "hp+10%" with hp as key 3, the binary gets 0x40000003 and then 10, and sb
				// gets ["3"] = 10.
				if (valueStr.endsWith("%")) {
					pKey |= FLAG_PERCENT;
					valueStr = valueStr.substring(0, valueStr.length() - 1);
				}
				dos.writeInt(pKey);
				if (!first) {
					sb.append(", ");
				}
				sb.append("[");
				if ((pKey & FLAG_PERCENT) != 0) {
					sb.append("\"");
				}
				// The flag is cleared for the text form; quoting the key is how sb marks a
				// percent.
				sb.append(pKey & ~FLAG_PERCENT);
				if ((pKey & FLAG_PERCENT) != 0) {
					sb.append("\"");
				}
				sb.append("] = ");

				int v = parseRefInt(sb, valueStr, propertyMap, valueMapMap);
				dos.writeInt(v);
				writeMathArray(dos);
				first = false;
			}
			sb.append("}");
			break;
		case REFINT:

			sb.append("[").append(key).append("] = ");
			int rn = parseRefInt(sb, value, propertyMap, valueMapMap);
			dos.writeInt(rn);
			writeMathArray(dos);
			break;
		default:
			throw new IOException("未知数据类型=" + dataType + ",值=" + value);
		}
	}

	/**
	 * Writes nothing when no formula is pending, and the clear stops a later value from writing
	 * the same formula again.
	 */
	private static void writeMathArray(DataOutput dos) throws IOException {
		if (mathArray != null) {
			dos.writeByte(mathArray.length);
			for (int i = 0; i < mathArray.length; i++) {
				dos.writeInt(mathArray[i]);
			}
			mathArray = null;
		}
	}

}
