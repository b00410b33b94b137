// Stand-in for the host program, which is not rebuilt: a plug-in that carries chat messages.
package pexit;

public interface SubChat {
    public boolean send(int fourcc, java.util.Vector users, java.util.Vector members, String user, String chatid, String title, String subject, int trustMode, Object[] msg, int type, int renderOpts, long nowTime);
}
