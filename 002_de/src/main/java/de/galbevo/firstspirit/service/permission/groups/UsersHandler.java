/*
 * Turns a users XML document into UserImpl objects and adds them to the UsersImpl it was given.
 * USER elements are only read between the start and end of a USERS element, and each password
 * attribute is decrypted by reversing the steps of UserImpl.toXml.
 */
package de.galbevo.firstspirit.service.permission.groups;

import de.galbevo.common.crypto.Arcfour;
import de.galbevo.common.crypto.CryptoUtilities;

import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UsersHandler extends DefaultHandler {

    private UsersImpl _users = null;
    /**
     * True only between the USERS start and end tags; USER elements outside them are ignored.
     */
    private boolean _parse = false;

    public UsersHandler(UsersImpl users) {
        _users = users;
    }

    public void startDocument() throws SAXException {
        // Clears the target so each parse replaces its users.
        _users.clear();
    }

    public void endDocument() throws SAXException {
        // noop
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (qName.equals("USERS")) {
            _parse = true;
        } else if (_parse) {
            if (qName.equals("USER")) {
                final User user = new UserImpl();
                user.setLogin(attributes.getValue("login"));
                user.setRealname(attributes.getValue("realname"));
                // Only the value 1 marks a user active; the attribute must be present.
                user.setActive(attributes.getValue("active").equals("1"));
                // Empty tokens are skipped, so groups="a,,b" yields a and b.
                final StringTokenizer st = new StringTokenizer(attributes.getValue("groups"), ",");
                while (st.hasMoreTokens()) {
                    user.addGroupId(st.nextToken());
                }
                // decrypt password
                final String passSt = attributes.getValue("password");
                // If decoding fails for any reason (a value without a colon, for example, makes
                // the substring call throw), the attribute text itself becomes the password.
                try {
                    // Splits at the first colon into base64 key and base64 ciphertext, matching
                    // the format UserImpl.toXml writes.
                    final int i = passSt.indexOf(':');
                    final byte[] key = CryptoUtilities.base64Decode(passSt.substring(0, i));
                    final byte[] crypt = CryptoUtilities.base64Decode(passSt.substring(i + 1));
                    final byte[] clear = new byte[crypt.length];
                    final Arcfour rc4 = new Arcfour(key, true);
                    rc4.decrypt(crypt, clear);
                    user.setPassword(new String(clear, UserImpl.ENCODING).toCharArray());
                } catch (Exception e) {
                    // store raw value
                    user.setPassword(passSt.toCharArray());
                }
                // Added without the duplicate-login check, so repeated logins in the file are all
                // kept.
                _users.addUserInternal(user);
            }
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals("USERS")) {
            _parse = false;
        }
    }
}
