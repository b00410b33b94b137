// Stand-in for the host program, which is not rebuilt: the start. It loads the mail plug-in,
// opens its settings, sends what is typed and calls the plug-in at idle.
package pexit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Vector;

public class Main {
    public static DB db;
    /** The one reader of the console, shared by the start and the host's dialogs. */
    public static BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
    /** Download entries waiting for their plug-in to fetch them. */
    public static final Vector downloads=new Vector();
    private static final Object[] myself=new Object[DB.SIZE];

    /** An element of the host user's own record; element 6 is its email address. */
    public static Object getMyself(int field) {
	return myself[field];
    }

    /** The host's main window: none here. */
    public static java.awt.Frame getFrame() {
	return null;
    }

    /** The downloads folder, ending in a separator, created when missing. */
    public static String getDownloads() {
	File dir=new File("downloads");
	dir.mkdirs();
	return dir.getAbsolutePath()+File.separator;
    }

    /**
     * Takes the user's own email address; then reads lines "ADDRESS[,ADDRESS...] TEXT", each
     * word "file:PATH" of TEXT attached as a file.
     */
    public static void main(String[] args) throws Exception {
	myself[6]=args[0];
	db=new DB();
	final DefaultPlugin plugin=(DefaultPlugin) Class.forName("pexit.mailto.Peer").getDeclaredConstructor().newInstance();
	plugin.loaded();
	((Configurable) plugin).startConfiguration(null);
	Thread idle=new Thread() {
	    public void run() {
		Idleable id=(Idleable) plugin;
		try {
		    while (true) {
			Thread.sleep(id.getWaitSecs()*1000L);
			id.call("idle", null);
			while (!downloads.isEmpty()) {
			    DefaultCopier c=(DefaultCopier) downloads.remove(0);
			    plugin.downloadAttachment(c);
			    System.out.println("Saved "+c.local);
			}
		    }
		} catch (InterruptedException e) {
		}
	    }
	};
	idle.setDaemon(true);
	idle.start();
	int sub=DefaultProtocol.getSubprotocolNo(plugin);
	String line;
	while ((line=in.readLine())!=null) {
	    int sp=line.indexOf(' ');
	    if (sp<0)
		continue;
	    String text=line.substring(sp+1);
	    Vector users=new Vector();
	    String[] to=new pexit.util.Str(line.substring(0, sp), ",").getTokens();
	    for (int i=0; i<to.length; i++)
		users.addElement(db.getPeer(sub, null, "mailto:"+to[i]));
	    Vector msg=new Vector();
	    msg.addElement(text);
	    String[] words=new pexit.util.Str(text, " ").getTokens();
	    for (int i=0; i<words.length; i++)
		if (words[i].startsWith("file:"))
		    msg.addElement(new File(words[i].substring(5)));
	    System.out.println("Sent: "+((SubChat) plugin).send(1, users, null, null, null, null, null, 0, msg.toArray(), 0, 0, System.currentTimeMillis()));
	}
    }
}
