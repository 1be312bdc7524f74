/*
 * Stand-in for the PIM API (JSR-75) exception, which MicroEmulator does not have. The phone-book
 * stand-in (PIM.openPIMList) throws it when its contacts file cannot be read.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(final String message) {
        super(message);
    }
}
