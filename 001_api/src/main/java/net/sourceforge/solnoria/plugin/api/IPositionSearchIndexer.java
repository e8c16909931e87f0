/*
 * Declares a per-game index keyed by a minimum and maximum pawn-and-piece count and a start-pawn
 * series. A search is set up by initializeSearch with a set of start pawns, and getNextGameIndex
 * then yields game indexes one at a time. Games are added or updated with the same descriptors,
 * with prepareBulkAdding and finishBulkAdding around bulk additions, and an updated flag can be
 * read and set.
 */
package net.sourceforge.solnoria.plugin.api;

import java.io.IOException;
import java.util.Set;

public interface IPositionSearchIndexer {

    public void initializeSearch(PawnAndPieceCount minPawnPiece, PawnAndPieceCount maxPawnPiece,
            Set<StartPawn> startPawns) throws IOException;

    public long getNextGameIndex() throws IOException;

    public void addGame(PawnAndPieceCount minPawnAndPieceCount,
            PawnAndPieceCount maxPawnAndPieceCount, StartPawnSeries startPawns) throws IOException;

    public void updateGame(long gameIndex, PawnAndPieceCount minPawnAndPieceCount,
            PawnAndPieceCount maxPawnAndPieceCount, StartPawnSeries startPawns) throws IOException;

    public boolean isUpdated();

    public void setUpdated(boolean updated);

    void prepareBulkAdding() throws IOException;

    void finishBulkAdding() throws IOException;
}
