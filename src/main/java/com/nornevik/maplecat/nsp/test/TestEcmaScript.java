/*
 * Runs FESI scripts that have the BasicIO, JavaAccess and Database extensions loaded, through two
 * separate entry points. service exposes an output stream, HTML-escaped request fields and
 * database settings as script globals, then runs one script that prints the request and each row
 * of a SELECT on item into the HTTP response. main reads a Shift_JIS file, turns it into escape
 * sequences for a script string literal, builds strings across several evals and prints the global
 * members. It then runs the same query to standard output and finishes with a small branching
 * script. Both read the database URL, user and password from testecmascript.* system properties,
 * falling back to defaults.
 */
package com.nornevik.maplecat.nsp.test;

import FESI.Data.ESObject;
import FESI.Data.JSGlobalWrapper;
import FESI.Interpreter.Evaluator;
import FESI.jslib.JSGlobalObject;

import com.nornevik.maplecat.weblet.FirecatWebletOutputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;

import jp.nihonsoft.util.ObjAttrContext;
import jp.nihonsoft.util.unicode.UnicodeUtils;

import org.w3c.www.http.HttpRequestMessage;
import org.w3c.www.http.HttpRequestTarget;

public class TestEcmaScript
{
	public void service(HttpRequestMessage httpRequestMessage,
			InputStream serverRequestInputStream,
			OutputStream serverReponseOutputStream)
	{
		Evaluator globalEvaluator = null;
		JSGlobalObject global = null;
		ObjAttrContext objContext = new ObjAttrContext();
    	objContext.setAttr("str0", "say: ");

    	// Class names loaded by addMandatoryExtension; the Database extension provides the
    	// Database class that the scripts construct.
    	String [] extensions = {"FESI.Extensions.BasicIO", "FESI.Extensions.JavaAccess", "FESI.Extensions.Database"};

    	// Script output is buffered in this stream and reaches the response through the script's
    	// final resOut.flush(), or, on an error, through the flush after the error text.
    	FirecatWebletOutputStream resOut = new FirecatWebletOutputStream(serverReponseOutputStream,
    			FirecatWebletOutputStream.DEFAULT_BUFFER_SIZE);

		try
		{
			globalEvaluator = new Evaluator();
	    	// The wrapper gives the setMember and eval calls below access to this evaluator's
	    	// global object, so every eval sees the members set before it.
	    	global = new JSGlobalWrapper(globalEvaluator.getGlobalObject(), globalEvaluator);

	    	for(int i = 0; i < extensions.length; i++)
	    	{
	    		// Extensions must be added before the eval, since the script uses Database.
	    		globalEvaluator.addMandatoryExtension(extensions[i]);
	    	} // for(int i = 0; i < extensions.length; i++)

	    	global.setMember("resOut", resOut);
	    	// The database and its account are settings, as in main.
	    	global.setMember("dbUrl", System.getProperty("testecmascript.db_url", "jdbc:postgresql://192.168.168.74:5432/shop_db_1"));
	    	global.setMember("dbUser", System.getProperty("testecmascript.db_user", "postgres"));
	    	global.setMember("dbPassword", System.getProperty("testecmascript.db_password", ""));

	    	global.setMember("httpRequestMessage", httpRequestMessage);
	    	// These values are written into HTML by the script, so they are escaped first; a null
	    	// value becomes the text "null".
	    	global.setMember("requestMethod", escapeHtml(httpRequestMessage.getMethod()));
	    	global.setMember("requestTarget", escapeHtml(HttpRequestTarget.getTarget(httpRequestMessage)));
	    	global.setMember("requestVersion", escapeHtml(httpRequestMessage.getVersion()));

	    	// resOut.flush() is the script's last statement, so a failure earlier in the script
	    	// leaves the output to the flush in the catch block.
	    	global.eval("resOut.println(\"Hello World!!\" + \"<br />\");\n" +
	    			"resOut.println(\"Date:\" + new Date() + \"<br />\");\n" +
	    			"resOut.println(\"Method:\" + requestMethod + \"<br />\");\n" +
	    			"resOut.println(\"Uri:\" + requestTarget + \"<br />\");\n" +
	    			"resOut.println(\"Protocol:\" + requestVersion + \"<br />\");\n" +
	    			"resOut.println(\"Content-Length:\" + httpRequestMessage.getContentLength() + \"<br />\");\n" +
	    			"db = new Database(\"org.postgresql.Driver\");\n" + 
	    			"db.connect(dbUrl, dbUser, dbPassword);\n" + 
	    			"result = db.executeRetrieval(\"SELECT * FROM item\");\n" + 
	    			"resOut.println(\"<b>Query Start:</b><br />\");\n" + 
	    			"while(result.next())\n" + 
	    			"{\n" + 
	    			"for(c in result)\n" + 
	    			"resOut.print(result.getColumnItem(c) + \" \");\n" + 
	    			"resOut.println(\"<br />\");\n" + 
	    			"} // while(result.next())\n" + 
	    			"resOut.println(\"<b>Query Done.</b><br />\");\n" + 
	    			"resOut.flush();");

		} //try
    	catch(Exception jse)
    	{
    		// Any failure, including a script error, is printed to the console, and the response
    		// gets what the script printed so far and the error text.
    		jse.printStackTrace();
    		// println and flush can throw IOException, which the catch block itself has to handle.
    		try
    		{
    			// getMessage may be null, which escapeHtml turns into "null", giving
    			// "<b>Error:</b> null<br />".
    			resOut.println("<b>Error:</b> " + escapeHtml(jse.getMessage()) + "<br />");
    			resOut.flush();
    		}
    		catch(IOException ioe)
    		{
    			ioe.printStackTrace();
    		}
    	} // catch(Exception e)
	} // service(HttpRequestMessage httpRequestMessage,
	  // InputStream serverRequestInputStream,
	  // OutputStream serverReponseOutputStream)

