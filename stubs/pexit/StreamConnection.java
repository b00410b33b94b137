// Stand-in for the host program, which is not rebuilt: a stream connection to a peer.
package pexit;

public class StreamConnection implements Connection {
}
