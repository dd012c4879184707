package zenvizo.jms.filter;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.jms.InvalidSelectorException;

/**
 * This class represents a parsed condition founded in the message header used
 * in the filtering.
 */  
public class FilterCondition {
	/**
	 * Type codes stored in type; match() switches on them, and an unrecognised label leaves type
	 * at 0 so match() throws InvalidSelectorException.
	 */
	public static final int USER_CLASS = 1;
	public static final int XML = 2;
	public static final int FORMULA = 3;
	public static final int LINE_MATCH = 4;
	public static final int NAME_MATCH = 5;
	public static final int SIZE_MATCH = 6;	
	/**
	 * Characters escaped with a backslash inside a [...] class of a unix-name pattern.
	 */
	public final static String escIn = "[]\\*.{}+^&?"; 
	/**
	 * Characters escaped outside a class; '*', '?' and '[' are left out because toRegex translates
	 * them itself.
	 */
	public final static String escOut = "\\.{}+^&()|$";
		
	int type;
	
	String label;
	String condition;
	String patternString;
	Pattern pattern;
	int lineNumber = -1;
	DestinationFileFilter filt;	
	
	/**
	 * Builds the condition object by parsing the condition string that is a 
	 * parameter of the method.
	 * @param condition The condition string.
	 * @throws InvalidSelectorException If the condition cannot be parsed	  
	 */
	public FilterCondition(String condition) throws InvalidSelectorException 
	{
		// Only the first '=' splits label from pattern, so the pattern itself may contain '='.
		this.condition = new String(condition);		
		
		int pos = condition.indexOf("=");
		if(pos < 0){
			throw new InvalidSelectorException(condition);
		}
		label = condition.substring(0, pos);
		try
		{
			patternString = condition.substring(pos + 1);
		}
		catch(Exception x){
			throw new InvalidSelectorException(condition + ": " + x.getMessage());		
		}
		// toRegex must run before normalizeLabel because it keys on the raw label ("starts",
		// "ends", "unix-name"); after normalizing, those labels no longer exist.
		patternString = toRegex(patternString, label);
		label = normalizeLabel(label);
		
		// Extract the pattern to be match
		if("name".equals(label)){
			type = NAME_MATCH;
			try{
				pattern = Pattern.compile(patternString);
			}
			catch(PatternSyntaxException x){
				throw new InvalidSelectorException(patternString + ": " + x.getMessage());
			}
		}
		else if(label.equals("xml")){
			type = XML;
		}
		else if(label.equals("size")){
			// The value is parsed here only to reject a non-numeric size early; match() parses it
			// again each time.
			type = SIZE_MATCH;		
			try{
				Long.parseLong(patternString);
			}
			catch(Exception x){
				throw new InvalidSelectorException(x.toString());
			}
		}
		else if(label.equals("class")){
			try
			{
				// The class needs a public no-argument constructor and must implement
				// DestinationFileFilter; any failure, including a ClassCastException, becomes an
				// InvalidSelectorException.
				Class filtClass = Class.forName(patternString);
				filt = (DestinationFileFilter)filtClass.newInstance();
			}
			catch(Throwable th){
				throw new InvalidSelectorException(th.toString());
			}
			type = USER_CLASS;
		}
		else if(label.startsWith("line:")){		
			type = LINE_MATCH;
			try{
				pattern = Pattern.compile(patternString);
			}
			catch(PatternSyntaxException x){
				throw new InvalidSelectorException(patternString);
			}
			// "line:" and "line:*" give -1 (any line), "line:$" gives Integer.MAX_VALUE (last
			// line), and "line:n" needs n >= 1.
			int sep = label.indexOf(":");
			if(sep == label.length() - 1){
				lineNumber = -1;
			}
			else{
				String num = label.substring(sep + 1);
				if(num.equals("$"))
					lineNumber = Integer.MAX_VALUE;	
				else if(num.equals("*"))
					lineNumber = -1;
				else{
					try
					{
						lineNumber = Integer.parseInt(num);
					}
					catch(Exception x){
						throw new InvalidSelectorException(x.toString());				
					}
					if(lineNumber <= 0)
						throw new InvalidSelectorException(label);
				}
			}
		}
	}
	
	/**
	 * Converts the selector string to a regex pattern string.
	 * @param pat The pattern within the selector
	 * @param label The criteria
	 * @return A regex pattern string
	 */	
	String toRegex(String pat, String label)
	{
		// "starts=abc" becomes "^abc" and is later checked against line 1 only.
		if("starts".equals(label)){	
			StringBuffer sb = new StringBuffer("^");
			sb.append(pat);
			pat = sb.toString();
		}
		else if("ends".equals(label)){
			StringBuffer sb = new StringBuffer(pat);
			sb.append("$");
			pat = sb.toString();
		}
		else if("unix-name".equals(label)) {
			StringBuffer sb = new StringBuffer();
			int len = pat.length();
			boolean in = false;
			boolean esc = false;
		
			for (int i = 0; i < len; i++) {
				char c = pat.charAt(i);
				if(in) {
					if (c == ']') {
						sb.append(c);
						sb.append("{1}");
						in = false;
					} 
					else if(escIn.indexOf(Character.toString(c)) != -1){
						sb.append("\\").append(c);
					} 
					else
						sb.append(c);				
				} 
				else {
					if(c == '[') {
					   sb.append(c);
					   in = true;
					} 
					else if(c == '*')
						sb.append(".*");
					else if(c == '?')
						sb.append(".{1}");					
					else{					
						if(escOut.indexOf(Character.toString(c)) != -1)
							sb.append("\\").append(c);
						else
							sb.append(c);
					}
				}
			}
			pat = sb.toString();
		}
		return pat;		
	}

	/**
	 * Converts the label criteria to a normalized label format.
	 * @param label The criteria
	 * @return The normalized criteria
	 */		
	String normalizeLabel(String label){
		if("unix-name".equals(label))
			label = "name";
		else if("starts".equals(label))
			label = "line:1";	
		else if("ends".equals(label))
			label = "line:$";		
		else if("content".equals(label))
			label = "line:*";				
		return label;
	}	

	public int getType() {
		return type;
	}
	
	public String getCondition() {
		return condition;
	}
	
	public String getPatternString(){
		return patternString;
	}
	
	public Pattern getPattern(){
		return pattern;
	}
	
	public int getLineNumber(){
		return lineNumber;
	}
	
	public String getLabel(){
		return label;
	}
	
	public DestinationFileFilter getDestinationFileFilter() {
		return filt;
	}
	
	/**
	 * Allow to know if the message filter has to consider the content
	 * @return True if the content has to be taken in account
	 */	
	public boolean isContentNeeded(){
		// Every label other than name and size, including xml, class and line labels, needs the
		// file body to be read.
		if(!label.startsWith("name") 
			&& !label.startsWith("size"))
			return true;
		return false;	
	}		
	
	public String toString(){
		StringBuffer sb = new StringBuffer("FilterCondition label [");
		sb.append(label).append("] type ").append(type);
		sb.append(" where [").append(condition).append("] pattern [");
		sb.append(patternString).append("] line number ").append(lineNumber);
		return sb.toString();
	}	
}
