package io;

import java.io.ByteArrayOutputStream;

public class MyByteArrayOutputStream extends ByteArrayOutputStream {

	public MyByteArrayOutputStream(int size) {
		super(size);
	}
	
	/** 输出到字节数组
	 * @param dst 目标数组 
	 * @param dstPos 写到目标数组的起始位置 
	 * @param length 最大写入长度 
	 * @return 实际写入的字节数
	 */
	public int writeToByteArray(byte[] dst, int dstPos, int length) {
		length = Math.min(count, length);
		System.arraycopy(buf, 0, dst, dstPos, length);
		return length;
	}

}
