/*
 * Parses one page directive, such as <%@ page src_charset="UTF-8" %>, into a PageDirectiveNodeImpl
 * by passing the text between the opening three characters and the closing two, one character at a
 * time, to a state machine. The state lives in boolean flags that mark the current stage and in
 * one buffer that collects the directive name, then each attribute name and quoted value in turn.
 * parse() resets the state and sends each character by kind to a handler, which checks the flags,
 * keeps or skips the character and moves to the next stage. parse() then checks the final state.
 * Every error is raised as a SrcParseRtException carrying the file name and a line and column.
 */
package com.nornevik.maplecat.nsp.node;

import com.nornevik.maplecat.nsp.SrcParseRtException;

import java.io.PrintStream;

import jp.nihonsoft.util.LineColTrackingStringBufferReader;

/**
 * This is an automaton to parse the page directive and its attributes, e.g.,
 *
 * <pre>
 *     <%@ page src_charset="UTF-8" disallow_view_src="true" %>
 * </pre>
 *
 */
public class PageDirectiveNodeParser
{
    /**
     * True when almost no parsing has taken place.
     */
    boolean fg_before_read_page_directive_name = true;
    /**
     * Set while the characters of the directive name are collected; whitespace ends the name,
     * which must then equal "page". parse() calls reset() first, which clears this flag, so the
     * true given here never affects a parse.
     */
    boolean fg_read_page_directive_name = true;
    /**
     * Set after the directive name or a closing quote: whitespace is skipped and the next
     * name-start character opens an attribute name, so a="1"b="2" with no space between is
     * accepted.
     */
    boolean fg_before_read_attr_name = false;
    boolean fg_read_attr_name = false;
    /**
     * Set when whitespace ended an attribute name; only more whitespace or '=' may follow, so a
     * b="1" fails at b.
     */
    boolean fg_after_read_attr_name = false;


    /**
     * Set after '='; whitespace is skipped and a quote must come next, so an unquoted value such
     * as a=1 fails at 1.
     */
    boolean fg_before_read_attr_value = false;
    /**
     * Set from the opening to the closing quote; every character is then taken into the value as
     * it is.
     */
    boolean fg_read_attr_value = false;

    /**
     * These mark which quote opened the value: only the same quote closes it, and the other one is
     * kept as text, so a='say "hi"' stores say "hi".
     */
    boolean fg_in_attr_value_single_quote = false;
    boolean fg_in_attr_value_double_quote = false;

    /**
     * Created fresh by each parse(); an attribute is set on it each time the closing quote of a
     * value is read.
     */
    PageDirectiveNodeImpl curr_pageDirectiveNodeImpl = null;

    /**
     * The whole input, kept only to quote it in error messages.
     */
    StringBuffer src_strBuffer = null;

    /**
     * Collects the directive name, the attribute names and the attribute values.
     */
    StringBuffer curr_strBuffer = null;
    /**
     * Name of the attribute whose value is being read; set when the name ends at whitespace or
     * '='.
     */
    String curr_attr_name = "";
    String curr_file_name = "";
    /**
     * Built by each parse() from the given start position; supplies the characters and the line
     * and column used in errors.
     */
    LineColTrackingStringBufferReader strBufferReader = null;

    /**
     * Returns the machine to its start stage, where whitespace is skipped until the first letter
     * of the directive name, with an empty buffer; parse() sets the node, source and reader again
     * afterwards.
     */
    private void reset()
    {
        fg_before_read_page_directive_name = true;
        fg_read_page_directive_name = false;
        fg_read_attr_name = false;
        fg_before_read_attr_name = false;
        fg_after_read_attr_name = false;
        fg_read_attr_value = false;
        fg_before_read_attr_value = false;
        fg_in_attr_value_single_quote = false;
        fg_in_attr_value_double_quote = false;

        curr_pageDirectiveNodeImpl = null;

        src_strBuffer = null;

        curr_strBuffer = new StringBuffer();
        curr_attr_name = "";
        curr_file_name = "";
        strBufferReader = null;
    }

