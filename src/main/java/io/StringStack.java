/*
 * Implements a growable string stack on an array, where stackLen counts the live slots and marks
 * the top. toIntArray empties the stack from the top down and encodes each token as an int whose
 * high bits tag its kind. It fills the shared mathArray buffer and uses helpers on Expression, and
 * it returns null on any failure. The static helpers newArray, arrayGrow and arrayCopy make
 * resized copies of any array type through reflection, and push, the constructors and
 * toStringArray use them.
 */
package io;

import java.lang.reflect.Array;
import java.util.Vector;

public class StringStack {
	/**
	 * Slots 0 to stackLen-1 hold the live elements, bottom first, so the top is at stackLen-1.
	 */
	private String[] stackInfo;
	/**
	 * Counts the live elements and is also the index that the next push writes to.
	 */
	public int stackLen;
	
	public StringStack(){
		stackInfo = new String[20];
	}
	
	public StringStack(int length){
		// A length of zero is allowed, because the first push grows the array to three slots.
		stackInfo = new String[length];
	}
	
	public StringStack(String[] stack){
		// The array is copied, so later pushes never write into the caller's array.
		stackInfo = (String[])arrayCopy(stack);
		stackLen = stack.length;
	}
	
	public void init(){
		// Only the count is reset, so the old references stay in the array until they are
		// overwritten or cleared.
		stackLen = 0;
	}
	
	public void init( String[] stack ){
		// A large enough array is reused in place, and any older entries past stack.length fall
		// outside stackLen.
		if( stackInfo.length < stack.length ){
			stackInfo = (String[])arrayCopy(stack);
		} else {
			System.arraycopy(stack, 0, stackInfo, 0, stack.length);
		}
		stackLen = stack.length;
	}
	
    public void push(String element) {  
    	if( stackLen >= stackInfo.length ){
    		// Grows by exactly three slots, so a full 20-slot stack becomes 23 slots.
    		stackInfo = (String[])arrayGrow(stackInfo, 3);
    	}
		stackInfo[stackLen] = element; 
        stackLen++;  
    } 
    
    public String pop() {  
    	if( stackLen > 0 ){
    		// The popped slot is not nulled, so the array still holds that reference.
    		stackLen--;
    		return stackInfo[stackLen];
    	}
    	
    	// An empty stack gives null rather than throwing.
    	return null;
    }  
    
    public boolean isEmpty() {
        if (stackLen <= 0)  
            return true;  
        return false;  
    }  
    
    public String getLast(){
    	// Peeks by popping and then pushing the same element back.
    	String s = pop();
    	if(s != null)push(s);
    	
    	return s;
    }
    
    public void clear (){
    	for( int i=0; i<stackLen; i++ ){
    		stackInfo[i] = null;
    	}
    	stackLen = 0;
    }
    
    public String[] toStringArray(){
    	// Returns a new array of exactly stackLen elements, bottom first.
    	return (String[])newArray(stackInfo, stackLen);
    }
    
    public String toString(){
    	// A single element comes back bare, an empty stack gives "0", and ["a","b"] gives "{a,b}".
    	if( stackLen == 1 ) return stackInfo[0];
    	if( stackLen == 0 ) return "0";
    	
    	StringBuilder sb = new StringBuilder();
    	sb.append('{');
    	
    	for( int i=0; i<stackLen; i++ ){
    		sb.append(stackInfo[i]);
    		if( i != (stackLen-1) ){
    			sb.append(',');
    		}
    	}
    	
    	sb.append('}');
    	return sb.toString();
    }
    
    /**
     * Fixed at 200 entries and reused across calls, so a longer result throws an index exception,
     * which makes toIntArray return null.
     */
    private int[] mathArray = new int[200];
    
