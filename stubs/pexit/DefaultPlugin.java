// Stand-in for the host program, which is not rebuilt: the base class of the plug-ins it loads.
package pexit;

public abstract class DefaultPlugin {
    public abstract void loaded();

    /** Has the plug-in fetch the data of one of its download entries. */
    public abstract void downloadAttachment(Copier copier);
}
