/*
 * Checks the mail plug-in Peer against an in-process GreenMail SMTP and POP3 server that is
 * started once for the whole class. Before each test the mailboxes, the database and the download
 * list are emptied, and a new Peer is loaded with localhost as its outgoing server. The console
 * helper feeds typed lines through Main.in and captures what is printed, which is how the password
 * prompts and the settings screen are answered. to, list, inbox, signIn and check build recipient
 * records, read delivered mail and run the inbox check. check only works after signIn has set an
 * incoming server and a user.
 */
package pexit.mailto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Vector;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import pexit.DB;
import pexit.DefaultProtocol;
import pexit.Main;
import pexit.QueryField;

/**
 * Drives Peer as the stand-in host does, against an in-process GreenMail (SMTP 3025, POP3 3110).
 */
class PeerTest {
    /**
     * Shared by every test and kept running between them; each test gets a new peer.
     */
    static GreenMail mail;
    Peer peer;

    @BeforeAll
    static void startServer() {
	// With authentication disabled, any user name and password are accepted, so the "pw" typed in
	// signIn is enough to log in.
	mail=new GreenMail(ServerSetupTest.SMTP_POP3).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
	mail.start();
	// These point JavaMail at the GreenMail ports before any Peer is made.
	System.setProperty("mail.smtp.port", "3025");
	System.setProperty("mail.pop3.port", "3110");
    }

    @AfterAll
    static void stopServer() {
	mail.stop();
    }

    @BeforeEach
    void load() throws Exception {
	mail.purgeEmailFromAllMailboxes();
	// Parameter 1 reads this property, as settingsScreenSetsHostsAndFrequency shows, so clearing
	// it keeps one test's incoming server out of the next.
	System.clearProperty("mail.pop3.host");
	// The new DB has to exist before loaded(), which writes zone and parameter records into it.
	Main.db=new DB();
	Main.downloads.clear();
	peer=new Peer();
	peer.loaded();
	// Parameter 0 is the outgoing server; the settings screen shows it ending up in
	// mail.smtp.host.
	peer.setParameter(0, "localhost");
    }

    /** Runs the job with input as the console and returns what it printed. */
    static String console(String input, Runnable job) {
	Main.in=new BufferedReader(new StringReader(input));
	PrintStream out=System.out;
	ByteArrayOutputStream buf=new ByteArrayOutputStream();
	// Autoflush makes each print reach buf at once; the finally block puts the real stream back
	// even if the job throws.
	System.setOut(new PrintStream(buf, true));
	try {
	    job.run();
	} finally {
	    System.setOut(out);
	}
	return buf.toString();
    }

    Object[] to(String address) {
	// The lookup is on element 4, so the same address returns the same peer record every time, and
	// a new address adds one to table 2.
	return Main.db.getPeer(DefaultProtocol.getSubprotocolNo(peer), null, "mailto:"+address);
    }

    static Vector list(Object[]... recs) {
	return new Vector(java.util.Arrays.asList(recs));
    }

    MimeMessage[] inbox(String address) {
	return mail.getReceivedMessagesForDomain(address);
    }

    /** Sets the incoming server and the user name with its password, which runs a first check. */
    String signIn(String user) {
	peer.setParameter(1, "localhost");
	// The two lines answer the password prompt and its confirmation, which MessageBox.password
	// reads as a pair.
	return console("pw\npw\n", () -> peer.setParameter(2, user));
    }

    /** The host's idle call, which checks the inbox. */
    String check() {
	return console("", () -> peer.call("idle", null));
    }

    @Test
    void loadingMakesZoneAndParametersOnce() {
	// The second call must not add records: there is still one zone, and four records whose key
	// starts with "mailto".
	peer.loaded();
	Vector zones=Main.db.query(6, new QueryField[] {new QueryField(3, 24, "/Chat/Chatrooms/Mailto")}, -1, 0);
	assertEquals(1, zones.size());
	// Element 9 of the zone record holds the plug-in's subprotocol number.
	assertEquals(DefaultProtocol.getSubprotocolNo(peer), ((Number) ((Object[]) zones.elementAt(0))[9]).intValue());
	assertEquals(4, Main.db.query(0, new QueryField[] {new QueryField(3, 0, "mailto")}, -1, 0).size());
    }