    //将栈中元素依次出栈，按类型编码为整型算式数组；出错时返回 null
    public int[] toIntArray(){
    	String temp = null;
    	int mathLen = 0;
    	
    	try{
	    	// Pops every element, so the stack is empty afterwards and the top token is encoded
	    	// first.
	    	while (!isEmpty()) {
	    		temp = pop();
	    		char c = temp.charAt(0);
	    		
	    		if( Expression.isNumString(temp) ){
	    			int value = Integer.parseInt(temp);
	    			// A sign value takes two slots, an operator marker followed by the value
	    			// itself.
	    			if( Expression.isSignValue(value) ){
	    				mathArray[mathLen] = 0x60000000 | "∠".hashCode();
	    				mathLen++;
	    				mathArray[mathLen] = value;
	    			} else {
	    				mathArray[mathLen] = value;
	    			}
	    			
	    			mathLen++;
	    			continue;
	    		}
	    		
	    		switch(c){
	    		case '@':
	    			mathArray[mathLen] = 0x40000000 | Integer.parseInt(temp.substring(1));
	    			break;
	    		case '?':
	    			mathArray[mathLen] = 0xa0000000 | Integer.parseInt(temp.substring(1));
	    			break;
	    		case 'P':
	    			// "PH7" is tagged with 0xe0000000 and "P7" with 0xc0000000.
	    			if( temp.charAt(1) == 'H' ){
	    				mathArray[mathLen] = 0xe0000000 | Integer.parseInt(temp.substring(2));
	    			} else{
	    				mathArray[mathLen] = 0xc0000000 | Integer.parseInt(temp.substring(1));
	    			}
	    			break;
	    		case 'V':
	    			mathArray[mathLen] = 0x30000000 | Integer.parseInt(temp.substring(1));
	    			break;
	    		case 'U':
	    		case 'S':
		    		int uId = 0;
	    			if( c == 'U' ){
		    			// A bare "U" gives 511, with all nine low bits set, and "U5" gives 5|0x100
		    			// = 261.
		    			if( temp.length() == 1 ){
		    				uId = 511;
		    			} else{
		    				uId = (Integer.parseInt(temp.substring(1))|0x100);
		    			}
		    		} else if( c == 'S' ){//S#U#
		    			int id = temp.indexOf('U');
		    			if( id == -1 ){
		    				// "S3" gives (3|0x1000)<<9 = 0x200600, and "S3U5" adds 0x105 to give
		    				// 0x200705.
		    				uId = (Integer.parseInt(temp.substring(1))|0x1000)<<9;
		    			} else{
		    				uId = ((Integer.parseInt(temp.substring(1, id))|0x1000)<<9)|(Integer.parseInt(temp.substring(id+1))|0x100);
		    			}
		    		}
	    			mathArray[mathLen] = 0x80000000 | uId;
	    			break;
   		    	case '$':
		    		int result = 0;
		    		int id1 = temp.indexOf('S');
	    			if( id1 != -1 ){
	    				// Packs S into bits 15-23 and U into bits 8-14, with the text after '.'
	    				// ORed into the low bits; "$S2U3.4" gives 0x90010304. A missing S or U is
	    				// filled with all ones; without U the S part ends at '.'.
	    				result = (Integer.parseInt(temp.substring(id1+1, temp.indexOf('U') != -1 ? temp.indexOf('U') : temp.indexOf('.'))) & 0x1ff) << 15;
		    		} else{
		    			// A missing S fills its nine bits with ones.
		    			result = (0x1ff<<15);
		    		}
	    			id1 = temp.indexOf('U');
	    			if( id1 != -1 ){
			    		result |= (Integer.parseInt(temp.substring(id1+1, temp.indexOf('.'))) & 0x7f) << 8;
	    				mathArray[mathLen] = 0x90000000 | result | Integer.parseInt(temp.substring(temp.indexOf('.')+1));
		    		} else{
	    				result |= (0x7f<<8);
	    				// Without U or '.', Math.max makes parsing start at index 1, so "$7" ORs
	    				// in 7.
	    				mathArray[mathLen] = 0x90000000 | result | Integer.parseInt(temp.substring(Math.max(temp.indexOf('.'), 0) + 1));
		    		}
	    			break;
			    case 'F':
			    	// The form "FC(name,args)" produces the FC marker, the name's hash, the
			    	// argument count, and then each argument's encoding.
			    	if( temp.length() > 5 && temp.charAt(1) == 'C' && temp.charAt(2) == '(' ){
			    		mathArray[mathLen++] = 0x60000000 | "FC".hashCode();
			    		
			    		String fcInfo = temp.substring(3, temp.length()-1);
			    		int index = fcInfo.indexOf(',');
			    		String fcName = fcInfo.substring(0, index);
			    		
			    		//添加函数名称
			    		mathArray[mathLen++] = fcName.hashCode();
			    		
			    		//获得函数中所有的参数
			    		fcInfo = fcInfo.substring(index+1);
			    		int braceCount = 0, parenCount = 0, argStart = 0;
			    		
			    		Vector<String> fcArgs = new Vector<String>();
						// Splits only on commas outside braces and parentheses, so
						// "a,{b,c},f(d,e)" yields three arguments, and the last one is added at
						// the final character.
						for( int k=0; k<fcInfo.length(); k++ ){
							char fcc = fcInfo.charAt(k);
							switch (fcc){
							case ',':
								if( braceCount == 0 && parenCount == 0 ){
									fcArgs.add(fcInfo.substring(argStart, k));
									argStart = k+1;
								}
								break;
							case '{':
								braceCount++;
								break;
							case '}':
								braceCount--;
								break;
							case '(':
								parenCount++;
								break;
							case ')':
								parenCount--;
								break;
							}
							
							if( k == (fcInfo.length()-1) ){
								fcArgs.add(fcInfo.substring(argStart, fcInfo.length()));
							}
						}
						
						//添加函数参数个数
						mathArray[mathLen++] = fcArgs.size();
						
						//添加具体的每一个参数
						for( int i=0; i<fcArgs.size(); i++ ){
							String str = fcArgs.elementAt(i);
							// A brace-wrapped argument is unwrapped and split the same way, and
							// then each part is stored as an operator hash or as its postfix
							// encoding.
							if( str.charAt(0) == '{' ){
								str = str.substring(1, str.length()-1);
								braceCount = 0;
								parenCount = 0;
								argStart = 0;
								Vector<String> braceArgs = new Vector<String>();
								for( int k=0; k<str.length(); k++ ){
									char fcc = str.charAt(k);
									switch (fcc){
									case ',':
										if( braceCount == 0 && parenCount == 0 ){
											braceArgs.add(str.substring(argStart, k));
											argStart = k+1;
										}
										break;
									case '{':
										braceCount++;
										break;
									case '}':
										braceCount--;
										break;
									case '(':
										parenCount++;
										break;
									case ')':
										parenCount--;
										break;
									}
									
									if( k == (str.length()-1) ){
										braceArgs.add(str.substring(argStart, str.length()));
									}
								}
								
								for( int d=0; d<braceArgs.size(); d++ ){
									String ele = braceArgs.elementAt(d);
									if( !Expression.isOperator(ele) ){
										int[] mathA = Expression.getPostfixString_intArray(ele);
										for( int m=0; m<mathA.length; m++ ){
											mathArray[mathLen++] = mathA[m];
										}
									} else{
										mathArray[mathLen++] = 0x60000000 | ele.hashCode();
									}
								}
							} else {
								int[] mathA = Expression.getPostfixString_intArray(str);
								for( int m=0; m<mathA.length; m++ ){
									mathArray[mathLen++] = mathA[m];
								}
							}
						}
						// Cancels the mathLen++ after the switch, because this branch has already
						// advanced mathLen past every entry it wrote.
						--mathLen;
						break;
			    	}
			    	//不是函数调用时按运算符处理
		    	default:
		    		if( !Expression.isOperator(temp) ){
		    			System.out.println("生成算式出错！！！" + temp);
		    			return null;
		    		}
		    		// A full-width comma is turned into ',' so that both forms hash the same.
		    		if( temp.equals("，") ) temp = ",";
		    		mathArray[mathLen] = 0x60000000 | temp.hashCode();
		    		break;
	    		}
	    		
	    		mathLen++;
	    	}
	    	
	    	// Trims the shared buffer to the entries that were written.
	    	return (int[])newArray(mathArray, mathLen);
    	} catch(Exception e){
    		// A malformed number, a missing delimiter or a buffer overflow ends here, and the
    		// tokens already popped are not restored.
    		return null;
    	}
    }
    
    /**
     * 将数组复制为长度为 newArrayLen 的新数组
     */
    public static Object newArray(Object array, int newArrayLen) {
        Class<?> c = array.getClass();
        if (!c.isArray()) {
            // Non-array input gives null instead of a copy.
            return null;
        }
         
        Class<?> componentType = c.getComponentType(); 
        int length = Array.getLength(array);
 
        // 根据数组的元素类型和指定的新数组长度创建新数组 
        Object newArray = Array.newInstance(componentType, newArrayLen);
 
        // 将原数组的内容赋值到新数组中
        System.arraycopy(array, 0, newArray, 0, length < newArrayLen ? length : newArrayLen); 
        
        return newArray;
    }
    
    public static Object arrayGrow(Object array, int growLength){
    	return newArray(array, Array.getLength(array)+growLength);
    }
    
    public static Object arrayCopy(Object array){
    	return newArray(array, Array.getLength(array));
    }
	
	
}
