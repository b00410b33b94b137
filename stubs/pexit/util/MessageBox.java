// Stand-in for the host program, which is not rebuilt: its message boxes, on the console.
package pexit.util;

import pexit.Main;

public class MessageBox {
    /**
     * The password and its confirmation joined by "\n", or null at the end of input.
     */
    public static String password(java.awt.Frame frame, String title, String message, String value) {
	System.out.println(title+": "+message+", then again to confirm:");
	try {
	    String first=Main.in.readLine();
	    String second=first==null?null:Main.in.readLine();
	    return second==null?null:first+"\n"+second;
	} catch (java.io.IOException e) {
	    return null;
	}
    }

    public static void error(java.awt.Frame frame, String message) {
	System.out.println(message);
    }
}
