/*
 * Provides the mailto chat protocol: it sends chat messages as SMTP mail and pulls a POP3 inbox.
 * loaded creates the chat zone and default parameter records. setParameter stores server and
 * account settings, publishing the hosts as system mail properties that the mail sessions read.
 * call runs checkMail, which turns each multipart message into a MessageParts: the text part is
 * printed and attachment parts become MailDownloader copiers, whose files downloadAttachment
 * saves. Credentials persist as a pair of parameter records, written by saveUserPass and read back
 * by loadUserPass.
 */
package pexit.mailto;

import java.awt.Container;
import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Flags.Flag;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import pexit.DB;
import pexit.DefaultDB;
import pexit.DefaultPlugin;
import pexit.DefaultProtocol;
import pexit.Main;
import pexit.QueryField;
import pexit.Util;

/**
 * Account settings live per instance, while the subprotocol number and zone path are static and
 * shared.
 */
public class Peer extends DefaultPlugin implements pexit.SubChat, pexit.SimpleParameters, pexit.Configurable, pexit.Idleable {
    public static final String COPYRIGHT = "Copyright (C) 2000-2002 Pexit Corp. All rights reserved.";

    private static final String TITLE = "mailto";
    /**
     * Assigned in loaded, then used to find and create mail peers and to convert attachment paths,
     * so those calls need loaded to have run first.
     */
    private static int subprotocolNo;
    private static String chatZonePath = "/Chat/Chatrooms/Mailto";

    private String smtpHost;
    private String pop3Host;
    private String username;
    private String password;
    /**
     * Defaults to 240 seconds; parameter id 4 overwrites it, and getWaitSecs reports it.
     */
    private int waitSecs=4*60;
    /**
     * Set whenever a password is taken from the stored records or from the password prompt in
     * setParameter.
     */
    private UserPass up;
    boolean configured=false;

    public void loaded() {
	subprotocolNo=pexit.DefaultProtocol.getSubprotocolNo(this);
	Object[] rec=Main.db.getZone(chatZonePath);
	// The zone is built under /Chat/Chatrooms only when missing; an existing zone keeps its stored
	// elements 3, 5 and 8.
	if (rec==null) {
	    rec=Main.db.newChildZone(Main.db.getZone("/Chat/Chatrooms"), true);
	    rec[3]=chatZonePath;
	    rec[8]=new Byte((byte) 3);
	    rec[5]="Mailto Protocol Chat Zone";
	    Main.db.addRecord(6, rec);
	}
	// Element 9 is rewritten on every load, so the zone carries the subprotocol number handed out
	// in this run.
	rec[9]=new Byte((byte) subprotocolNo);
    	addDefaultParameters();
    }

    public int getWaitSecs() {
	return waitSecs;
    }

    /**
     * Both arguments are ignored; each call performs one full inbox check.
     */
    public void call(String method, Object param) {
	checkMail();
    }

    public String getProtocols() {
    	return TITLE;
    }

    public pexit.Connection newConnection(pexit.Connection conn) {
	// A new StreamConnection is made only when none is given; a given one comes back unchanged.
	if (conn==null)
	    conn=new pexit.StreamConnection();
	return conn;
    }
    
    public void connect(pexit.Connection conn) {
    }
    
    public boolean gotMessage(pexit.Connection conn, Object msg, int type) {
	return false;
    }
    
    public boolean failure(pexit.Connection conn, java.lang.Exception ee) {
	return true;
    }
    
    public void close(pexit.Connection conn) {
    }

    // Always accept.
    public boolean changePeer(int fourcc, Object[] user) {
	return true;
    }

    public boolean create(Object[] rec) {
	return true;
    }

    public boolean change(Object[] rec) {
	return false;
    }

    public boolean delete(String chatid) {
    	return true;
    }

    public boolean close(String chatid) {
    	return true;
    }

    public boolean join(String chatid, int mode) {
	return true;
    }

    public boolean list(Object[] folder, int options) {
    	return true;
    }

    public void setMemberLevel(String chatid, Object[] zone, Object[] peer, int level, int flags) {
    }

    public void setMemberMaxLevel(String chatid, Object[] zone, Object[] peer, int max, int flags) {
    }

