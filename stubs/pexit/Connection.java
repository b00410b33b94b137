// Stand-in for the host program, which is not rebuilt: a connection to a peer.
package pexit;

public interface Connection {
}
