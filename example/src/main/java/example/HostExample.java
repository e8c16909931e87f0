/*
 * Runs the host's side for the four plug-ins on one PGN file. It indexes the file over JDBC and
 * bookmarks the first game's start, then reopens the same index over sqlite4java to read that
 * bookmark. Next it files one item per game in a folder database, and last it searches a new
 * position index of three made-up games. Each step prints what it found, and each store is closed
 * before the next one opens. On a rerun, the existing index, bookmark, folder and items are
 * reported rather than made again.
 */
package example;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sourceforge.solnoria.plugin.api.FolderItem;
import net.sourceforge.solnoria.plugin.api.PawnAndPieceCount;
import net.sourceforge.solnoria.plugin.api.PawnCount;
import net.sourceforge.solnoria.plugin.api.PieceCount;
import net.sourceforge.solnoria.plugin.api.StartPawn;
import net.sourceforge.solnoria.plugin.api.StartPawnSeries;
import net.sourceforge.solnoria.plugin.foldermanager.sqlite4java.FolderManagerSqlite4Java;
import net.sourceforge.solnoria.plugin.pgnfileaccessor.sqlite.jdbc.SqLitePgnFileIndexerI386;
import net.sourceforge.solnoria.plugin.pgnfileaccessor.sqlite4java.SqLitePgnFileIndexerSqlite4java;
import net.sourceforge.solnoria.plugin.positionsearchindexer.PositionSearchIndexer;
import stubs.PgnFileSymbolGetter;

/**
 * Does the host's part for the four plug-ins on the PGN file named by the first argument.
 */
public class HostExample {

    /** The game track of the bookmarked position: the first game's start. */
    private static final String TRACK = "start";
    private static final String FOLDER = "Games";
    /** Held here so that its level stays set: sqlite4java's log of each connection is left out. */
    private static final Logger SQLITE4JAVA_LOG = Logger.getLogger("com.almworks.sqlite4java");

    public static void main(String[] args) throws Exception {

        String pgn = args[0];
        SQLITE4JAVA_LOG.setLevel(Level.WARNING);

        // 1. Index the PGN over JDBC and bookmark the first game's start.
        System.out.println(new File(pgn + ".s3i").exists() ? "Index already there" : "Index created");
        // A one-element array, so that the reporter lambda can add each step to it.
        long[] progress = { 0 };
        SqLitePgnFileIndexerI386 jdbcIndexer = new SqLitePgnFileIndexerI386(new PgnFileSymbolGetter(pgn), pgn,
                step -> progress[0] += step);
        jdbcIndexer.indexate();
        System.out.println("JDBC indexer: " + jdbcIndexer.getGameCount() + " games, progress " + progress[0]);
        // Prints getGameCount + 1 positions: 0 for the file start, then the byte just past each
        // game's result.
        for (int i = 0; i <= jdbcIndexer.getGameCount(); i++)
            System.out.println("  byte position " + i + ": " + jdbcIndexer.getGameBytePosition(i));
        // Checked so that a rerun reports the existing bookmark instead of bookmarking the
        // position again.
        if (jdbcIndexer.isPositionBookmarked(0, TRACK))
            System.out.println("Bookmark already there");
        else
            jdbcIndexer.bookmark(0, TRACK, true, "Start of the first game");
        System.out.println("Bookmarks: " + jdbcIndexer.getBookmarkedPositionCount());
        jdbcIndexer.close();

        // 2. The same index, over sqlite4java.
        SqLitePgnFileIndexerSqlite4java sqlite4javaIndexer = new SqLitePgnFileIndexerSqlite4java(
                new PgnFileSymbolGetter(pgn), pgn, step -> {
                });
        sqlite4javaIndexer.indexate();
        System.out.println("sqlite4java indexer: " + sqlite4javaIndexer.getGameCount() + " games, index "
                + (sqlite4javaIndexer.wasCreatedAnew() ? "rebuilt" : "reused"));
        // Looks up, through the other library, the bookmark made in step 1, by its game and track.
        System.out.println("Bookmark: " + sqlite4javaIndexer
                .getBookmarkedPositionDescription(sqlite4javaIndexer.getIndexInBookmarks(0, TRACK)));
        // Kept so that step 3 can make one item per game after this indexer closes.
        long gameCount = sqlite4javaIndexer.getGameCount();
        sqlite4javaIndexer.close();

        // 3. A folder with one item per game.
        FolderManagerSqlite4Java folders = new FolderManagerSqlite4Java(pgn + ".folders");
        // The manager reopens in the folder that was current at its last close, so the root is
        // selected first.
        folders.selectRootFolder();
        if (!folders.addNewFolder(FOLDER))
            System.out.println("Folder " + FOLDER + " already there");
        // Matched ignoring case, because addNewFolder refuses a name that differs only in case, so
        // the existing folder may be spelled differently.
        for (int i = 0; i < folders.getFolderCount(); i++)
            if (folders.getFolderName(i).equalsIgnoreCase(FOLDER))
                folders.selectFolderByIndex(i);
        if (folders.getItemCount() > 0)
            System.out.println("Items already there");
        else
            for (int i = 0; i < gameCount; i++)
                folders.addNewItem(new FolderItem("Game " + (i + 1), i));
        System.out.println("Folder " + folders.getCurrentPath() + ":");
        for (int i = 0; i < folders.getItemCount(); i++)
            System.out.println("  " + folders.getItem(i).getDescription() + ", content index "
                    + folders.getItem(i).getContentIndex());
        folders.close();

        // 4. A position search index from three game records, and one search.
        PositionSearchIndexer positions = new PositionSearchIndexer(pgn, true);
        positions.addGame(count(PawnCount.FOUR, PieceCount.THREE), count(PawnCount.FOUR, PieceCount.THREE),
                series(StartPawn.e2, StartPawn.E7, StartPawn.d2));
        positions.addGame(count(PawnCount.EIGHT, PieceCount.SEVEN), count(PawnCount.EIGHT, PieceCount.SEVEN),
                series(StartPawn.d2, StartPawn.D7));
        positions.addGame(count(PawnCount.TWO, PieceCount.ONE), count(PawnCount.THREE, PieceCount.ONE),
                series(StartPawn.e2, StartPawn.d2, StartPawn.E7, StartPawn.c2));
        // A search needs this first; without it initializeSearch throws an Error.
        positions.setUpdated(true);
        // Game 1, with eight pawns a side and neither e2 nor E7 moved, can't match; the other two
        // have all three moved pawns and at most four pawns a side.
        positions.initializeSearch(count(PawnCount.FIVE, PieceCount.SEVEN), count(PawnCount.FIVE, PieceCount.SEVEN),
                EnumSet.of(StartPawn.e2, StartPawn.d2, StartPawn.E7));
        List<Long> found = new ArrayList<Long>();
        for (long index = positions.getNextGameIndex(); index >= 0; index = positions.getNextGameIndex())
            found.add(index);
        System.out.println("Position search, at most 5 pawns a side with e2, d2 and e7 moved: games " + found);
        positions.close();
    }

    private static PawnAndPieceCount count(PawnCount pawns, PieceCount pieces) {

        return PawnAndPieceCount.get(pawns, pieces);
    }

    private static StartPawnSeries series(StartPawn... pawns) {

        StartPawnSeries series = new StartPawnSeries();
        for (StartPawn pawn : pawns)
            series.add(pawn);
        return series;
    }
}
