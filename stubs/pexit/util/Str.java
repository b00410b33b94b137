// Stand-in for the host program, which is not rebuilt: its string helper.
package pexit.util;

import java.util.StringTokenizer;

public class Str {
    private final String text;
    private final String delimiters;

    public Str(String text, String delimiters) {
	this.text=text;
	this.delimiters=delimiters;
    }

    /** The tokens between delimiters. */
    public String[] getTokens() {
	StringTokenizer st=new StringTokenizer(text, delimiters);
	String[] ret=new String[st.countTokens()];
	for (int i=0; i<ret.length; i++)
	    ret[i]=st.nextToken();
	return ret;
    }
}
