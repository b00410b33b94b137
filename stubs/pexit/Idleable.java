// Stand-in for the host program, which is not rebuilt: a plug-in the host calls at idle.
package pexit;

public interface Idleable {
    public int getWaitSecs();

    public void call(String method, Object param);
}
