// Stand-in for the host program, which is not rebuilt: its number helpers.
package pexit;

public class Util {
    public static int intValue(Object o) {
	return (int) longValue(o);
    }

    /** A Number's value, 0 for null. */
    public static long longValue(Object o) {
	return o==null?0:((Number) o).longValue();
    }
}
