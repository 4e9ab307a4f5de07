package io;

/**
 * Turns command strings into the postfix text that the script reads.
 */
public class StringSplit {

	/**
	 * 指令字符串转为后缀文本，例：say("hi",攻击*2) 转为 FC(say,"hi,{P12,2,*})
	 */
	public static String transformString(String s) {
		return Expression.convertToPostfix_stringStack(new CharSplit(s)).toString();
	}
}