    @Test
    void settingsScreenSetsHostsAndFrequency() {
	console("pw\npw\n", () -> peer.setParameter(2, "me@localhost"));
	// Outgoing, incoming, frequency, then the saved user name; not the password record.
	String out=console("mail.example\n\n7\n\n", () -> peer.startConfiguration(null));
	// 240 is the default shown in brackets; the typed 7 then reaches getWaitSecs.
	assertTrue(out.contains("Mail check frequency in sec: [240]"));
	assertTrue(out.contains("User name[me@localhost]"));
	assertFalse(out.contains("pw"));
	assertEquals("mail.example", System.getProperty("mail.smtp.host"));
	assertEquals(7, peer.getWaitSecs());
	System.setProperty("mail.pop3.host", "elsewhere");
	assertEquals("elsewhere", peer.getParameter(1));
    }

    @Test
    void passwordIsAskedSavedReusedAndKeptOnCancel() {
	// "a" and "b" do not match, so the password is asked again and "secret" typed twice is saved.
	String out=console("a\nb\nsecret\nsecret\n", () -> peer.setParameter(2, "me@localhost"));
	assertTrue(out.contains("Please enter your incomming server"));
	assertEquals("secret", peer.loadUserPass().password);

	peer.setParameter(3, "typed");
	// Signing in again as the saved user reads nothing, prints nothing, and puts the saved
	// password over "typed".
	assertEquals("", console("", () -> peer.setParameter(2, "me@localhost")));
	assertEquals("secret", peer.getParameter(3));

	// With an empty console the password prompt gets end of input, which counts as a cancel, so
	// the saved pair is left as it was.
	console("", () -> peer.setParameter(2, "other@localhost"));
	assertEquals("me@localhost", peer.loadUserPass().username);
	assertEquals("secret", peer.getParameter(3));

	assertTrue(peer.send(1, list(to("other@localhost")), null, "me@localhost", null, null, null, 0, new Object[] {"first check"}, 0, 0, 0));
	// Signing in runs the first check, which prints the waiting multipart message and removes it
	// from the server.
	assertTrue(signIn("other@localhost").contains("first check"));
	assertEquals(0, inbox("other@localhost").length);
	// The default user name record and the first pair gave way to the one pair saved last.
	assertEquals(5, Main.db.query(0, new QueryField[] {new QueryField(3, 0, "mailto")}, -1, 0).size());
    }

    @Test
    void sendMailsTextAndFileToEachUser() throws Exception {
	File f=File.createTempFile("note", ".txt");
	Files.writeString(f.toPath(), "attached");
	// The String becomes the text part and the File an attachment, and each recipient gets a
	// message of their own.
	assertTrue(peer.send(1, list(to("a@localhost"), to("b@localhost")), null, "me@localhost", null, null, "subj", 0, new Object[] {"hello", f}, 0, 0, 0));
	for (String user : new String[] {"a@localhost", "b@localhost"}) {
	    MimeMessage[] got=inbox(user);
	    assertEquals(1, got.length);
	    assertEquals("me@localhost", GreenMailUtil.getAddressList(got[0].getFrom()));
	    Multipart mp=(Multipart) got[0].getContent();
	    assertEquals("hello", mp.getBodyPart(0).getContent());
	    assertEquals(f.getCanonicalPath(), mp.getBodyPart(1).getFileName());
	    assertEquals(Part.ATTACHMENT, mp.getBodyPart(1).getDisposition());
	}
	f.delete();
    }

    @Test
    void sendRules() throws Exception {
	Object[] member=new Object[DB.SIZE];
	// The member carries only the key; with the Mailto zone as chatid, the mail goes to members
	// rather than to users.
	member[3]=to("z@localhost")[3];
	assertTrue(peer.send(1, null, list(member), "me@localhost", "/Chat/Chatrooms/Mailto", null, null, 0, new Object[] {"zone"}, 0, 0, 0));
	assertEquals(1, inbox("z@localhost").length);

	// An empty record in the list fails the whole send, and c gets nothing, as the final count
	// confirms.
	assertFalse(peer.send(1, list(new Object[DB.SIZE], to("c@localhost")), null, "me@localhost", null, null, null, 0, new Object[] {"x"}, 0, 0, 0));
	assertFalse(peer.send(1, list(to("c@localhost")), null, "me", null, null, null, 0, new Object[] {"x"}, 0, 0, 0));
	assertFalse(peer.send(1, list(to("c@")), null, "me@localhost", null, null, null, 0, new Object[] {"x"}, 0, 0, 0));
	assertEquals(0, inbox("c@localhost").length);
    }

