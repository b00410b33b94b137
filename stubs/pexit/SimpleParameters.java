// Stand-in for the host program, which is not rebuilt: a plug-in whose settings the host edits.
package pexit;

public interface SimpleParameters {
    public String setParameter(Object id, Object value);

    public Object getParameter(Object id);
}
