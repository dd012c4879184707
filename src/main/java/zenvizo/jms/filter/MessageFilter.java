package zenvizo.jms.filter;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import zenvizo.record.XmlUtility;
import zenvizo.util.FileContent;

/**
 * This class is responsible of the file selection in the case
 * it is specified by the message header.
 */
public class MessageFilter {
	/**
	 * A line is any run of characters ending in LF or CRLF; a final line with no terminator is not
	 * matched by this pattern and is handled separately.
	 */
	static Pattern linePat = Pattern.compile(".*\r?\n");
	public static Charset defaultCharset = Charset.forName("ISO-8859-1");
	/**
	 * Window size in bytes mapped per step while scanning a file for LINE_MATCH.
	 */
	public static int MAX_MEMORY_MAP = 64 * 1024;
	
	public static String match(String condition, File file) throws JMSException {
		return match(condition, file, defaultCharset);
	}
	
	/**
	 * Check if the file matches the condition.
	 * @param condition A boolean expression without alias on the file
	 * @param file The file to test for the condition
	 * @param charset The charset used for the file reading
	 * @return The matched pattern, or null if it not matches
	 * @throws JMSException if the condition has a bad syntax
	 */		
	public static String match(String condition, File file, Charset charset) 
		throws JMSException
	{
		FilterCondition fcond = new FilterCondition(condition);
		if(getDebug())
			System.err.println(fcond);
		return match(fcond, file, charset);
	}	
	