    @Test
    void forwardReachesTarget() throws Exception {
	assertTrue(peer.forward("/Chat/Chatrooms/Mailto", to("bob@localhost"), "me@localhost", null, null, new Object[] {"hi"}, 0, 0));
	MimeMessage[] got=inbox("bob@localhost");
	assertEquals(1, got.length);
	assertEquals("me@localhost", GreenMailUtil.getAddressList(got[0].getFrom()));
    }

    @Test
    void checkPrintsAndDeletesMultipartKeepsPlainText() throws Exception {
	// Without a sign-in, check has no server or user to read.
	signIn("me@localhost");
	peer.send(1, list(to("me@localhost")), null, "sender@localhost", null, null, null, 0, new Object[] {"multi text"}, 0, 0, 0);
	// This plain-text mail is not multipart, so check neither prints nor deletes it.
	GreenMailUtil.sendTextEmail("me@localhost", "plain@localhost", "s", "plain text", ServerSetupTest.SMTP);
	String out=check();
	assertTrue(out.contains("multi text"));
	assertFalse(out.contains("plain text"));
	MimeMessage[] left=inbox("me@localhost");
	assertEquals(1, left.length);
	assertEquals("plain text", GreenMailUtil.getBody(left[0]).trim());
	// The check recorded the sender as a peer whose element 6 holds its address.
	Object[] sender=peer.getPeer("sender@localhost", false);
	assertEquals("sender@localhost", sender[6]);

	// Messages that can't be read stay, and neither stop the check nor keep what it read.
	String multi="Content-Type: multipart/mixed; boundary=b\r\n\r\n";
	String[] msgs={multi+"--b\r\n\r\nfirst\r\n--b--\r\n", "Content-Type: text/plain; charset=unknown-8bit\r\n\r\nx\r\n",
	    multi+"no parts\r\n", multi+"--b\r\n\r\nsecond\r\n--b--\r\n", "From: <a@localhost\r\n"+multi+"--b\r\n\r\nthird\r\n--b--\r\n"};
	for (String m : msgs)
	    mail.getUserManager().getUserByEmail("me@localhost").deliver(GreenMailUtil.newMimeMessage("To: me@localhost\r\n"+m));
	out=check();
	assertTrue(out.contains("first") && out.contains("second"));
	// The plain-text mail and the three unreadable ones remain: 1 + 3 = 4.
	assertEquals(4, inbox("me@localhost").length);
    }

    @Test
    void checkedAttachmentIsSavedInDownloads() throws Exception {
	File f=File.createTempFile("data", ".bin");
	// Zero, 255, LF and CR show whether the attachment survives the round trip byte for byte.
	byte[] bytes={0, 1, 2, (byte) 255, 10, 13};
	Files.write(f.toPath(), bytes);
	signIn("me@localhost");
	peer.send(1, list(to("me@localhost")), null, "me@localhost", null, null, null, 0, new Object[] {"with file", f}, 0, 0, 0);
	check();
	assertEquals(1, Main.downloads.size());
	peer.downloadAttachment((pexit.Copier) Main.downloads.elementAt(0));
	// The file was sent under its canonical path, but it is saved under its bare name in the
	// downloads folder.
	File saved=new File(Main.getDownloads()+f.getName());
	assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
	saved.delete();
	f.delete();
    }

    @Test
    void chatAnswers() {
	Object[] nobody=new Object[DB.SIZE];
	// A record with no address in element 6 is refused.
	assertFalse(peer.addMember(null, nobody));
	nobody[6]="x@localhost";
	assertTrue(peer.addMember(null, nobody));

	assertTrue(peer.startChat("/Chat/Chatrooms/Mailto", null));
	assertFalse(peer.startChat("/Chat/None", null));
	assertTrue(peer.startChat("/Chat/None", "me@localhost"));
	// Element 18 holds the zone's option words; with these, startChat refuses the zone it accepted
	// above.
	Main.db.getZone("/Chat/Chatrooms/Mailto")[18]="-x -c";
	assertFalse(peer.startChat("/Chat/Chatrooms/Mailto", null));
    }

    @Test
    void rfc822BodySkipsHeaders() throws Exception {
	InternetHeaders h=new InternetHeaders();
	h.setHeader("Content-Type", "message/rfc822");
	MimeBodyPart part=new MimeBodyPart(h, "Subject: hidden\r\n\r\nshown\r\n".getBytes());
	// The part holds a whole message: its header lines must be skipped and only the body after the
	// blank line printed.
	String out=console("", () -> new MessageBody(peer, part).readEmail());
	assertFalse(out.contains("hidden"));
	assertTrue(out.contains("shown"));
    }
}
