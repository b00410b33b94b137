// Stand-in for the host program, which is not rebuilt: a download entry.
package pexit;

public interface Copier {
}
