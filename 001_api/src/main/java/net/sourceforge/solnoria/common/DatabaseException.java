package net.sourceforge.solnoria.common;

/**
 * Checked exception for a failed database operation, made from its cause.
 */
public class DatabaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatabaseException(Throwable cause) {

        super(cause);
    }
}
