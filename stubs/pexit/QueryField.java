// Stand-in for the host program, which is not rebuilt: one condition of a DB query.
package pexit;

public class QueryField {
    public int field;
    public int op;
    public Object value;

    public QueryField(int field, int op, Object value) {
	this.field=field;
	this.op=op;
	this.value=value;
    }

    /**
     * Op 0: the string field starts with the value; 24: equals; 25: equals as a number.
     */
    public boolean matches(Object[] rec) {
	Object f=rec[field];
	switch (op) {
	case 0:
	    return f instanceof String && ((String) f).startsWith((String) value);
	case 24:
	    return value==null?f==null:value.equals(f);
	case 25:
	    return f instanceof Number && Util.longValue(f)==Util.longValue(value);
	}
	return false;
    }
}
