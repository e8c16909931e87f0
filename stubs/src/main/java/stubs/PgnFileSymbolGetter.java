/*
 * Stand-in for the host's PGN reader, which is not part of this project. It reads a PGN file's
 * bytes and returns its symbols, as the host hands them to the PGN file indexers. The indexers call
 * read(), getType() and getBytePosition() alone; the other members are not supported.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.sourceforge.solnoria.plugin.api.GameSymbolType;
import net.sourceforge.solnoria.plugin.api.ICharGetter;
import net.sourceforge.solnoria.plugin.api.IPgnSymbolGetter;

public class PgnFileSymbolGetter implements IPgnSymbolGetter {

    private final byte[] bytes;
    private int position;
    private GameSymbolType type = GameSymbolType.EndOfSource;

    public PgnFileSymbolGetter(String pgnFileName) throws IOException {

        bytes = Files.readAllBytes(Paths.get(pgnFileName));
    }

    private char charAt(int index) {

        return (char) (bytes[index] & 0xff);
    }

    /**
     * Moves past the given end character; a backslash in a quoted value hides the character after it.
     */
    private void skipPast(char end) {

        while (position < bytes.length && charAt(position) != end)
            position += (end == '"' && charAt(position) == '\\') ? 2 : 1;
        position = Math.min(position + 1, bytes.length);
    }

    @Override
    public boolean read() {

        while (position < bytes.length && Character.isWhitespace(charAt(position)))
            position++;
        if (position == bytes.length) {

            type = GameSymbolType.EndOfSource;
            return false;
        }
        int start = position++;
        switch (charAt(start)) {
        case '[':
            type = GameSymbolType.TagStarter;
            break;
        case ']':
            type = GameSymbolType.TagEnder;
            break;
        case '"':
            skipPast('"');
            type = GameSymbolType.DoubleQuote;
            break;
        case '{':
            skipPast('}');
            type = GameSymbolType.TextComment;
            break;
        case ';':
            skipPast('\n');
            type = GameSymbolType.TextComment;
            break;
        case '(':
            type = GameSymbolType.VariationStarter;
            break;
        case ')':
            type = GameSymbolType.VariationEnder;
            break;
        default:
            while (position < bytes.length && !Character.isWhitespace(charAt(position))
                    && "[]{}();\"".indexOf(charAt(position)) < 0)
                position++;
            type = typeOf(new String(bytes, start, position - start, StandardCharsets.ISO_8859_1));
        }
        return true;
    }

    private static GameSymbolType typeOf(String token) {

        switch (token) {
        case "1-0":
            return GameSymbolType.GameEndWhiteWin;
        case "0-1":
            return GameSymbolType.GameEndBlackWin;
        case "1/2-1/2":
            return GameSymbolType.GameEndDraw;
        case "*":
            return GameSymbolType.GameEndNoResult;
        default:
            return token.startsWith("$") ? GameSymbolType.NAG : GameSymbolType.Move;
        }
    }

    @Override
    public GameSymbolType getType() {

        return type;
    }

    @Override
    public long getBytePosition() {

        return position;
    }

    @Override
    public void close() {
    }

    @Override
    public String getContent() {

        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAtEnd() {

        throw new UnsupportedOperationException();
    }

    @Override
    public Object getAdditionalContent() {

        throw new UnsupportedOperationException();
    }

    @Override
    public int getLineNo() {

        throw new UnsupportedOperationException();
    }

    @Override
    public ICharGetter getCharGetter() {

        throw new UnsupportedOperationException();
    }

    @Override
    public String getEncoding() {

        throw new UnsupportedOperationException();
    }
}
