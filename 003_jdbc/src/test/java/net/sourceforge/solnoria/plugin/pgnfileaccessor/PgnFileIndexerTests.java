/*
 * Shared JUnit tests for PGN file indexers. A subclass supplies create, and indexate builds the
 * indexer over a PgnFileSymbolGetter reading a three-game PGN that is written fresh to a temporary
 * folder before each test. One test checks game end positions, progress, reuse of an existing
 * index with its bookmarks, rebuilding after the file grows, and refusal of an index with another
 * version string. The other checks adding, finding, describing and removing bookmarks.
 */
package net.sourceforge.solnoria.plugin.pgnfileaccessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sourceforge.solnoria.common.DatabaseFormatException;
import net.sourceforge.solnoria.plugin.api.IPgnFileIndexer;
import net.sourceforge.solnoria.plugin.api.IPgnSymbolGetter;
import net.sourceforge.solnoria.plugin.api.IProgressReporter;
import stubs.PgnFileSymbolGetter;

/**
 * The jobs of a PGN file indexer, run for each indexer through the host's PGN reader stand-in.
 */
public abstract class PgnFileIndexerTests {

    /**
     * The three games end with 1-0, 1/2-1/2 and *, and the second has a brace comment between
     * moves.
     */
    private static final String PGN = "[Event \"One\"]\n[Result \"1-0\"]\n\n"
            + "1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# 1-0\n\n"
            + "[Event \"Two\"]\n[Result \"1/2-1/2\"]\n\n1. d4 d5 {a quiet game} 2. c4 1/2-1/2\n\n"
            + "[Event \"Three\"]\n[Result \"*\"]\n\n1. c4 *\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File pgn;

    protected abstract IPgnFileIndexer create(IPgnSymbolGetter psg, String pgnFileName,
            IProgressReporter reporter) throws Exception;

    protected IPgnFileIndexer indexate(IProgressReporter reporter) throws Exception {

        IPgnFileIndexer indexer = create(new PgnFileSymbolGetter(pgn.getPath()), pgn.getPath(), reporter);
        indexer.indexate();
        return indexer;
    }

    private static List<Long> positions(IPgnFileIndexer indexer) {

        List<Long> positions = new ArrayList<Long>();
        // The loop runs to getGameCount inclusive: position 0 is the file start and position i is
        // the byte just past game i's result.
        for (int i = 0; i <= indexer.getGameCount(); i++)
            positions.add(indexer.getGameBytePosition(i));
        return positions;
    }

    @Before
    public void writePgn() throws Exception {

        pgn = folder.newFile("games.pgn");
        Files.writeString(pgn.toPath(), PGN);
    }

    @Test
    public void indexesReusesRebuildsAndRefusesAnotherVersion() throws Exception {

        // Each end adds the length of the searched text so that it lands just past the result: 5
        // for "# 1-0", 10 for "c4 1/2-1/2" and 1 for "*".
        List<Long> ends = List.of(0L, PGN.indexOf("# 1-0") + 5L, PGN.indexOf("c4 1/2-1/2") + 10L,
                PGN.lastIndexOf('*') + 1L);
        List<Long> progress = new ArrayList<Long>();
        IPgnFileIndexer indexer = indexate(progress::add);
        assertEquals(3, indexer.getGameCount());
        assertEquals(ends, positions(indexer));
        // The reported steps add up to the last game's end, not to the file length, which is one
        // more because of the trailing newline.
        assertEquals(ends.get(3), progress.stream().reduce(0L, Long::sum));
        indexer.bookmark(1, "1.d4", true, "kept");
        indexer.close();

        // A second run over the unchanged file keeps the same positions and the bookmark made
        // before close.
        indexer = indexate(progress::add);
        assertEquals(ends, positions(indexer));
        assertTrue(indexer.isPositionBookmarked(1, "1.d4"));
        indexer.close();

        long modified = pgn.lastModified();
        Files.writeString(pgn.toPath(), "\n[Event \"Four\"]\n\n1. g3 0-1\n", StandardOpenOption.APPEND);
        // Moves the modification time on by ten seconds so that it differs from the earlier runs
        // even where the file system keeps coarse times.
        pgn.setLastModified(modified + 10000);
        indexer = indexate(progress::add);
        assertEquals(4, indexer.getGameCount());
        // The appended text ends in "0-1\n", so the fourth game ends one byte before the end of
        // the file.
        assertEquals(Files.size(pgn.toPath()) - 1, indexer.getGameBytePosition(4));
        indexer.close();

        // Opens the index file kept beside the PGN, whose name is the PGN path with .s3i added,
        // and overwrites its version string.
        try (Connection index = DriverManager.getConnection("jdbc:sqlite:" + pgn + ".s3i");
                PreparedStatement update = index.prepareStatement("update versionTbl set versionStr = ?")) {
            update.setString(1, "0.2");
            update.executeUpdate();
        }
        IPgnFileIndexer older = create(new PgnFileSymbolGetter(pgn.getPath()), pgn.getPath(), progress::add);
        // The message is the reason code's name, since DatabaseFormatException passes name() on as
        // its message.
        assertEquals(DatabaseFormatException.ReasonCode.TOO_HIGH_FILE_VERSION.name(),
                assertThrows(DatabaseFormatException.class, older::indexate).getMessage());
    }

    @Test
    public void keepsBookmarksWithDescriptionsAndTracks() throws Exception {

        IPgnFileIndexer indexer = indexate(progress -> {
        });
        indexer.bookmark(0, "1.e4", true, "first");
        indexer.bookmark(1, "1.d4", true, "second");
        indexer.bookmark(1, "1.d4 d5", true, "third");

        assertTrue(indexer.isPositionBookmarked(1, "1.d4"));
        assertFalse(indexer.isPositionBookmarked(2, "1.d4"));
        assertEquals(2, indexer.getIndexInBookmarks(1, "1.d4 d5"));
        assertEquals(-1, indexer.getIndexInBookmarks(2, "1.d4"));
        assertEquals(3, indexer.getBookmarkedPositionCount());
        assertEquals("1.d4 d5", indexer.getBookmarkedPositionIndexes(2).getGameTrack());
        assertEquals(1, indexer.getBookmarkedPositionIndexes(2).getGameIndex());
        assertEquals("second", indexer.getBookmarkedPositionDescription(1));
        indexer.setBookmarkedPositionDescription(1, "changed");
        assertEquals("changed", indexer.getBookmarkedPositionDescription(1));
        assertEquals(List.of("1.d4", "1.d4 d5"), indexer.getBookmarkGameTracks(1));

        // Removes game 0's bookmark; unbookmarking 1.c4 in game 2, which was never bookmarked,
        // changes nothing, so the count drops to 2.
        indexer.bookmark(0, "1.e4", false);
        indexer.bookmark(2, "1.c4", false);
        assertEquals(2, indexer.getBookmarkedPositionCount());
        // Later bookmarks move down one index, and their descriptions move with them.
        assertEquals(0, indexer.getIndexInBookmarks(1, "1.d4"));
        assertEquals("changed", indexer.getBookmarkedPositionDescription(0));

        indexer.removeBookmark(0);
        assertEquals(1, indexer.getBookmarkedPositionCount());
        assertEquals("1.d4 d5", indexer.getBookmarkedPositionIndexes(0).getGameTrack());
        assertEquals("third", indexer.getBookmarkedPositionDescription(0));

        indexer.clearBookmarks();
        assertEquals(0, indexer.getBookmarkedPositionCount());
        assertFalse(indexer.isPositionBookmarked(1, "1.d4 d5"));
    }
}
