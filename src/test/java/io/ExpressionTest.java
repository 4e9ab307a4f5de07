/*
 * Checks the expression compiler, from infix text to postfix string stacks and int codes, using a
 * property map of two names installed before each test. It also checks the REFINT property record
 * built from such text. Precedence, signs, assignment order, tokens at the end of text, unknown
 * names and StringStack each get their own test.
 */
package io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ExpressionTest {
	private final Map<String, IOUtil.Property> propertyMap = new HashMap<String, IOUtil.Property>();

	/**
	 * Code the tests expect for an operator token: its hash code with 0x60000000 ORed in.
	 */
	private static int op(String s) {
		return 0x60000000 | s.hashCode();
	}

	private int[] codes(String text) {
		return Expression.getPostfixString_intArray(text);
	}

	@BeforeEach
	public void setUp() {
		// The map is installed in a static field of Expression, so it is reset here before each
		// test; the keys are 12 and 13.
		propertyMap.put("攻击", new IOUtil.Property(12, IOUtil.INT));
		propertyMap.put("防御", new IOUtil.Property(13, IOUtil.INT));
		Expression.setPropertyMap(propertyMap);
	}

	@Test
	public void compilesExpressionsToPostfixCodes() {
		assertEquals("{1,2,3,*,+}", Expression.convertToPostfix_stringStack(new CharSplit("1+2*3")).toString());
		assertArrayEquals(new int[] { 1, 2, 3, op("*"), op("+") }, codes("1+2*3"));
		// Parentheses override precedence, so + is emitted before *.
		assertArrayEquals(new int[] { 1, 2, op("+"), 3, op("*") }, codes("(1+2)*3"));
		assertArrayEquals(new int[] { op("∠"), -5, 0x40000000 | "hp".hashCode(), op("+") }, codes("-5+@hp"));
		assertArrayEquals(new int[] { op("FC"), "max".hashCode(), 2, 1, 0xc000000c, 2, op("*") }, codes("max(1,攻击*2)"));
		assertArrayEquals(new int[] { 0x90010304, 0x80200705, op("+") }, codes("$S2U3.4+S3U5"));
		assertArrayEquals(new int[] { 0x90017f04 }, codes("$S2.4"));
		assertArrayEquals(new int[] { 0x30000003, 0xa0000001, op("*") }, codes("V3*?1"));
		// A prefixed property gives the property code followed by the prefix as an operator, the
		// order pushOperand pushes them.
		assertArrayEquals(new int[] { 0xc000000c, op("施法者"), 2, op("*"), 10, op("+") }, codes("施法者攻击*2+10"));
		// Registers 速度 under key 7 for the P(...) and PH(...) forms used next.
		CharSplit.addProMap("速度", 7);
		assertArrayEquals(new int[] { 0xc0000007, 0xe0000007, op("+") }, codes("P(速度)+PH(速度)"));
		// StringSplit renders the same kind of postfix stack as text.
		assertEquals("FC(say,\"hi,{P12,2,*})", StringSplit.transformString("say(\"hi\",攻击*2)"));
	}

	@Test
	public void appliesPrecedenceSignsAndAssignmentOrder() {
		// A sign where an operand is expected counts from 0; assignments go from right to left.
		assertArrayEquals(new int[] { 0, 1, 2, op("+"), op("-") }, codes("-(1+2)"));
		// Priority 2 does not pop an equal-priority operator, so ?2=3 is applied before ?1=.
		assertArrayEquals(new int[] { 0xa0000001, 0xa0000002, 3, op("="), op("=") }, codes("?1=?2=3"));
		// An equal-priority - pops the earlier one, giving (5-2)-1.
		assertArrayEquals(new int[] { 5, 2, op("-"), 1, op("-") }, codes("5-2-1"));
		// The full-width comma compiles to the same code as ','.
		assertArrayEquals(new int[] { 1, 2, op(","), 3, op(",") }, codes("1，2,3"));
		assertArrayEquals(new int[] { 0x80000000 | 511, 0xa0000001, op("++"), op("+") }, codes("U+?1++"));
		// Only the top four bits count: 0x10000000 qualifies, 0x0fffffff does not.
		assertTrue(Expression.isSignValue(0x10000000) && !Expression.isSignValue(0x0fffffff));
	}

	@Test
	public void splitsTokensThatEndTheText() {
		// Tokens that end the text are still emitted, including a trailing - with no right operand
		// and a bare PH or FC.
		assertEquals("{a,-}", Expression.convertToPostfix_stringStack(new CharSplit("a-")).toString());
		assertEquals("{a,PH,+}", Expression.convertToPostfix_stringStack(new CharSplit("a+PH")).toString());
		assertEquals("{a,FC,+}", Expression.convertToPostfix_stringStack(new CharSplit("a+FC")).toString());
	}

	@Test
	public void unknownNameFailsTheProperty() throws IOException {
		// A name missing from the property map makes the int array null; writeProperty turns the
		// same text into IOException.
		assertNull(codes("未知*2"));
		DataOutputStream dos = new DataOutputStream(new ByteArrayOutputStream());
		assertThrows(IOException.class, () -> IOUtil.writeProperty(new StringBuilder(), dos, 5, IOUtil.REFINT,
				"(未知*2)", propertyMap, new HashMap<String, HashMap<String, String>>()));
	}

	@Test
	public void writesRefintExpressionRecord() throws IOException {
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The same REFINT text is written as a function in sb and as a binary record in bytes.
		IOUtil.writeProperty(sb, new DataOutputStream(bytes), 5, IOUtil.REFINT, "(施法者攻击*2+目标防御)", propertyMap,
				new HashMap<String, HashMap<String, String>>());
		assertEquals("[5] = function(t) return (t:getCasterPro(12)*2+t:getFocusPro(13)) end", sb.toString());
		byte[] b = bytes.toByteArray();
		assertEquals(35, b.length);
		// The first two bytes hold REFINT ORed with index 5.
		assertEquals(IOUtil.REFINT | 5, IOUtil.readInt(new byte[] { 0, 0, b[0], b[1] }, 0));
		assertEquals(7, b[6]);
		assertEquals(0xc000000c, IOUtil.readInt(b, 7));
		// Codes are four bytes each from byte 7, so the sixth, the 目标 prefix after 防御's code, sits
		// at byte 27.
		assertEquals(op("目标"), IOUtil.readInt(b, 27));
	}

	@Test
	public void stringStackKeepsOrder() {
		StringStack stack = new StringStack(0);
		assertTrue(stack.isEmpty());
		// toString gives "0" when empty, the bare item for one element, and braces beyond that.
		assertEquals("0", stack.toString());
		stack.push("a");
		assertEquals("a", stack.toString());
		stack.push("b");
		assertEquals("b", stack.getLast());
		assertEquals("{a,b}", stack.toString());
		assertArrayEquals(new String[] { "a", "b" }, stack.toStringArray());
		assertEquals("b", stack.pop());
		// init with an array replaces the contents; after clear, pop returns null.
		stack.init(new String[] { "x", "y", "z" });
		assertEquals("{x,y,z}", stack.toString());
		stack.clear();
		assertNull(stack.pop());
		stack.push("c");
		stack.init();
		assertTrue(stack.isEmpty());
	}
}
