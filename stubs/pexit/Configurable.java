// Stand-in for the host program, which is not rebuilt: a plug-in with a settings screen.
package pexit;

public interface Configurable {
    public void startConfiguration(java.awt.Container parent);
}
