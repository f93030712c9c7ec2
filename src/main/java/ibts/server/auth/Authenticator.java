/*
 * Keeps a fixed in-memory table from numeric id to secret, filled once by the constructor, and
 * answers whether a presented secret matches the one stored for an id.
 */
package ibts.server.auth;

import java.util.HashMap;
import java.util.Map;

public class Authenticator {

    /**
     * Package-private and mutable; ids not put here can never authenticate.
     */
    Map<Integer, String> passwords;

    public Authenticator() {
        passwords = new HashMap<Integer, String>();
        passwords.put(111, "<PASSWORD_111>");
        passwords.put(150, "<PASSWORD_150>");
        passwords.put(123, "<PASSWORD_123>");
        passwords.put(100, "<PASSWORD_100>");
        passwords.put(102, "<PASSWORD_102>");
        passwords.put(255, "<PASSWORD_255>");
        passwords.put(222, "<PASSWORD_222>"); 
        passwords.put(268, "<PASSWORD_268>");
        passwords.put(234, "<PASSWORD_234>");
        passwords.put(396, "<PASSWORD_396>");
        passwords.put(333, "<PASSWORD_333>");
        passwords.put(326, "<PASSWORD_326>");
        passwords.put(382, "<PASSWORD_382>");
        // administrator
        passwords.put(666, "<PASSWORD_666>");
    }
    
    public boolean knowsPassword(int id, String secret) {
        String pswd = passwords.get(id);
        // An unknown id gives null and returns false; a null secret also returns false, since
        // equals(null) is false.
        return pswd != null && pswd.equals(secret);
    }

}
