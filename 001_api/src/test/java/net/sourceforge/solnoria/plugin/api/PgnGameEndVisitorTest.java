/*
 * Feeds PgnGameEndVisitor a scripted symbol stream through a proxy getter and checks that
 * onGameEnd fires only for result symbols outside tags, at the positions the proxy reports.
 */
package net.sourceforge.solnoria.plugin.api;

import static net.sourceforge.solnoria.plugin.api.GameSymbolType.*;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class PgnGameEndVisitorTest {

    /** A symbol getter that reads the given types in turn; its byte position is the symbol's number. */
    private static IPgnSymbolGetter symbols(GameSymbolType... types) {

        Iterator<GameSymbolType> next = Arrays.asList(types).iterator();
        // Type and counter sit in one array because the lambda can capture only an effectively
        // final local; the counter starts at 0, so the first symbol read has position 1.
        Object[] current = { EndOfSource, 0L };
        return (IPgnSymbolGetter) Proxy.newProxyInstance(IPgnSymbolGetter.class.getClassLoader(),
                new Class<?>[] { IPgnSymbolGetter.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "read":
                        current[0] = next.hasNext() ? next.next() : EndOfSource;
                        current[1] = (Long) current[1] + 1;
                        return current[0] != EndOfSource;
                    case "getType":
                        return current[0];
                    default:
                        // Every other call, getBytePosition among them, answers the counter.
                        return current[1];
                    }
                });
    }

    @Test
    public void callsOnGameEndOncePerResultAndNeverInsideATag() {

        List<Long> ends = new ArrayList<Long>();
        new PgnGameEndVisitor(symbols(TagStarter, Move, GameEndWhiteWin, DoubleQuote, TagEnder,
                MoveNumberIndicatorWhite, Move, GameEndDraw,
                TagStarter, GameEndBlackWin, TagEnder, Move, TextComment, GameEndNoResult)) {

            @Override
            public void onGameEnd() {

                ends.add(getBytePosition());
            }
        }.traverse();

        // Counting reads, GameEndDraw is the 8th symbol and GameEndNoResult the 14th; the results
        // at 3 and 10 lie between TagStarter and TagEnder and cause no call.
        assertEquals(Arrays.asList(8L, 14L), ends);
    }
}
