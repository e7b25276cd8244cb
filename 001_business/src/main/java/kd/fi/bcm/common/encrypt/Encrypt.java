package kd.fi.bcm.common.encrypt;

/** Turns a text into a fixed-length code (e.g. for lock keys). */
public interface Encrypt {
    /**
     * The implementations EncryptFactory returns give the same code for the same text.
     */
    String ecode(String text);
}
