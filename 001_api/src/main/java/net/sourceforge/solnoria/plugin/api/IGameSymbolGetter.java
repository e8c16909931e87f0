/*
 * Declares a symbol reader: read advances and reports success, then getType and getContent
 * describe the current symbol.
 */
package net.sourceforge.solnoria.plugin.api;

public interface IGameSymbolGetter<T> {
    public GameSymbolType getType();

    public T getContent();

    public boolean isAtEnd();

    public abstract boolean read();

    public abstract Object getAdditionalContent();
}
