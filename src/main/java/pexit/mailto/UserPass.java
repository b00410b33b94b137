/*
 * Holds one user name and password pair, as Peer saves it to and loads it from its parameter
 * records.
 */
package pexit.mailto;

class UserPass {
    public String username;
    public String password;

    private final Peer owner;

    public UserPass(Peer owner, String username, String password) {
        this.owner=owner;    
        this.username=username;    
        this.password=password;
    }
}
