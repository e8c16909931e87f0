/*
 * Runs the shared indexer tests on SqLitePgnFileIndexerI386 and adds one more: after close, the
 * indexer still answers a bookmark query, and a bookmark made afterwards is found at index 0.
 */
package net.sourceforge.solnoria.plugin.pgnfileaccessor.sqlite.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import net.sourceforge.solnoria.plugin.api.IPgnFileIndexer;
import net.sourceforge.solnoria.plugin.api.IPgnSymbolGetter;
import net.sourceforge.solnoria.plugin.api.IProgressReporter;
import net.sourceforge.solnoria.plugin.pgnfileaccessor.PgnFileIndexerTests;

public class SqLitePgnFileIndexerI386Test extends PgnFileIndexerTests {

    @Override
    protected IPgnFileIndexer create(IPgnSymbolGetter psg, String pgnFileName, IProgressReporter reporter) {

        return new SqLitePgnFileIndexerI386(psg, pgnFileName, reporter);
    }

    @Test
    public void bookmarksAfterAQueryReopenedTheClosedIndex() throws Exception {

        IPgnFileIndexer indexer = indexate(progress -> {
        });
        indexer.close();
        // The query comes first, on the closed indexer, while game 0 has no bookmark yet.
        assertFalse(indexer.isPositionBookmarked(0, "1.e4"));
        indexer.bookmark(0, "1.e4", true);
        assertEquals(0, indexer.getIndexInBookmarks(0, "1.e4"));
    }
}
