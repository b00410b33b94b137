// Stand-in for the host program, which is not rebuilt: a download entry, registered with the
// host as pending when it is made.
package pexit;

public class DefaultCopier implements Copier {
    public String local;
    public long size;
    public Object[] rec;

    public DefaultCopier(int mode, String local, Object remote, int a, int b, long size, Object[] rec, Object c, Object d, int e) {
	this.local=local;
	this.size=size;
	this.rec=rec;
	Main.downloads.addElement(this);
    }
}
