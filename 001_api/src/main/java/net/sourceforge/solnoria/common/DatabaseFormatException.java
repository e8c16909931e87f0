package net.sourceforge.solnoria.common;

/**
 * Checked exception for a database file that cannot be used; the reason code is the message.
 */
public class DatabaseFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum ReasonCode {
        TOO_HIGH_FILE_VERSION, INVALID_FILE_CONTENT, DATABASE_READ_ERROR, UNKOWN;
    }

    public DatabaseFormatException(ReasonCode reasonCode) {

        super(reasonCode.name());
    }

    public DatabaseFormatException(ReasonCode reasonCode, Throwable cause) {

        super(reasonCode.name(), cause);
    }
}