	private static String escapeHtml(String text)
	{
		// Matches what string concatenation prints for null.
		if(text == null)
		{
			return "null";
		}
		// The initial capacity is the input length, and escaped characters grow the buffer past
		// it. For example, "a<b" (3 chars) becomes "a&lt;b" (6 chars).
		StringBuffer sb = new StringBuffer(text.length());
		for(int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			// Only these five characters are replaced. For example, it's becomes it&#39;s, and
			// every other character is copied as is.
			switch(ch)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	  
	// The main() method
	public static void main(String [] args)
	{
		Evaluator globalEvaluator = null;
		JSGlobalObject global = null;
		ObjAttrContext objContext = new ObjAttrContext();
    	objContext.setAttr("str0", "say: ");

    	// The same extensions as service, so the Database class is available below.
    	String [] extensions = {"FESI.Extensions.BasicIO", "FESI.Extensions.JavaAccess", "FESI.Extensions.Database"};

		try
		{
			globalEvaluator = new Evaluator();
	    	global = new JSGlobalWrapper(globalEvaluator.getGlobalObject(), globalEvaluator);

	    	for(int i = 0; i < extensions.length; i++)
	    	{
	    		globalEvaluator.addMandatoryExtension(extensions[i]);
	    	} // for(int i = 0; i < extensions.length; i++)

	    	// With JavaAccess, scripts call the PrintStream's print and println on stdOut
	    	// directly.
	    	global.setMember("stdOut", System.out);

	    	global.setMember("objContext", objContext);
	    	global.setMember("str1",
	    			"Hello " +
        			"\u3053\u306E\u5EA6\u306F\u3001" +
        			"SHOP.EXAMPLE" + 
        			"\u3067\u306E\u304A\u8CB7\u3044\u7269" +
        			"\u3042\u308A\u304C\u3068\u3046"
        			+
        			"\u3054\u3056\u3044\u307E\u3059\u3002");

        	// The file (the first argument, else -Dtestecmascript.index_htm) is decoded as Shift_JIS
        	// and read one char at a time until read() returns -1.
        	FileInputStream fileInputStream = new FileInputStream((args.length > 0) ? args[0]
        			: System.getProperty("testecmascript.index_htm", "/home/worker/Desktop/index.htm"));
        	StringBuffer strBuffer = new StringBuffer();
        	try
        	{
        	InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "Shift_JIS");
        	int read_char = 0;

        	while((read_char = inputStreamReader.read()) != -1)
        	{
        		strBuffer.append((char) read_char);
        	} // while((read_char = inputStreamReader.read()) != -1)
        	}
        	finally
        	{
        		// The stream is closed even when decoding or reading throws.
        		fileInputStream.close();
        	}

        	// The result is placed between double quotes in the script at the eval below.
        	String escaped_str = new String(UnicodeUtils.encodeToJsUnicodeEscapeSequence(strBuffer));
        	System.out.println("unescaped str: \ufeff\u7e3a\u3085\uff4a\u7e3a\u5f8c\u2192\u7e3a\ufffd\uff03\u7e3a\u60b6\uff1e\u7e3a\uff7e\u7e3a\u5436\ufffd");
        	System.out.println("unescaped str: \u7e3a\u3085\uff4a\u7e3a\u5f8c\u2192\u7e3a\ufffd\uff03\u7e3a\u60b6\uff1e\u7e3a\uff7e\u7e3a\u5436\ufffd");
        	System.out.println("unescaped str: ￥ありがとうございます。");
	    	global.eval("var str2 = \"'World!'" + 
	    			escaped_str + 
	    			"\";");
	    	// str3 joins objContext's "str0" attribute, "say: ", with str1, a space, str2 and
	    	// "!!".
	    	global.eval("var str3 = objContext.getAttr(\"str0\") + " + 
	    			" str1 + \" \" + str2 + \"!!\";");

	    	global.eval("java.lang.System.out.println(\"Don't \");");
	    	System.out.println(global.getMember("str3"));



	    	// Now display the global members:
	        ESObject globalObject = globalEvaluator.getGlobalObject();
	        // Lists the global object's properties after the evals above, so the variables they
	        // declared are among them.
	        Enumeration properties = globalObject.getProperties();

	        System.out.println("\nAvailable members:");
	    	while (properties.hasMoreElements())
	    	{
	    	    System.out.println(properties.nextElement());
	    	} // while (properties.hasMoreElements())



	    	// Each eval runs against the same global object, so db and result persist between
	    	// these calls.
	    	global.eval("db = new Database(\"org.postgresql.Driver\");");
	    	global.setMember("dbUser", System.getProperty("testecmascript.db_user", "postgres"));
	    	global.setMember("dbPassword", System.getProperty("testecmascript.db_password", ""));
	    	// The URL becomes a double-quoted script literal, so it must not contain a double
	    	// quote or backslash.
	    	global.eval("db.connect(\"" + System.getProperty("testecmascript.db_url", "jdbc:postgresql://192.168.168.74:5432/shop_db_1") + "\", dbUser, dbPassword);");
	    	global.eval("result = db.executeRetrieval(\"SELECT * FROM item\");");
	    	// Each row that next() yields prints every property enumerated on result through
	    	// getColumnItem, then a line break.
	    	global.eval("while(result.next())" +
	    			"{" +
	    			"for(c in result)" +
	    			"stdOut.print(result.getColumnItem(c) + \" \");" +
	    			"stdOut.println();" +
	    			"} // while(result.next())");

	    	// With a = 1 and b = 2, c is 3, so the test c > 3 is false and "c <= 3" is printed.
	    	global.eval("var a = 1;\r\n" +
	    			"var b = 2;\r\n" +
	    			"var c = a + b;\r\n" +
	    			"if(c > 3)\r\n" +
	    			"{\r\n" +
	    			"stdOut.println(\"c > 3\");\r\n" +
	    			"}\r\n" +
	    			"else\r\n" +
	    			"{\r\n" +
	    			"stdOut.println(\"c <= 3\");\r\n" +
	    			"}\r\n");
		} //try
    	catch(Exception jse)
    	{
    		// The first exception ends main, so the evals after it do not run.
    		jse.printStackTrace();
    	} // catch(Exception e)
	} // main(String [] args)
} // public class TestEcmaScript
