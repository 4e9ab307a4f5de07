/*
 * Splits an expression string into tokens, one per call to getNext, which returns null once the
 * input is used up. A cursor into the source string moves forward with each token, and a flag
 * records whether the last token was an operand, so that a plus or minus sign is read either as a
 * binary operator or as the sign of a number. Function calls are rewritten as FC(name,args...)
 * with each argument turned to postfix through Expression. A static map shared by all instances
 * turns property names into numbers for the P(name) and PH(name) forms.
 */
package io;

import java.util.TreeMap;
import java.util.Vector;

public class CharSplit {
	/**
	 * Source text; pos is the read cursor, start is where the last returned token began, len is
	 * the source length and c is the character at pos when getNext begins.
	 */
	private String s;
	private int pos = 0;
	private int start = 0;
	private int len = 0;
	private char c;

	
	/**
	 * Shared by every instance and every thread; a TreeMap with natural ordering rejects null
	 * keys.
	 */
	private static TreeMap<String, Integer> proMap = new TreeMap<String, Integer>();

	public static void addProMap(String keyName,int key)
	{
		proMap.put(keyName, key);
	}

	/**
	 * Returns the mapped number as text, or the key itself when no mapping exists.
	 */
	public static String getProIndex(String keyName)
	{
		if(proMap.containsKey(keyName))
			  return String.valueOf(proMap.get(keyName));
		return keyName;
	}
	public static void addProMap(String[] keyName,int[] key)
	{
		// Pairs names and numbers only up to the shorter array, so any extra entries are ignored.
		int len = keyName.length<=key.length?keyName.length:key.length;
		for(int i=0;i<len;i++)
			proMap.put(keyName[i], key[i]);
	}

	/**
	 * 构造函数。
	 * 
	 * @param source
	 *            需要截取的源字符串。
	 */
	public CharSplit(String source) {
		s = source;
		len = s.length();
	}

	/**
	 * Starts false, so a sign at the very beginning, as in "-5", is read as part of a number.
	 */
	private boolean afterOperand = false;

