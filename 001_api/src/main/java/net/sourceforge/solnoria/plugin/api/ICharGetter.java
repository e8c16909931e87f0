/*
 * Declares a character source that reads forward, can step back one character, reports byte, line
 * and column positions, and extracts a string between two positions.
 */
package net.sourceforge.solnoria.plugin.api;

public interface ICharGetter {

    public char getChar();

    public boolean isAtEnd();

    public void backOne();

    public void close();

    public long getBytePosition();

    public String getString(long i, long j);

    public void init();

    public int getPositionInLine();

    public void ignoreRestOfCurrentLine();

    public String getEncoding();

    public int getLineNo();
}
