/*
 * Converts byte arrays to uppercase hexadecimal text with two characters per byte, and tests
 * arrays for emptiness.
 */
package com.miterix.log;

public final class ByteUtils {
	

	public static String separator = ",";
	
	public static int bufferSize = 11;
	
	/** 缺省编码名称 gbk **/
	private static String gbkName = "GBK";
	
	/** 缺省编码名称utf-8 **/
	private static String utf8Name = "UTF-8";


	/**
	 * 字节数组非空判定
	 * @param src 要判定的数组
	 * @return true空，false非空
	 **/
    public static boolean isEmpty(byte[] src) {
        // Null and zero-length arrays both count as empty.
        return !(src != null && src.length >= 1);
    }
	

	
	/**
	 * 字节数组到字符十六进制字符串的转换
	 * @param src 要转换的字节数组
	 * @return 十六进制表示的字符串
	 **/
    public static String toHex(byte[] src) {
        String stmp;
        String stack = "";

        if (isEmpty(src))
            return stack;

        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as ff and
            // not as a sign-extended value.
            stmp = Integer.toHexString(src[i] & 0xFF);
            // A single digit gets a leading zero, so each byte takes two characters: {0x0A, 0xFF}
            // gives 0aff, uppercased to 0AFF at the end.
            if (stmp.length() == 1) {
                stack = stack
                        + "0" + stmp;
            } else {
                stack = stack + stmp;
            }
        }

        return stack.toUpperCase();
    }
}
