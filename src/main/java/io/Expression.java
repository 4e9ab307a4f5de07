package io;

import java.util.HashMap;
import java.util.Map;

/**
 * Character classes and operators of the expression language, and its conversion from the
 * tokens of CharSplit to postfix form.
 */
public class Expression {

	/** 属性名表，属性名在算式中写作 P+key */
	private static Map<String, IOUtil.Property> propertyMap = new HashMap<String, IOUtil.Property>();

	/** Prefixes that select the caster's or focus's property, as parseRefInt writes them. */
	private static final String[] PRO_PREFIXES = { "施法者", "目标" };

	public static void setPropertyMap(Map<String, IOUtil.Property> map) {
		propertyMap = map;
	}

	public static boolean isVariableSign(char c) {
		return c == '@';
	}

	public static boolean isTempSign(char c) {
		return c == '?';
	}

	public static boolean isValueListIdSign(char c) {
		return c == 'V';
	}

	public static boolean isNum(char c) {
		return c >= '0' && c <= '9';
	}

	public static boolean isLetter(char c) {
		return Character.isLetter(c) || c == '_' || c == '$';
	}

	public static boolean isPlusOrMinus(char c) {
		return c == '+' || c == '-';
	}

	public static boolean isEqualSign(char c) {
		return c == '=';
	}

	public static boolean isString(char c) {
		return c == '"';
	}

	public static boolean isOpenParenthesis(char c) {
		return c == '(';
	}

	public static boolean isOpenParenthesis(String s) {
		return "(".equals(s);
	}

	public static boolean isCloseParenthesis(char c) {
		return c == ')';
	}

	public static boolean isOpenSquareBracket(char c) {
		return c == '[';
	}

	public static boolean isCloseSquareBracket(char c) {
		return c == ']';
	}

	/** True for the first character of any operator. */
	public static boolean isOperatorSign(char c) {
		return "+-*/%=,，".indexOf(c) >= 0;
	}

	/** Operators and the property prefixes; null is not an operator. */
	public static boolean isOperator(String s) {
		return getPriority(s) > 0 || PRO_PREFIXES[0].equals(s) || PRO_PREFIXES[1].equals(s);
	}

	/** 运算符优先级，越大越先算；不是运算符时返回0 */
	private static int getPriority(String s) {
		if (",".equals(s) || "，".equals(s))
			return 1;
		if ("=".equals(s) || "+=".equals(s) || "-=".equals(s))
			return 2;
		if ("+".equals(s) || "-".equals(s))
			return 3;
		if ("*".equals(s) || "/".equals(s) || "%".equals(s))
			return 4;
		if ("++".equals(s) || "--".equals(s))
			return 5;
		return 0;
	}

	/** An optional sign and digits. */
	public static boolean isNumString(String s) {
		return s.matches("[+-]?\\d+");
	}

	/** True when the top four bits are not all 0, so the value would read as a tag code. */
	public static boolean isSignValue(int v) {
		return (v & 0xf0000000) != 0;
	}

	/**
	 * Reads every token of cs and returns the postfix form, bottom first: "1+2*3" gives
	 * {1,2,3,*,+}. A '+' or '-' where an operand is expected counts from 0.
	 */
	public static StringStack convertToPostfix_stringStack(CharSplit cs) {
		StringStack result = new StringStack();
		StringStack operators = new StringStack();
		boolean expectOperand = true;
		String s;
		while ((s = cs.getNext()) != null) {
			int priority = getPriority(s);
			if (isOpenParenthesis(s)) {
				operators.push(s);
				expectOperand = true;
			} else if (s.equals(")")) {
				while (!operators.isEmpty() && !isOpenParenthesis(operators.getLast()))
					result.push(operators.pop());
				operators.pop();
				expectOperand = false;
			} else if (priority > 0) {
				if (expectOperand && priority == 3)
					result.push("0");
				// Assignments are taken from right to left, the others from left to right.
				while (!operators.isEmpty() && (getPriority(operators.getLast()) > priority
						|| getPriority(operators.getLast()) == priority && priority != 2))
					result.push(operators.pop());
				operators.push(s);
				expectOperand = true;
			} else {
				pushOperand(result, s);
				expectOperand = false;
			}
		}
		while (!operators.isEmpty())
			result.push(operators.pop());
		return result;
	}

	/** A property name becomes P+key; with a prefix, the prefix follows the property. */
	private static void pushOperand(StringStack result, String s) {
		if (propertyMap.containsKey(s)) {
			result.push("P" + propertyMap.get(s).key);
			return;
		}
		for (String prefix : PRO_PREFIXES) {
			IOUtil.Property pro = s.startsWith(prefix) ? propertyMap.get(s.substring(prefix.length())) : null;
			if (pro != null) {
				result.push("P" + pro.key);
				result.push(prefix);
				return;
			}
		}
		result.push(s);
	}

	/**
	 * 把算式转为整型后缀数组，出错时返回null
	 */
	public static int[] getPostfixString_intArray(String s) {
		StringStack postfix = convertToPostfix_stringStack(new CharSplit(s));
		// toIntArray pops from the top, so the first element must lie on top.
		StringStack stack = new StringStack(postfix.stackLen);
		while (!postfix.isEmpty())
			stack.push(postfix.pop());
		return stack.toIntArray();
	}
}
