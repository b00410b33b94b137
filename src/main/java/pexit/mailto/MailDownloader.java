/*
 * Represents one attachment of a received mail as a copier. The constructor passes the superclass
 * a local path, converted from element 8 of the record using the sender's trust and flag 14, and a
 * size taken from element 9. It then keeps the part, peer and record, which
 * Peer.downloadAttachment uses to save the file.
 */
package pexit.mailto;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.mail.internet.InternetHeaders;

import pexit.DB;
import pexit.DefaultProtocol;
import pexit.Util;

class MailDownloader extends pexit.DefaultCopier {
    public javax.mail.internet.MimeBodyPart mbp;
    public Object[] peer;
    public Object[] rec;
    public boolean isRfc;

    private final Peer owner;

    public MailDownloader(Peer owner, javax.mail.internet.MimeBodyPart mbp, Object[] peer, Object[] rec) {
	super(0, DefaultProtocol.toLocal((String) rec[8], DefaultProtocol.getTrust(peer), DB.getFlag(peer, 14)), null,0, 0, Util.longValue(rec[9]), rec, null, null, 0);
	this.owner=owner;
      	this.mbp=mbp;
	this.peer=peer;
	this.rec=rec;
	// Worked out once, from the part's content type.
	this.isRfc=new MessageBody(owner, mbp).isRfc();
    }

    public String readEmail() {
    	InputStream body=null;
    	try {
            body=mbp.getInputStream();
	    // Text is returned only when rec is null; otherwise, and on any exception, the result is
	    // null.
	    if (rec==null) {
		String bod="";
		// For an embedded message the header block is read off first, so only its body is
		// collected.
		if (isRfc) { 
		    InternetHeaders ih=new InternetHeaders();
		    ih.load(body);
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(body));
		String line = br.readLine();
          	while (line != null) {
              	    bod=bod+line+"\n";
              	    line = br.readLine();
          	}
          	return bod;
          	}
        } catch (java.lang.Exception e) {
        } finally {
            try {
                body.close();
            } catch (java.lang.Exception e) {
            }
        }
        return null;
    }
}
