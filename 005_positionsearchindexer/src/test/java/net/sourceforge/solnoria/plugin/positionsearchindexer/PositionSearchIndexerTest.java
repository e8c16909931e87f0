/*
 * Tests PositionSearchIndexer: games added singly or in bulk get consecutive indexes, a search
 * returns the indexes of matching games, an update changes whether a game matches, and the stored
 * games are found again through a second instance. A search must be marked updated first, or
 * initializeSearch throws an Error.
 */
package net.sourceforge.solnoria.plugin.positionsearchindexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sourceforge.solnoria.plugin.api.PawnAndPieceCount;
import net.sourceforge.solnoria.plugin.api.PawnCount;
import net.sourceforge.solnoria.plugin.api.PieceCount;
import net.sourceforge.solnoria.plugin.api.StartPawn;
import net.sourceforge.solnoria.plugin.api.StartPawnSeries;

public class PositionSearchIndexerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static PawnAndPieceCount count(int pawns) {
		// The piece count is SEVEN in every game and search here, so only pawns and moved start
		// pawns decide a match.
		return PawnAndPieceCount.get(PawnCount.values()[pawns], PieceCount.SEVEN);
	}

	private static StartPawnSeries series(StartPawn... pawns) {
		StartPawnSeries series = new StartPawnSeries();
		for (StartPawn pawn : pawns)
			series.add(pawn);
		return series;
	}

	/** Searches for at most five pawns a side, with e2, d2 and D7 moved. */
	private static List<Long> search(PositionSearchIndexer indexer) throws IOException {
		// Needed before each search; without it initializeSearch throws, as the second test
		// checks.
		indexer.setUpdated(true);
		indexer.initializeSearch(count(5), count(5), EnumSet.of(StartPawn.e2, StartPawn.d2, StartPawn.D7));
		List<Long> found = new ArrayList<Long>();
		for (long index = indexer.getNextGameIndex(); index >= 0; index = indexer.getNextGameIndex())
			found.add(index);
		return found;
	}

	@Test
	public void findsGamesAddedOneByOneInBulkOrUpdatedAndKeepsThemOnReopen() throws IOException {
		String name = folder.getRoot() + "/games";
		PositionSearchIndexer indexer = new PositionSearchIndexer(name);
		indexer.addGame(count(4), count(5), series(StartPawn.e2, StartPawn.D7, StartPawn.d2));
		indexer.addGame(count(6), count(4), series(StartPawn.e2, StartPawn.D7, StartPawn.d2));
		indexer.prepareBulkAdding();
		indexer.addGame(count(3), count(2), series(StartPawn.d2, StartPawn.e2, StartPawn.D7, StartPawn.c2));
		indexer.addGame(count(5), count(5), series(StartPawn.e2, StartPawn.c2, StartPawn.D7));
		indexer.addGame(count(5), count(5), series(StartPawn.e2, StartPawn.D7));
		indexer.finishBulkAdding();
		// Game 1 has six white pawns, over the limit, and games 3 and 4 lack d2; games 0 and 2
		// match although their pawns come in other orders and game 2 also has c2.
		assertEquals(List.of(0L, 2L), search(indexer));

		indexer.updateGame(1, count(5), count(4), series(StartPawn.D7, StartPawn.e2, StartPawn.d2));
		// After the update, game 1 has five and four pawns and all three moved pawns, so it
		// matches.
		assertEquals(List.of(0L, 1L, 2L), search(indexer));

		assertEquals(List.of(0L, 1L, 2L), search(new PositionSearchIndexer(name + ".s3pi")));
		// With true, the same name gives an index with no games.
		assertEquals(List.of(), search(new PositionSearchIndexer(name, true)));
	}

	@Test
	public void refusesASearchUntilMarkedUpdated() throws IOException {
		PositionSearchIndexer indexer = new PositionSearchIndexer(folder.getRoot() + "/games");
		assertThrows(Error.class, () -> indexer.initializeSearch(count(5), count(5), EnumSet.noneOf(StartPawn.class)));
	}
}
