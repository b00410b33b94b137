// Stand-in for the host program, which is not rebuilt: its database, kept in memory.
package pexit;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Tables of records keyed by table number (0 parameters, 2 peers, 6 zones); a record is an
 * Object[] of SIZE elements.
 */
public class DB {
    public static final int SIZE=20;
    /** Element that holds a record's flag bits; the plug-in does not use it. */
    private static final int FLAGS=2;

    private final Hashtable tables=new Hashtable();
    private int nextKey=1;

    private synchronized Vector table(int no) {
	Vector t=(Vector) tables.get(new Integer(no));
	if (t==null) {
	    t=new Vector();
	    tables.put(new Integer(no), t);
	}
	return t;
    }

    public Object[] newRecord(int id) {
	return new Object[SIZE];
    }

    public Object[] newRecord(String zonePath) {
	return new Object[SIZE];
    }

    public Object[] newChildZone(Object[] parent, boolean chat) {
	return new Object[SIZE];
    }

    public void addRecord(int table, Object[] rec) {
	table(table).addElement(rec);
    }

    public void deleteRecord(int table, Object[] rec) {
	table(table).removeElement(rec);
    }

    /**
     * The records that meet every condition, in the order they were added, at most max of them
     * (-1: all), the first start of them skipped.
     */
    public Vector query(int table, QueryField[] conds, int max, int start) {
	Vector ret=new Vector();
	Object[] recs=table(table).toArray();
	for (int i=0; i<recs.length && ret.size()!=max; i++) {
	    Object[] rec=(Object[]) recs[i];
	    boolean ok=true;
	    for (int c=0; ok && c<conds.length; c++)
		ok=conds[c].matches(rec);
	    if (ok && start--<=0)
		ret.addElement(rec);
	}
	return ret;
    }

    private Object[] first(int table, QueryField[] conds) {
	Vector v=query(table, conds, 1, 0);
	return v.size()>0?(Object[]) v.elementAt(0):null;
    }

    public Object[] getZone(String path) {
	return first(6, new QueryField[] {new QueryField(3, 24, path)});
    }

    public Object[] getPeer(String key) {
	return first(2, new QueryField[] {new QueryField(3, 24, key)});
    }

    /**
     * The peer of that subprotocol whose element 4 equals user, else null.
     */
    public Object[] getPeer(int subprotocol, String name, String user, boolean a, boolean b, boolean c) {
	return first(2, new QueryField[] {new QueryField(9, 25, new Integer(subprotocol)), new QueryField(4, 24, user)});
    }

    /**
     * The peer found as above, or else a new one stored in table 2 with a key of its own.
     */
    public synchronized Object[] getPeer(int subprotocol, String name, String user) {
	Object[] rec=user==null?null:getPeer(subprotocol, name, user, false, false, false);
	if (rec==null) {
	    rec=new Object[SIZE];
	    rec[3]="peer"+(nextKey++);
	    rec[4]=user;
	    rec[5]=name;
	    rec[9]=new Integer(subprotocol);
	    addRecord(2, rec);
	}
	return rec;
    }

    public static int getFlag(Object[] rec, int bit) {
	return (int) (Util.longValue(rec[FLAGS])>>bit)&1;
    }

    public static void setFlag(Object[] rec, int bit, int value) {
	long flags=Util.longValue(rec[FLAGS]) & ~(1L<<bit);
	rec[FLAGS]=new Long(flags | ((long) (value&1)<<bit));
    }

    /**
     * The option word in a string field such as "-c -x", null when absent.
     */
    public static String getOption(Object[] rec, int field, String option) {
	if (rec[field]==null)
	    return null;
	String[] words=new pexit.util.Str((String) rec[field], " ").getTokens();
	for (int i=0; i<words.length; i++)
	    if (words[i].equals(option))
		return words[i];
	return null;
    }
}
