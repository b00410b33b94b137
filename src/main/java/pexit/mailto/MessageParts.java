/*
 * Groups a received mail's text body with its attachment copiers; readEmail prints the body first,
 * then has each MailDownloader read its part in order.
 */
package pexit.mailto;

class MessageParts {
    public MessageBody body;
    public java.util.Vector copiers;

    private final Peer owner;

    public MessageParts(Peer owner, MessageBody body, java.util.Vector copiers) {
        this.owner=owner;    
        this.body=body;    
        this.copiers=copiers;
    }

    public void readEmail() {
    	if (body!=null)
    	    body.readEmail();
	// Entries must be MailDownloader instances; a null vector skips this step.
	for (int i=0; copiers!=null && i<copiers.size(); i++) {
	    MailDownloader md=(MailDownloader) copiers.elementAt(i);
	    md.readEmail();
	}
    }
}