	/**
	 * Check if the file matches the condition. This form of the method make the work
	 * of the checking easier. The parsing of the condition string should
	 * only be done once for a file list. 
	 * @param cond A parsed condition 
	 * @param file The file to test for the condition
	 * @param charset The charset used for the file reading
	 * @return The matched pattern, or null if it not matches
	 * @throws JMSException if the condition cannot be verified 
	 */
	public static String match(FilterCondition cond, File file, Charset charset) 
		throws JMSException
	{			
		// Each case returns the matched text, or null when the file does not match.
		switch(cond.getType())
		{
		case FilterCondition.USER_CLASS:
			DestinationFileFilter filt = cond.getDestinationFileFilter();
			try{
				return filt.accepted(file);
			}
			catch(Throwable th){
				throw new JMSException(th.toString());
			}

		case FilterCondition.XML:		
			try{
				String xml = new String(FileContent.getContent(file));
				return XmlUtility.isXml(xml);
			}
			catch(IOException e){
				throw new JMSException(e.toString());
			}

		case FilterCondition.LINE_MATCH:
			Pattern pattern = cond.getPattern();
			// The pattern string length is used as the overlap between the windows of a line longer
			// than one window.
			int patLen = cond.getPatternString().length();
			int lineNum = cond.getLineNumber();
			
			CharsetDecoder decoder = charset.newDecoder();
			FileInputStream fis = null;
			FileChannel fc = null;
			String matchedSeq = null;
			try
			{				
				fis = new FileInputStream(file);	
				fc = fis.getChannel();
				int lines = 0;
				boolean cont = false;
				int pos = 0;
				// The size is cast to int, so file positions are treated as int values. An empty
				// file skips the loop and yields null.
				int fsz = (int)fc.size();
				while(pos < fsz)
				{	
					// Each new window starts where the line cut by the previous window begins or,
					// when that line filled the whole window, patLen characters back, so that a
					// match straddling the boundary can still be found.
					int sz = Math.min(fsz - pos, MAX_MEMORY_MAP);
					boolean last = pos + sz == fsz;
					MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 
						pos, sz);
					// The decoder comes from the charset argument, which defaults to ISO-8859-1.
					// Bytes of a character cut by the window end are left for the next window.
					CharBuffer cb = CharBuffer.allocate((int)(sz * decoder.maxCharsPerByte()) + 1);
					decoder.reset();
					CoderResult cr = decoder.decode(bb, cb, last);
					if(!cr.isError() && last)
						cr = decoder.flush(cb);
					if(cr.isError())
						cr.throwException();
					cb.flip();
					// We limit the line length with a pattern and use regex also for
					// the line parsering.
					Matcher lm = linePat.matcher(cb);
					Matcher pm = null;
					CharSequence cs = null;
					int end = 0;
					boolean noMore = false;
					if(cont)
						lines --;
					while(!noMore) 
					{
						boolean matched = lm.find();
						if(matched) {
							cs = lm.group();
							end = lm.end();
							lines ++;
						}
						else{
							// The text after the last terminator is treated as one more line,
							// unless the window ends exactly on a terminator or the next window
							// starts at that line.
							if(end == cb.limit() || (end > 0 && !last))
								break;
							else{
								noMore = true;
								cs = cb.subSequence(end, cb.limit());
								lines ++;								
							}
						}					
						// For "last line" conditions the scan only advances cs; the check happens
						// after the final window.
						if(lineNum == Integer.MAX_VALUE)
							continue;
						if(lineNum == -1 || lineNum == lines) {
							if(pm == null)
								pm = pattern.matcher(cs);
							else
								pm.reset(cs);
							if(pm.find()){
								matchedSeq = pm.group();
								System.out.print(file + ":" + lines + ":" + cs);
								break;
							}
							// Stops at the requested line number, or at the end of the window.
							if(lineNum == lines || end == cb.limit())
								break;
						}
					}
					if(last)
						pos = fsz;
					else{
						// Decoding again up to the cut gives its byte offset, whatever the charset; the
						// decoder stops before a character that does not fit, so a pair is never split.
						CharBuffer upTo = CharBuffer.allocate(end > 0 ? end : Math.max(0, cb.limit() - patLen));
						bb.rewind();
						decoder.reset();
						decoder.decode(bb, upTo, false);
						pos += bb.position();
					}
					cont = !last && end == 0;
					// Only once the whole file has been consumed is the last line seen, cs,
					// tested.
					if(pos == fsz && lineNum == Integer.MAX_VALUE){
						if(pm == null)
							pm = pattern.matcher(cs);
						else
							pm.reset(cs);
						if(pm.find())
							matchedSeq = pm.group();
					}
					if(matchedSeq != null)
					{
						System.out.print(file + ":" + lines + ":" + cs);
						return matchedSeq;
					}
				}
			}
			catch(Exception x){							
				// Every failure, including a malformed byte for the charset, is reported as a
				// JMSException.
				x.printStackTrace();	
				throw new JMSException(x.toString());
			}
			finally{
				try{fc.close();}catch(Exception xx){}			
				try{fis.close();}catch(Exception xx){}	
			}
			return matchedSeq;
				
		case FilterCondition.NAME_MATCH:	
			if(matchName(cond.getPattern(), file.getName()))
				return file.getName();
			else
				return null;
				
		case FilterCondition.SIZE_MATCH:	
			// Compares the byte length of the file with the required size.
			if(file.length() == Long.parseLong(cond.getPatternString()))
				return cond.getPatternString();
			else
				return null;				
			
		default:
			throw new InvalidSelectorException(cond.getLabel());
		}
	}

	/**
	 * Check if the file content matches the condition. 	
	 * @param condition A boolean expression without alias on the file
	 * @param content The file content to test for the condition
	 * @return The matched pattern, or null if it not matches
	 * @throws JMSException if the condition has a bad syntax
	 */	
	public static String match(String condition, String content) 
		throws JMSException
	{
		FilterCondition cond = new FilterCondition(condition);
		if(getDebug())
			System.err.println(cond);
		return match(cond, content);
	}

	/**
	 * Check if the file content matches the condition. This form of the method 
	 * make the work of the checking easier. The parsing of the condition string 
	 * should only be done once for a file list.
	 * @param cond A parsed condition
	 * @param content The file content to test for the condition
	 * @return The matched pattern, or null if it not matches
	 * @throws JMSException if the condition cannot be verified
	 */
	public static String match(FilterCondition cond, String content) 
		throws JMSException
	{			
		switch(cond.getType())
		{
		case FilterCondition.USER_CLASS:
			DestinationFileFilter filt = cond.getDestinationFileFilter();
			try{
				return filt.accepted(content);
			}
			catch(Throwable th){
				throw new JMSException(th.toString());
			}

		case FilterCondition.XML:
			return XmlUtility.isXml(content);

		case FilterCondition.LINE_MATCH:
			Pattern pattern = cond.getPattern();
			int lineNum = cond.getLineNumber();
			
			Matcher pm = null;
			// LineNumberReader.readLine strips LF, CR and CRLF, so patterns here never see line
			// terminators, unlike in the file-based scan.
			char[] chars = new char[content.length()];
			content.getChars(0, content.length(), chars, 0);
			LineNumberReader in = new LineNumberReader(
				new CharArrayReader(chars));	
			String line = null;
			String lastLine = null;
			int lines = 0;
			String matchedSeq = null;
			try
			{					
				while((line = in.readLine()) != null) 		 			
				{					
					lastLine = line;
					lines ++;					
					if(lineNum == Integer.MAX_VALUE)
						continue;
					if(lineNum == -1 || lineNum == lines) {
						if(pm == null)
							pm = pattern.matcher(line);
						else
							pm.reset(line);
						if(pm.find()){
							matchedSeq = pm.group();
							break;
						}
						if(lineNum == lines)
							break;
					}
				}
				// Empty content has no last line to check
				if(lineNum == Integer.MAX_VALUE && lastLine != null){
					if(pm == null)
						pm = pattern.matcher(lastLine);
					else
						pm.reset(lastLine);
					if(pm.find())
						matchedSeq = pm.group();
				}
			}
			catch(IOException iox){
				throw new JMSException(iox.toString());
			}
			finally{
				try{in.close();}catch(Exception cx){}
			}
			return matchedSeq;
				
		case FilterCondition.NAME_MATCH:	
			if(matchName(cond.getPattern(), content))
				return content;
			else
				return null;
				
		case FilterCondition.SIZE_MATCH:	
			// Here the length is counted in chars of the string, not bytes.
			if(content.length() == (int)Long.parseLong(cond.getPatternString()))
				return cond.getPatternString();
			else
				return null;				
			
		default:
			throw new InvalidSelectorException(cond.getLabel());
		}
	}
	
	public static boolean matchName(Pattern pattern, String name) 
		throws JMSException
	{
		// find() means a partial match is enough; anchors must be in the pattern, as the ones
		// unix-name and starts/ends produce.
		Matcher pm = pattern.matcher(name);
		return pm.find();
	}
	
	static boolean getDebug()
	{
		// Debug printing of parsed conditions is enabled by the system property
		// zenvizo.jms.debug.MessageFilter=true.
		String dbg = System.getProperty("zenvizo.jms.debug.MessageFilter");
		return "true".equals(dbg);
	}	
	
	/**
	 * Interactive tester: "cond <c>" sets the condition, "file <path>" matches on the file, and
	 * "text <path>" matches on its content read as ISO-8859-1.
	 */
	public static void main(String[] args)  throws Exception {
		String condition = null;	
		String line = null;
		
		System.setProperty("zenvizo.jms.debug.MessageFilter", "true");
		
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		
		System.out.print("cmd>");
		while((line = in.readLine()) != null) 
		{
			int sp = line.indexOf(" ");
			if(sp <= 0)
				System.out.println("huh ?");
			else
			{
				try
				{
					String matchOk = null;
					String command = line.substring(0, sp);
					String val = line.substring(sp + 1);
					
					if(command.equals("cond")){
						condition = new String(val);
						System.out.print("cmd>");
						continue;
					}				
					else if(command.equals("file"))
						matchOk = MessageFilter.match(condition, new File(val));
					
					else if(command.equals("text")){
						byte[] content = FileContent.getContent(val);
						String scont = new String(content, "ISO-8859-1");
						matchOk = MessageFilter.match(condition, scont);
					}
					else
						System.out.println("huh ? " + command);
					System.out.println("match : " + matchOk);					
				}
				catch(Exception x){
					x.printStackTrace();
				}
			}
			System.out.print("cmd>");
		}	
	}
}
