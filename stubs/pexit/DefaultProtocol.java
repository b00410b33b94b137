// Stand-in for the host program, which is not rebuilt: its protocol helpers.
package pexit;

import java.util.Vector;

public class DefaultProtocol {
    private static final Vector plugins=new Vector();
    /** Element of a peer record that holds its trust level. */
    private static final int TRUST=10;

    /** A number per loaded plug-in, from 1 on. */
    public static synchronized int getSubprotocolNo(Object plugin) {
	if (!plugins.contains(plugin))
	    plugins.addElement(plugin);
	return plugins.indexOf(plugin)+1;
    }

    /** The peer's trust level, 0 when unset. */
    public static int getTrust(Object[] peer) {
	return Util.intValue(peer[TRUST]);
    }

    /** The local path for a name given by a peer: here the path as given. */
    public static String toLocal(String name, int trust, int subprotocol) {
	return name;
    }
}
