/*
 * Specializes the symbol reader to string content and adds byte, line and encoding queries plus
 * access to the underlying character source.
 */
package net.sourceforge.solnoria.plugin.api;

public interface IPgnSymbolGetter extends IGameSymbolGetter<String> {

    public void close();

    public long getBytePosition();

    public int getLineNo();

    public ICharGetter getCharGetter();

    String getEncoding();
}
