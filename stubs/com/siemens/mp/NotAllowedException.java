// Stand-in for the Siemens handset API: the handset refuses an action (here the user does not allow an SMS).
package com.siemens.mp;

public class NotAllowedException extends Exception {
    public NotAllowedException(String message) {
        super(message);
    }
}
