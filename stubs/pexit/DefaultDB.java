// Stand-in for the host program, which is not rebuilt: the record helpers the plug-in calls.
package pexit;

public class DefaultDB {
    /** The peer's key. */
    public static String toUser(Object[] peer) {
	return (String) peer[3];
    }
}
