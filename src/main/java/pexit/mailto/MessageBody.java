/*
 * Wraps one MIME part of a received mail and reads it as text. getType supplies the content type,
 * and isHtml and isRfc decide on it. readEmail streams the part line by line to standard output,
 * dropping the header of an embedded rfc822 message.
 */
package pexit.mailto;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

class MessageBody {
    public javax.mail.internet.MimeBodyPart body;

    private final Peer owner;

    public MessageBody(Peer owner, javax.mail.internet.MimeBodyPart body) {
        this.owner=owner;    
        this.body=body;    
    }

    /**
     * A missing part or an unreadable type gives "" rather than an exception.
     */
    public String getType() {
        if (body==null)
    	    return "";
	try {
	    return body.getContentType();
    	} catch (java.lang.Exception e) {
    	}
    	return "";
    }
    
    public boolean isHtml() {
    	String mt=getType();
    	if (mt==null)
    	    return false;
    	// An embedded rfc822 message also counts as HTML here.
    	return mt.toLowerCase().indexOf("text/html")>=0 || isRfc();
    }

    public boolean isRfc() {
    	String mt=getType();
    	if (mt==null)
    	    return false;
    	return mt.toLowerCase().indexOf("rfc822")>=0;
    }

    public InputStream getInputStream() {
	if (body==null)
	    return null;
    	try {
	    return body.getInputStream();
    	} catch (java.lang.Exception e) {
    	}
    	return null;
    }

    public void readEmail() {
	InputStream in=null;
	try {
            in=getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            boolean start=false;
            String line=null;
            while ((line=br.readLine())!=null) {
    		// For rfc822 parts, printing begins at the first empty line, which ends the embedded
    		// headers, and that empty line is printed too. For the lines "Subject: x", "", "Hi",
    		// the output is "" and "Hi".
    		if (isRfc() && line.equals("")) {
    		    start=true;
    		}
    		if (!isRfc() || start) {
                    System.out.println(line);
                }
            }
        } catch (java.lang.Exception e) {
        } finally {
            try {
                in.close();
            } catch (java.lang.Exception e) {
            }
        }
    }
}