	/**
	 * 得到下一个字符串,没有下一下返回null。
	 */
	public String getNext() {
		if (pos < len) {
			c = s.charAt(pos);
			// Operand run: takes this character plus every following letter or digit, so "12ab+"
			// yields "12ab".
			if (Expression.isTempSign(c) || Expression.isValueListIdSign(c)
					|| Expression.isVariableSign(c) || Expression.isNum(c)) {
				afterOperand = true;
				String str = "";
				if (pos != len - 1) {
					for (int i = pos + 1; i < len; i++) {
						if (Expression.isLetter(s.charAt(i))
								|| Expression.isNum(s.charAt(i))) {
						} else {
							start = pos;
							pos = i;
							str = s.substring(start, pos);
							break;
						}
						if (i == len - 1) {
							start = pos;
							pos = i + 1;
							str = s.substring(start, pos);
							break;
						}
					}
				} else {
					str = String.valueOf(s.charAt(pos++));
				}
				if (Expression.isVariableSign(c))
					return String.valueOf(c) + str.substring(1).hashCode();
				return str;
			}

			// Only a lone + or - qualifies; one followed by '=' or another + or - goes to the
			// operator branch.
			if (Expression.isPlusOrMinus(c) && (pos == len - 1 || !Expression.isEqualSign(s.charAt(pos + 1))
					&& !Expression.isPlusOrMinus(s.charAt(pos + 1)))) {
				// After an operand, the sign is a binary operator and comes back as one character.
				if (afterOperand) {
					afterOperand = false;
					return String.valueOf(s.charAt(pos++));
				}
				afterOperand = true;
				if (pos == len - 1)
					return String.valueOf(s.charAt(pos++));
				// Unary sign: joins the following digits, so in "(-12)" the token is "-12"; with
				// no digit after it, only the sign is returned.
				for (int i = pos + 1; i < len; i++) {
					if (Expression.isNum(s.charAt(i))) {
						if (i == len - 1) {
							start = pos;
							pos = i + 1;
							return s.substring(start, pos);
						}
					} else {
						start = pos;
						pos = i;
						return s.substring(start, pos);
					}
				}
				return null;
			} else if (Expression.isString(s.charAt(pos))) {
				afterOperand = false;
				for (int i = pos + 1; i < len; i++) {
					if (Expression.isString(s.charAt(i))) {
						start = pos;
						pos = i + 1;
						return s.substring(start, i);
					}
					if (i == len - 1) {
						start = pos;
						pos = i + 1;
						return s.substring(start, pos);
					}
				}
				return null;
			} else if (Expression.isOpenParenthesis(String.valueOf(s
					.charAt(pos)))) {
				// A "(" clears the flag and is returned as one character by the final return.
				afterOperand = false;
			} else if (Expression.isOperatorSign(s.charAt(pos))) {
				afterOperand = false;
				String tempStr = null;
				// Grows the operator one character at a time for as long as Expression still
				// accepts it, so two-character operators beat one-character ones.
				for (int i = pos + 1; i < len; i++) {
					tempStr = s.substring(pos, i + 1);
					if (Expression.isOperator(tempStr)) {
						if (i == len - 1) {
							start = pos;
							pos = i + 1;
							tempStr = s.substring(start, pos);
							break;
						}
					} else {
						start = pos;
						pos = i;
						tempStr = s.substring(start, pos);
						break;
					}
				}
				if (Expression.isOperator(tempStr))
					return tempStr;
				else
					System.out.println("算式符号截取出错！！！！！！！！！" + tempStr);
			} else {
				afterOperand = true;
				if (Expression.isLetter(s.charAt(pos))) {
					String str = "";
					if (pos == len - 1)
						return String.valueOf(s.charAt(pos++));
					
					// P(name) / PH(name): resolve a property name to its value
					if(c == 'P'&&(Expression.isOpenParenthesis(s.charAt(pos + 1))||s.charAt(pos + 1) == 'H'&&pos + 2 < len&&Expression.isOpenParenthesis(s.charAt(pos + 2))))
					{
						boolean isHashcode = s.charAt(pos + 1) == 'H';
						if(isHashcode)
							pos++;
						// pos is at 'P', or at 'H' after the step above, so pos+2 is the first
						// character of the name.
						int index = s.indexOf(")",pos+2);
						if(index!=-1)
						{
							String proName = s.substring(pos+2,index);
							// Removes the "Property." text, so "Property.X.y" becomes "X.y".
							if(proName.indexOf("Property.")==0)
								proName = proName.replace("Property.", "");
							int dotIndex = proName.indexOf(".");
							if(dotIndex!=-1)
							{
								Class<?> proClass = null;
								try {
									// A dotted name is looked up as a public field of a nested
									// class of scriptUI.Property; only a non-empty String value is
									// used.
									proClass = Class.forName("scriptUI.Property$"+proName.substring(0,dotIndex));
								} catch (Exception e) {
									e.printStackTrace();
								}
								if(proClass!=null)
								{
									String proValue = null;
									try {
										proValue = (String)proClass.getField(proName.substring(dotIndex+1)).get(proClass);
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									if(proValue!=null&&proValue.length()>0)
									{
										pos = index+1;
										if(isHashcode)
											return "PH"+proValue;
										return "P"+proValue;
									}
								}
							}
							// Map lookup: with "hp" mapped to 3, "P(hp)" gives "P3" and "PH(hp)"
							// gives "PH3".
							if(proMap.containsKey(proName))
							{
								pos = index+1;
								if(isHashcode) 
									return "PH"+proMap.get(proName);
								return "P"+proMap.get(proName);
							}
						}
						// The fallback scan starts again at the 'P'.
						if(isHashcode)
							pos--;
					}else if(c=='F'&&s.charAt(pos + 1) == 'C'&&pos + 2 < len&&Expression.isOpenParenthesis(s.charAt(pos + 2)))
					{
						// FC(...) is already in call form, so the whole text up to the matching
						// ")" is returned unchanged; if unbalanced, the general scan below takes
						// over.
						int parenCount = 1;
						for(int i =pos+3;i<len;i++)
						{
							switch (s.charAt(i)) {
							case '(':
								 parenCount++;
								break;
							case ')':
								if(--parenCount==0)
								{
									start = pos;
									pos = i + 1;
									return s.substring(start, pos);
								}
							default:break;
							}
						}
					}
		
					
					// Only an ASCII first letter allows a "(" to start a call; for other letters
					// the "(" just becomes part of the identifier.
					boolean isEnglishLetter = (c>='A'&&c<='Z')||(c>='a'&&c<='z');
					for (int i = pos + 1; i < len; i++) {
						if (Expression.isLetter(s.charAt(i))
								|| Expression.isNum(s.charAt(i))
								|| s.charAt(i) == '.' || Expression.isOpenParenthesis(s.charAt(i)))		
						{
							if(isEnglishLetter&&Expression.isOpenParenthesis(s.charAt(i)))
							{
								
									
									// Counts nested "(" so that the ")" reached at zero depth is
									// the one closing this call.
									int openParenthesisCount = 0;
									for(int j=i+1;j<len;j++)
										if(Expression.isOpenParenthesis(s.charAt(j)))
											openParenthesisCount++;
										else if(Expression.isCloseParenthesis(s.charAt(j)))
										{
											if(openParenthesisCount ==0)
											{
												StringBuilder sb = new StringBuilder();
												Vector<String> argStringVector = new Vector<String>();
												int index = 0;
												int parenCount = 0;
												int braceCount = 0;
												String temp = s.substring(i+1,j);
												// This local len is the length of the argument text,
												// not the source.
												int len = temp.length();
												for(int k =0;k<len;k++)
												{
													switch (temp.charAt(k)) {
													case '(':
														parenCount++;
														break;
													case ')':
														parenCount--;
														break;
													case '{':
														braceCount++;
														break;
													case '}':
														braceCount--;
														break;
													case ',':
														// Splits only on commas outside nested parentheses
														// and braces, so "f(a,g(b,c))" has two arguments.
														if(parenCount==0&&braceCount==0)
														{
															argStringVector.add(temp.substring(index,k));
															index = k+1;
														}
														break;
													default:
														break;
													}
													// Adds the last argument; empty argument text adds
													// none, so "f()" becomes "FC(f)".
													if(k==len-1)
														argStringVector.add(temp.substring(index,len));
												}
												String[] argStrings = new String[argStringVector.size()];
												for(int k = 0;k<argStringVector.size();k++)
													argStrings[k] = Expression.convertToPostfix_stringStack(new CharSplit(argStringVector.elementAt(k))).toString();
												
												// With "max(a,b)" the token is "FC(max," plus the
												// postfix of a, a comma, the postfix of b, then ")".
												sb.append("FC(");
												sb.append(s.substring(pos, i));
												for(int k =0;k<argStrings.length;k++)
												{
													sb.append(',');
													sb.append(argStrings[k]);
												}
												sb.append(')');
												
												start = pos;
												pos = j+1;
												return sb.toString();
											}
											else
												openParenthesisCount--;
											
										}
								
									
								
							}
							if (i == len - 1) {
								start = pos;
								pos = i + 1;
								return s.substring(start, pos);
							}
						} else {
							start = pos;
							pos = i;
							return s.substring(start, pos);
						}
					}
					return str;
				}else if(Expression.isOpenSquareBracket(s.charAt(pos))){
					afterOperand = true;
					for(int i=pos+1;i<len;i++){
						if(Expression.isCloseSquareBracket(s.charAt(i))){
							start = pos;
							pos = i+1;
							return s.substring(start, pos);
						}
					}
				}
			}
			// Any other character, or a case that fell through above, is returned alone and the
			// cursor moves one place.
			return String.valueOf(s.charAt(pos++));
		}
		return null;
	}
}