    /**
     * We NEED to know the line and col numbers where the input StringBuffer starts.
     * in relation to the whole text file.
     *
     * @param input the directive source
     * @param inputName the file name used in error reports
     * @param startLineNumber line number where the input starts
     * @param startColNumber column number where the input starts
     * @return the parsed directive node
     */
    public PageDirectiveNodeImpl parse(StringBuffer input, String inputName, int startLineNumber, int startColNumber)
    {
        int line_number = startLineNumber;
        int col_number = startColNumber;

        reset();

        /**
         * Make the reader to keep track of Line and Column number.
         * They are needed for meaningful error msg. in the exception.
         */
        strBufferReader = new LineColTrackingStringBufferReader(input, line_number, col_number);

        this.curr_file_name = inputName;

        src_strBuffer = input;
        int str_length = input.length();

        curr_pageDirectiveNodeImpl = new PageDirectiveNodeImpl();

        // The last two characters are not read.
        int buff_read_length = str_length - 2;

        try
        {
            // Skip the three leading characters of the directive.
            strBufferReader.read();
            strBufferReader.read();
            strBufferReader.read();

            char curr_char;
            // Trace for <%@ page a="b" %>, length 17: skipping three characters and leaving two
            // unread gives indices 3 to 14, that is " page a="b" ", read in turn.
            for( int i=3; i < buff_read_length; i++ )
            {
                curr_char = (char)strBufferReader.read();

                // Only whitespace, quotes and '=' have their own handlers, and every other
                // character goes to handleChar; each handler decides from the current flags
                // whether the character is skipped, kept, ends a token or is an error.
                switch( curr_char )
                {

                    case '\n':
                        handleLf();
                        break;
                    case '\r':
                        handleCr();
                        break;
                    case ' ':
                        handleSp();
                        break;
                    case '\t':
                        handleHt();
                        break;
                    case '\'':
                        handleSingleQuote();
                        break;
                    case '"':
                        handleDoubleQuote();
                        break;
                    case '=':
                        handleEquals();
                        break;
                    default:
                        handleChar(curr_char);

                }
            }//for

            // Input that ends right after the directive name, with no whitespace after it, leaves
            // this flag set. A whole directive, closed by "%>", that ends inside an attribute is
            // rejected as well; a first line that the directive continues past is not.
            if( fg_read_page_directive_name )
            {
                // Reached for <%@ page%>, where no whitespace ends the name, so the name is never
                // checked against "page". Whitespace-only input such as <%@ %> meets neither
                // condition and returns a node with no attributes, as does <%@ page %>.
                throwSrcParseRtException("Expecting directive attributes");
            }
            else if( input.toString().endsWith("%>")
                    && ( fg_read_attr_name || fg_after_read_attr_name || fg_before_read_attr_value || fg_read_attr_value ) )
            {
                throwSrcParseRtException("Incomplete attribute.");
            }
        }
        catch (SrcParseRtException spre)
        {
            // Caught first so parse errors pass through unchanged; the next clause wraps anything
            // else, such as a failure of the reader, in a RuntimeException.
            throw spre;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        return curr_pageDirectiveNodeImpl;
    }

    /**
     * The four whitespace handlers follow one rule: whitespace is skipped between tokens, kept
     * inside a quoted value, and ends the directive name or an attribute name. After either name
     * ends, the buffer is replaced so the next token starts empty.
     */
    private void handleCr()
    {
        if(
            fg_before_read_page_directive_name
                    ||
                    fg_before_read_attr_name
                    ||
                    fg_before_read_attr_value
                    ||
                    fg_after_read_attr_name
        )return;

        if( fg_in_attr_value_double_quote || fg_in_attr_value_single_quote )curr_strBuffer.append('\r');
        else
        if( fg_read_page_directive_name )
        {
            //Completed reading the page.
            fg_read_page_directive_name = false;
            fg_read_attr_name = false;
            fg_before_read_attr_name = true;

            // The name must be exactly "page", case-sensitive; "Page" is rejected.
            if(!curr_strBuffer.toString().equals("page"))
            {
                throwSrcParseRtException("Expecting \"page\".");
            }

            // Fresh buffer for the first attribute name; the directive name itself is not stored
            // on the node.
            curr_strBuffer = new StringBuffer();
        }
        else
        if( fg_read_attr_name )
        {
            //Completed reading the name.
            fg_read_attr_name = false;
            fg_after_read_attr_name = true;

            // Kept until '=' and the value follow; handleEquals then only changes the flags,
            // because the name is already complete.
            curr_attr_name = curr_strBuffer.toString();
            curr_strBuffer = new StringBuffer();
        }
        else
        {
            throwSrcParseRtExceptionWhileParsingCharStr("Carriage Return","Unexpected character.");
        }
    }

    /**
     * Same transitions as handleCr, for a line feed.
     */
    private void handleLf()
    {
        if(
            fg_before_read_page_directive_name
                    ||
                    fg_before_read_attr_name
                    ||
                    fg_before_read_attr_value
                    ||
                    fg_after_read_attr_name
        )return;

        if( fg_in_attr_value_double_quote || fg_in_attr_value_single_quote )curr_strBuffer.append('\n');
        else
        if( fg_read_page_directive_name )
        {
            //Completed reading the page.
            fg_read_page_directive_name = false;
            fg_read_attr_name = false;
            fg_before_read_attr_name = true;

            if(!curr_strBuffer.toString().equals("page"))
            {
                throwSrcParseRtException("Expecting \"page\".");
            }

            curr_strBuffer = new StringBuffer();
        }
        else
        if( fg_read_attr_name )
        {
            //Completed reading the name.
            fg_read_attr_name = false;
            fg_after_read_attr_name = true;

            curr_attr_name = curr_strBuffer.toString();
            curr_strBuffer = new StringBuffer();
        }
        else
        {
            throwSrcParseRtExceptionWhileParsingCharStr("Line Feed","Unexpected character.");
        }
    }

    /**
     * Same transitions as handleCr, for a tab.
     */
    private void handleHt()
    {
        if(
            fg_before_read_page_directive_name
                    ||
                    fg_before_read_attr_name
                    ||
                    fg_before_read_attr_value
                    ||
                    fg_after_read_attr_name
        )return;

        if( fg_in_attr_value_double_quote || fg_in_attr_value_single_quote )curr_strBuffer.append('\t');
        else
        if( fg_read_page_directive_name )
        {
            //Completed reading the page.
            fg_read_page_directive_name = false;
            fg_read_attr_name = false;
            fg_before_read_attr_name = true;

            if(!curr_strBuffer.toString().equals("page"))
            {
                throwSrcParseRtException("Expecting \"page\".");
            }

            curr_strBuffer = new StringBuffer();
        }
        else
        if( fg_read_attr_name )
        {
            //Completed reading the name.
            fg_read_attr_name = false;
            fg_after_read_attr_name = true;

            curr_attr_name = curr_strBuffer.toString();
            curr_strBuffer = new StringBuffer();
        }
        else
        {
            throwSrcParseRtExceptionWhileParsingCharStr("Horizontal Tab","Unexpected character.");
        }
    }

    /**
     * Same transitions as handleCr, for a space.
     */
    private void handleSp()
    {
        if(
                fg_before_read_page_directive_name
                        ||
                        fg_before_read_attr_name
                        ||
                        fg_before_read_attr_value
                        ||
                        fg_after_read_attr_name
        )return;

        if( fg_in_attr_value_double_quote || fg_in_attr_value_single_quote )curr_strBuffer.append(' ');
        else
        if( fg_read_page_directive_name )
        {
            //Completed reading the page.
            fg_read_page_directive_name = false;
            fg_read_attr_name = false;
            fg_before_read_attr_name = true;

            if(!curr_strBuffer.toString().equals("page"))
            {
                throwSrcParseRtException("Expecting \"page\".");
            }

            curr_strBuffer = new StringBuffer();
        }
        else
        if( fg_read_attr_name )
        {
            //Completed reading the name.
            fg_read_attr_name = false;
            fg_after_read_attr_name = true;

            curr_attr_name = curr_strBuffer.toString();
            curr_strBuffer = new StringBuffer();
        }
        else
        {
            throwSrcParseRtExceptionWhileParsingCharStr("Space","Unexpected character.");
        }
    }

    /**
     * '=' is text inside a quoted value, ends an attribute name written with no space before it
     * (a="1"), or follows a name already ended by whitespace (a ="1"). Anywhere else it is an
     * error, including right after the directive name (page=) or as a second '=' (a==).
     */
    private void handleEquals()
    {

        if( fg_in_attr_value_double_quote || fg_in_attr_value_single_quote )curr_strBuffer.append('=');

        else if( fg_read_attr_name )
        {
            fg_read_attr_name = false;
            fg_after_read_attr_name = false;
            fg_before_read_attr_value = true;

            curr_attr_name = curr_strBuffer.toString();
            curr_strBuffer = new StringBuffer();
        }
        else if( fg_after_read_attr_name )
        {
            fg_after_read_attr_name = false;
            fg_before_read_attr_value = true;
        }
        else
        {
            throwSrcParseRtExceptionWhileParsingCharStr("=","Unexpected character.");
        }
    }

    /**
     * Opens a value after '=', or closes a value opened by the same quote and stores it on the
     * node, or is plain text inside a double-quoted value; anywhere else it is an error, so a
     * quote cannot start a name.
     */
    private void handleSingleQuote()
    {
        if( fg_in_attr_value_double_quote )
        {
            //It is just part of the attribute value.
            curr_strBuffer.append('\'');
        }
        else if( fg_before_read_attr_value )
        {
            //we are going to read a new attr value.
            fg_before_read_attr_value = false;
            fg_read_attr_value = true;
            fg_in_attr_value_single_quote = true;
        }
        else if( fg_read_attr_value )
        {
            //We are at the end of the attr value.
            fg_read_attr_value = false;
            fg_in_attr_value_single_quote = false;
            fg_before_read_attr_name = true;

            // Empty quotes store an empty string, since the buffer was replaced when the name
            // ended.
            curr_pageDirectiveNodeImpl.setAttribute(curr_attr_name, curr_strBuffer.toString());
            curr_strBuffer = new StringBuffer();
        }
        else
        {
            throwSrcParseRtExceptionWhileParsingCharStr("\'","Unexpected character.");
        }
    }

    /**
     * Mirror of handleSingleQuote with the two quotes swapped.
     */
    private void handleDoubleQuote()
    {
        if( fg_in_attr_value_single_quote )
        {
            //It is just part of the attribute value.
            curr_strBuffer.append('"');
        }
        else if( fg_before_read_attr_value )
        {
            //we are going to read a new attr value.
            fg_before_read_attr_value = false;
            fg_read_attr_value = true;
            fg_in_attr_value_double_quote = true;
        }
        else if( fg_read_attr_value )
        {
            //We are at the end of the attr value.
            fg_read_attr_value = false;
            fg_in_attr_value_double_quote = false;
            fg_before_read_attr_name = true;

            curr_pageDirectiveNodeImpl.setAttribute(curr_attr_name, curr_strBuffer.toString());
            curr_strBuffer = new StringBuffer();
        }
        else
        {
            throwSrcParseRtExceptionWhileParsingCharStr("\"","Unexpected character.");
        }
    }

    /**
     * Handles every character that is not whitespace, a quote or '='. Inside a value any character
     * is kept; inside a name only letters, digits and '_' pass; before a name the character must
     * be a letter or '_' and opens the name; after a finished name or after '=' it is an error.
     */
    private void handleChar(char c)
    {
        if( fg_read_attr_value )
        {
            curr_strBuffer.append(c);
            return;
        }

        if( fg_read_attr_name || fg_read_page_directive_name )
        {
            if(isAllowedCharForName(c))
            {
                curr_strBuffer.append(c);
            }
            else
            {
                throwSrcParseRtExceptionWhileParsingCharStr(c+"", "Character not allowed.");
            }
            return;
        }

        if( fg_before_read_page_directive_name )
        {
            fg_before_read_page_directive_name = false;
            fg_read_page_directive_name = true;

            if(isAllowedCharForStartingName(c))
            {
                curr_strBuffer.append(c);
            }
            else
            {
                throwSrcParseRtExceptionWhileParsingCharStr(c+"", "Character not allowed.");
            }
            return;
        }
        else if( fg_before_read_attr_name )
        {
            //This is the start of reading a name of an attribute.
            fg_before_read_attr_name = false;
            fg_read_attr_name = true;

            if(isAllowedCharForStartingName(c))
            {
                curr_strBuffer.append(c);
            }
            else
            {
                throwSrcParseRtExceptionWhileParsingCharStr(c+"", "Character not allowed.");
            }
            return;
        }
        else
        {
            throwSrcParseRtExceptionWhileParsingCharStr(c + "", "Unexpected character.");
            return;
        }
    }

    /**
     * ASCII letters, digits and '_' only; a '-' as in src-charset, or any non-ASCII letter, is
     * rejected.
     */
    public boolean isAllowedCharForName(char c)
    {
        boolean result = false;
        if(c >='a' && c <= 'z')result = true;
        else if(c >='A' && c <= 'Z')result = true;
        else if(c >= '0' && c <= '9')result = true;
        else if(c == '_')result = true;

        return result;
    }

    /**
     * Same set without digits, so a name such as 2nd is rejected at its first character.
     */
    public boolean isAllowedCharForStartingName(char c)
    {
        boolean result = false;
        if(c >='a' && c <= 'z')result = true;
        else if(c >='A' && c <= 'Z')result = true;
        else if(c == '_')result = true;

        return result;
    }

    /**
     * Builds a long message with the character, the reader's previous-character line and column
     * and the whole directive source, plus a short message with only the character and reason;
     * both go into the exception with the file name and position.
     */
    private void throwSrcParseRtExceptionWhileParsingCharStr(String charStr, String reason)
    {
        String exception_msg = "Page directive parse exception while parsing '" + charStr  + "' " +
                "at line " + strBufferReader.getPreviousCharLineNumber() + " char_col(" + strBufferReader.getPreviousCharColNumber() + ") " +
                "near =>| " + src_strBuffer.toString() + " |<=  " +
                "Reason: " + reason;

        String simple_msg = "Page directive parse exception while parsing '" + charStr  + "'. " +
                "Reason: " + reason;

        throw new SrcParseRtException(exception_msg, simple_msg, this.curr_file_name, strBufferReader.getPreviousCharLineNumber(),strBufferReader.getPreviousCharColNumber() );
    }

    /**
     * Same as throwSrcParseRtExceptionWhileParsingCharStr but with no character named; used by the
     * name check and by the checks after the loop.
     */
    private void throwSrcParseRtException(String reason)
    {
        String exception_msg = "Page directive parse exception " +
                "at line " + strBufferReader.getPreviousCharLineNumber() + " char_col(" + strBufferReader.getPreviousCharColNumber() + ") " +
                "near =>| " + src_strBuffer.toString() + " |<=  " +
                "Reason: " + reason;

        String simple_msg = "Page directive parse exception. " +
                "Reason: " + reason;

        throw new SrcParseRtException(exception_msg, simple_msg, this.curr_file_name, strBufferReader.getPreviousCharLineNumber() ,strBufferReader.getPreviousCharColNumber());
    }

    /**
     * Prints the nine state flags; main calls it on failure to show the stage where the machine
     * stopped.
     */
    public void printState(PrintStream outStream)
    {
        outStream.println("fg_before_read_page_directive_name="+this.fg_before_read_page_directive_name);
        outStream.println("fg_read_page_directive_name="+this.fg_read_page_directive_name);
        outStream.println("fg_before_read_attr_name="+this.fg_before_read_attr_name);
        outStream.println("fg_read_attr_name="+this.fg_read_attr_name);
        outStream.println("fg_after_read_attr_name="+this.fg_after_read_attr_name);
        outStream.println("fg_before_read_attr_value="+this.fg_before_read_attr_value);
        outStream.println("fg_read_attr_value="+this.fg_read_attr_value);
        outStream.println("fg_in_attr_value_single_quote="+this.fg_in_attr_value_single_quote);
        outStream.println("fg_in_attr_value_double_quote="+this.fg_in_attr_value_double_quote);
    }

    public static void main(String[] args)
    {
        String source = "<%@ page src_charset=\"UTF-8\" content_type=\"text/html; charset=UTF-8\" %>";
        PageDirectiveNodeParser pageDirectiveNodeParser = new PageDirectiveNodeParser();
        try
        {
            PageDirectiveNodeImpl pageDirectiveNodeImpl =
                    pageDirectiveNodeParser.parse(new StringBuffer(source),"test", 1, 0);
            pageDirectiveNodeImpl.printTreeVerb(System.out);
            System.out.println("content_type: " + pageDirectiveNodeImpl.getAttribute("content_type"));
        }
        catch(Exception e)
        {
            pageDirectiveNodeParser.printState(System.out);
            e.printStackTrace();
        }
    }
}