    /**
     * A peer may join only if getEmailAddress finds an address for it; nothing is sent here.
     */
    public boolean addMember(Object[] zone, Object[] peer) {
	String to=getEmailAddress(peer);
	if (to==null)
	    return false;
	return true;
    }

    public boolean deleteMember(Object[] zone, Object[] peer) {
    	return true;
    }

    /**
     * Sends one separate mail per recipient. With a members vector, element 3 of each entry names
     * a peer looked up in the database; otherwise users holds peer records directly. The loop
     * stops and returns false at the first recipient with no address, a bad sender, or a failed
     * build or transport, after earlier recipients have already been mailed.
     */
    public boolean send(int fourcc, java.util.Vector users, java.util.Vector members, String user, String chatid, String title, String subject, int trustMode, Object[] msg, int type, int renderOpts, long nowTime) {
	boolean zone=members!=null;
	java.util.Vector v=zone?members:users;
	int no=v.size();
	for (int i=0;i<no;i++) {
	    Object[] rec;
	    if (zone) {
		Object[] memb=(Object[]) v.elementAt(i);
		rec=Main.db.getPeer((String) memb[3]);
	    } else {
		rec=(Object[]) v.elementAt(i);
	    }
	    String to=getEmailAddress(rec);
	    if (to==null)
		return false;
	    try {
		// The default session is built from the System properties, where setParameter put
		// mail.smtp.host.
		Session session=Session.getDefaultInstance(System.getProperties(), null);
		MimeMessage m=new MimeMessage(session);
		// A null sender falls back to the local identity, and that value is kept for the remaining
		// recipients.
		if (user==null)
		    user=(String) Main.getMyself(6);
		// The sender needs an '@' after its first character. "a@b" passes; "@b" gives index 0 and
		// "ab" gives -1, and both return false.
		if (user!=null && user.indexOf('@')<=0)
		    return false;
		m.setFrom(new InternetAddress(user));
		m.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
		if (subject!=null) {
		    m.setSubject(subject);
		}
		MimeMultipart mp=new MimeMultipart();
		// Each String element becomes a text part and each File an attachment part, in array
		// order; other element types are skipped. For {"Hi", file}, the mail has two parts.
		for (int ii=0; ii<msg.length; ii++) {
		    BodyPart mbp;
		    if (msg[ii] instanceof String) {
			mbp=new MimeBodyPart();
			mbp.setText((String) msg[ii]);
			mp.addBodyPart(mbp);
		    }
		    if (msg[ii] instanceof File) {
			File f=(File) msg[ii];
			mbp=new MimeBodyPart();
			FileDataSource fds=new FileDataSource(f);
			mbp.setDataHandler(new DataHandler(fds));
			// The full canonical path, not only the base name, becomes the part's file name.
			mbp.setFileName(f.getCanonicalPath());
			mp.addBodyPart(mbp);
		    }
		}
		m.setContent(mp);
		Transport.send(m);
	    } catch (java.lang.Exception e) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Does nothing until an incoming server is set. INBOX is opened read-write so that processed
     * messages can be flagged deleted. Every exception, including a failed login, ends the check
     * silently.
     */
    private void checkMail() {
	if (pop3Host==null)
	    return;
	Store store=null;
	Folder folder=null;
	try {
	    Properties props=System.getProperties();
    	    // A fresh session is built on each check from the current system properties.
    	    Session session=Session.getInstance(props, null);
    	    store=session.getStore("pop3");
    	    store.connect(pop3Host, username, password);
    	    folder=store.getFolder("INBOX");
    	    folder.open(Folder.READ_WRITE);
    	    Message msgs[]=folder.getMessages();
	    for (int i=0, n=msgs.length; i<n; i++) {
		if (!(msgs[i] instanceof MimeMessage)) {
		    continue;
		}
      		MimeMessage msg=(MimeMessage) msgs[i];
      		Object[] peer=null;
      		Address[] from=msg.getFrom();
      		// Content is fetched only for multipart messages; for any other message it stays null
      		// and the message is left in place.
      		Object content=msg.isMimeType("multipart/*")?msg.getContent():null;
      		// Only the first From address is used. When it is missing or not an InternetAddress,
      		// peer stays null and is passed on as null.
      		if (from!=null && from[0] instanceof InternetAddress) {
      		    InternetAddress ia=(InternetAddress) from[0];
      		    String mail=ia.getAddress();
		    peer=getPeer(mail, false);
		    // An unknown sender gets a new peer named from its personal name, with the bare
		    // address in elements 4 and 6; getEmailAddress can then find it through element 6.
		    if (peer==null) {
			peer=Main.db.getPeer(subprotocolNo, ia.getPersonal(), null);
			peer[4]=mail;
			peer[6]=ia.getAddress();
		    }
      		}
      		// Only multipart messages whose parts can be read are read and marked deleted; other
      		// messages stay in the inbox and are seen again at the next check.
      		if (content instanceof MimeMultipart) {
      		    // attachment & text
      		    MessageParts parts=getMessageParts((MimeMultipart) content, peer);
      		    if (parts!=null) {
      			parts.readEmail();
      			msgs[i].setFlag(Flag.DELETED, true);
      		    }
      		}
    	    }
    	} catch (AuthenticationFailedException e) {
	} catch (java.lang.Exception e) {
	} finally {
	    // Closing with true expunges the messages marked deleted above, also after an error.
	    try {
		if (folder!=null && folder.isOpen())
		    folder.close(true);
		// The store is closed even when opening or closing the folder failed.
		if (store!=null)
		    store.close();
	    } catch (java.lang.Exception e) {
	    }
	}
    }

    /**
     * Every part whose disposition is attachment or inline becomes a MailDownloader with a new
     * record in the mailto zone. Any other part is taken as the text body, a later one replacing
     * an earlier. An empty multipart or any exception returns null, so the caller leaves the
     * message in the inbox.
     */
    private MessageParts getMessageParts(MimeMultipart mimeMulti, Object[] peer) {
    	MessageBody mb=null;
    	try {
    	    int count=mimeMulti.getCount();
  	    if (count<=0)
    		return null;
  	    java.util.Vector downl=new java.util.Vector(2);
	    MimeBodyPart dataMbp=null;
	    for (int x=0; x<count; x++) {
		String path=null;
		Object body=mimeMulti.getBodyPart(x);
		if (body instanceof MimeBodyPart) {
		    MimeBodyPart mbp=(MimeBodyPart) body;
		    String disp=mbp.getDisposition();
		    if (disp!=null && (disp.equals(Part.ATTACHMENT) || disp.equals(Part.INLINE))) {
			// Path separators in the sender's file name are cut off before the name is joined to
			// the downloads directory.
			path=Main.getDownloads()+baseFileName(mbp.getFileName());
			Object[] rec=Main.db.newRecord(chatZonePath);
			rec[8]=DefaultProtocol.toLocal(path, DefaultProtocol.getTrust(peer), subprotocolNo);
			rec[9]=new Long(mbp.getSize());
			rec[7]=DefaultDB.toUser(peer);
			downl.addElement(new MailDownloader(this, mbp, peer, rec));
		    } else {
    		  	dataMbp=mbp;
		    }
		}
	    }
	    if (dataMbp!=null) {
		mb=new MessageBody(this, dataMbp);
	    }
	    return new MessageParts(this, mb, downl);
    	} catch (java.lang.Exception e) {
    	}
    	return null;
    }

    /**
     * Keeps the text after the last slash or backslash, whichever comes later: "C:\dir/a.txt"
     * gives "a.txt", and a name with neither stays whole because cut is -1. A result of "." or
     * ".." has its dots turned to underscores, so "x/.." becomes "__". Null stays null.
     */
    private static String baseFileName(String name) {
	if (name==null)
	    return null;
	int cut=Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
	name=name.substring(cut+1);
	if (name.equals(".") || name.equals(".."))
	    name=name.replace('.', '_');
	return name;
    }

    /**
     * Looks up a mail peer by address under this subprotocol. With create true, a found record is
     * removed through deleteRecord(2, ...) but still returned. A missing one gives null either
     * way; nothing is created here.
     */
    public Object[] getPeer(String mail, boolean create) {
	Object[] ret=Main.db.getPeer(subprotocolNo, null, mail, false, false, false);
	if (ret!=null) {
	    if (create) {
		Main.db.deleteRecord(2, ret);
	    }
	    return ret;
	}
	return null;
    }

    /**
     * Sends to a single target through send, with fourcc 1 and no members vector. charset goes
     * into send's subject argument, so when it is not null it becomes the mail subject.
     */
    public boolean forward(String chatID, Object[] target, String user, String title, String charset, Object[] msg, int type, int renderOpts) {
	if (target==null)
	    return false;
	java.util.Vector users=new java.util.Vector();
	users.addElement(target);
	return send(1, users, null, user, chatID, title, charset, 0, msg, type, renderOpts, -1);
    }

    public boolean showLocal() {
	return true;
    }

    public String getChatProtocols() {
	return TITLE;
    }

    public String getMyUser(int fourcc) {
	return username;
    }

    public String getChatZone(Object[] rec) {
	return chatZonePath;
    }
    
    public boolean isConfigured(int fourcc) {
	return true;
    }
    
    public boolean isDirectChatZone(String chatid) {
	return true;
    }

    /**
     * Prefers element 4 when it starts with "mailto:", dropping those seven characters
     * ("mailto:a@b" gives "a@b"). Otherwise element 6 is used if it holds an '@', else null.
     */
    private String getEmailAddress(Object[] rec) {
	String ep=(String) rec[4];
	if (ep!=null && ep.startsWith("mailto:"))
	    return ep.substring(7);
	ep=(String) rec[6];
	if (ep!=null && ep.indexOf('@')>=0)
	    return ep;
	return null;
    }

    // parameters
    public String setParameter(Object id, Object value) {
        // A null value is ignored, and the result is always null. Ids 0 and 1 set the outgoing or
        // incoming host, copy it into the mail.smtp.host or mail.pop3.host system property and
        // return at once. Id 2 sets the user name, 3 the password and 4 the check interval; other
        // ids change nothing.
        if (value!=null) {
	    boolean ask=false;
	    int type=((Number) id).intValue();
    	    switch (type) {
    	    case 2:
    	    	username=(String) value;
    	    	break;
    	    case 3:
    	    	password=(String) value;
    	    	break;
    	    case 0:
    	    	smtpHost=(String) value;
    	    	System.getProperties().put("mail.smtp.host", smtpHost);
    	    	return null;
    	    case 1:
    	    	pop3Host=(String) value;
    	    	System.getProperties().put("mail.pop3.host", pop3Host);
    	    	return null;
    	    case 4:
    	    	waitSecs=((Number) value).intValue();
		break;
	    }
	    // A new user name reuses the stored password only when the stored record carries the same
	    // name. A different or missing stored name leads to the password prompt below.
	    if (type==2) {
		UserPass lup=loadUserPass();
		if (lup!=null) {
		    if (lup.username.equals(username)) {
			// pass existed 
			password=lup.password;
			up=new UserPass(this, username, password);
		    } else {
			//pass changed.
			ask=true;
			String msg="User name changed, \nPlease enter your password";
		    }
		} else {
		    // pass never had beed set
		    String msg="Please enter your password";
		    ask=true;
		}
	    }
	    if (ask) {
        	boolean ok;
	        String[] lines=null;
	        String passwd1=null; 
	        String passwd2=null;
	        String result;
	        // The prompt result is split on newlines and accepted only as two equal lines, such as
	        // "abc\nabc". One line or a mismatch asks again, and cancelling (null) returns without
	        // saving.
	        do {
	            ok=true;
	            result=pexit.util.MessageBox.password(pexit.Main.getFrame(),"Set Email Password ", "Please enter your Email password", null);
	            if (result==null) return null;
	            lines=new pexit.util.Str(result,"\n").getTokens();
	            if (lines.length != 2) { 
	                ok=false;
		    } else if (!lines[0].equals(lines[1])) {
	    		ok=false;
	            }
	        } while (!ok);
	        if (lines.length == 2 && lines[0].equals(lines[1])) {
		    password=lines[0];
		    up=new UserPass(this, username, password);
		    // The confirmed pair replaces the stored credentials. A mail check starts at once when
		    // an incoming server is known; otherwise the user is told to set one.
		    saveUserPass(TITLE, up);
		    if (pop3Host==null) {
	    		pexit.util.MessageBox.error(pexit.Main.getFrame(),"Please enter your incomming server");
			return null;
	    	    } else {
			checkMail();
		    }
	        }
	    }
	}
    	return null;
    }

    public Object getParameter(Object id) {
    	// Host values are re-read from the system properties, so the fields follow any change made
    	// there; unknown ids give null.
    	switch (((Number) id).intValue()) {
    	case 2:
    	    return username;
    	case 3:
    	    return password;
    	case 0:
    	    smtpHost=(String) System.getProperties().get("mail.smtp.host");
    	    return smtpHost;
    	case 1:
    	    pop3Host=(String) System.getProperties().get("mail.pop3.host");
    	    return pop3Host;
    	case 4:
    	    return new Integer(waitSecs);
    	}
    	return null;
    }
    
    public String[] getChoices(Object id) {
    	return null;
    }

    /**
     * Collects every parameter record matched by the QueryField(3, 24, TITLE) condition into a new
     * vector and hands it to a Configurator.
     */
    public void startConfiguration(Container parent) {
        QueryField[] conds=new QueryField[1];
        conds[0]=new QueryField(3, 24, TITLE);
        java.util.Vector res=new java.util.Vector();
        java.util.Vector results=Main.db.query(0, conds, -1, 0);
        int no=results.size();
        for (int ii=0; ii<no; ii++) {
            res.addElement(results.elementAt(ii));
        }
        new pexit.Configurator(parent, res, this);
    }

    public void startConfiguration(Container parent, int mode) {
        // The mode argument is ignored.
        startConfiguration(parent);
    }

    public boolean endConfiguration() {
    	return true;
    }

    /**
     * Runs only when no parameter record for this title exists yet. It then adds four records
     * whose element 4 holds the ids 2, 0, 1 and 4 that setParameter and getParameter switch on.
     */
    private void addDefaultParameters() {
        // user name, outgoing and incoming servers, check frequency
        QueryField[] conds=new QueryField[1];
        conds[0]=new QueryField(3, 0, TITLE);
        java.util.Vector results=Main.db.query(0, conds, -1, 0);
        int no=results.size();
        if (no>0)
            return;
        Object[] rec=Main.db.newRecord(Integer.MIN_VALUE);
        rec[3]=TITLE;
        rec[6]="User Name: ";
        rec[4]=new Byte((byte) 2);
        DB.setFlag(rec, 10, 1);
        Main.db.addRecord(0, rec);

        rec=Main.db.newRecord(Integer.MIN_VALUE);
        rec[3]=TITLE;
        rec[6]="Outgoing mail server: ";
        rec[4]=new Byte((byte) 0);
        Main.db.addRecord(0, rec);

        rec=Main.db.newRecord(Integer.MIN_VALUE);
        rec[3]=TITLE;
        rec[6]="Incoming mail server: ";
        rec[4]=new Byte((byte) 1);
        Main.db.addRecord(0, rec);

        rec=Main.db.newRecord(Integer.MIN_VALUE);
        rec[3]=TITLE;
        rec[6]="Mail check frequency in sec: ";
        rec[4]=new Byte((byte) 4);
	// The frequency record gets 120 in element 7, and the current waitSecs (240 by default) in
	// element 5.
	rec[7]=new Long(2*60);
	rec[5]=new Long(waitSecs);
        Main.db.addRecord(0, rec);
    }

    public Object[] newParameter(String subprotocol) {
        Object[] rc=Main.db.newRecord(Integer.MIN_VALUE);
        rc[3]=subprotocol;
        return rc;
    }

    /**
     * Earlier user name and password records are removed first. The password record is titled
     * vendor+"password" and carries the user name in element 6, which loadUserPass uses to pair
     * the two records.
     */
    private void saveUserPass(String vendor, UserPass up) {
        removeUserRecords(true);
        Object[] rec1=newParameter(vendor);
        Object[] rec2=newParameter(vendor+"password");
        rec1[5]=up.username;
        rec1[6]="User name";
        rec1[4]=new Byte((byte) 2);
        DB.setFlag(rec1, 10, 1);
        rec2[5]=up.password;
        rec2[6]=up.username;
        rec2[4]=new Byte((byte) 3);
        DB.setFlag(rec2, 10, 1);
        DB.setFlag(rec2, 9, 1);
        Main.db.addRecord(0, rec1);
        Main.db.addRecord(0, rec2);
    }

    /**
     * Reads the first user name record titled with this plugin's name whose element 4 equals 2. It
     * then reads the first password record whose element 6 equals that name. Returns null when
     * either record is missing or the stored name is null.
     */
    protected UserPass loadUserPass() {
        Object[] rec1=null;
        Object[] rec2=null;
        int fd=0;
        QueryField[] conds=new QueryField[2];
        conds[fd++]=new QueryField(3, 24, TITLE);
        conds[fd++]=new QueryField(4, 25, new Byte((byte) 2));
        java.util.Vector results=Main.db.query(0, conds, 1, 0);
        int no=results.size();
        if (no==0)
    	    return null;
        rec1=(Object[]) results.elementAt(0);
	conds=new QueryField[2];
    	fd=0;
        conds[fd++]=new QueryField(3, 24, TITLE+"password");
        conds[fd++]=new QueryField(6, 24, (String) rec1[5]);
        java.util.Vector results2=Main.db.query(0, conds, 1, 0);
        if (results2.size()<=0) {
    	    return null;
        }
    	rec2=(Object[]) results2.elementAt(0);
        if (rec1[5]==null) {
    	    return null;
        }
        return new UserPass(this, (String) rec1[5], (String) rec2[5]);
    }

    /**
     * Finds this plugin's parameter records of type 2 or 3. With true they are deleted; with false
     * only element 5, their stored value, is cleared.
     */
    private void removeUserRecords(boolean password) {
        QueryField[] conds=new QueryField[1];
        conds[0]=new QueryField(3, 0, TITLE);
        java.util.Vector results=Main.db.query(0, conds, -1, 0);
        int no=results.size();
        for (int ii=0; ii<no; ii++) { 
            Object[] rec=(Object[]) results.elementAt(ii);
            int type=Util.intValue(rec[4]);
            if (type==2 || type==3) {
        	if (password) {
        	    Main.db.deleteRecord(0, rec);
        	} else {
        	    rec[5]=null;
        	}	
            }
        }
    }

    public boolean isButtonEnabled(String name) {
	return true;
    }

    public String getTitle() {
	return TITLE;
    }
    
    public boolean startChat(String chatid, String user) {
        // With no user, the chat starts only for an existing zone that lacks option 18 "-c"; with
        // a user it always starts.
        Object[] rec=Main.db.getZone(chatid);
	if (user==null) {
    	    return rec!=null && DB.getOption(rec, 18, "-c")==null;
	}
	return true;
    }

    public boolean isReadOnly(String chatid, String user) {
	return false;
    }
    
    public String userToDisplay(String user) {
        return user;
    }
    
    public String displayToUser(String display) {
        return display;
    }
    
    public void setDisplayedStatus(int status) {
    }
    
    public int peerQueryFields(int fourcc) {
        return 2;
    }

    /**
     * Writes the part of a MailDownloader entry to its local path (element 8 of its record).
     */
    public void downloadAttachment(pexit.Copier copier) {
	// Any exception, including a copier of another class or a failed write, is swallowed.
	try {
	    MailDownloader md=(MailDownloader) copier;
	    md.mbp.saveFile((String) md.rec[8]);
	} catch (java.lang.Exception e) {
	}
    }

    public int getVersion() {
        return 0x02020000;
    }

    public int getChatZoneTypes() {
    	return 0;
    }

    public boolean isProfileSupport(boolean group) {
	return false;
    }

    public boolean loadZoneProfile(Object[] rec, int level) {
	return false;
    }

    public boolean loadPeerProfile(Object[] user, int flags) {
	return false;
    }

    public void loadCustomEmoticon(Object[] rec, String pxl) {
    }
}
