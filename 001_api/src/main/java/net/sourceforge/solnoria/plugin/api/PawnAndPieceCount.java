/*
 * Interns every allowed pairing of pawn and piece counts in a static triangular table, so callers
 * share one instance per pair. The static block fills row i, for pawn count i, with 16 minus i
 * piece entries; get looks an instance up by the two ordinals, and the private constructor rejects
 * ordinal sums above 15. Because instances are shared, equals and hashCode agree with identity for
 * every instance the table hands out.
 */
package net.sourceforge.solnoria.plugin.api;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains counts of pawns and pieces present in a position. The
 * combined count of pawns and pieces is limited to 15.
 */
public class PawnAndPieceCount {

    /**
     * Indexed by pawn ordinal and then piece ordinal; row 0 holds 16 entries and row 8 holds 8.
     */
    private static final List<List<PawnAndPieceCount>> values = new ArrayList<List<PawnAndPieceCount>>();
    private final PieceCount pieceCount;
    private final PawnCount pawnCount;

    static {

        for (int i = 0; i < PawnCount.values().length; i++) {

            values.add(new ArrayList<PawnAndPieceCount>());
            PawnCount pawnCount = PawnCount.values()[i];

            // Stopping at 16 minus i keeps the ordinal sum at most 15: for THREE pawns, pieces run
            // from ZERO to TWELWE.
            for (int j = 0; j < PieceCount.values().length - i; j++) {

                PieceCount pieceCount = PieceCount.values()[j];

                values.get(i).add(new PawnAndPieceCount(pawnCount, pieceCount));
            }
        }
    }

    private PawnAndPieceCount(PawnCount pawnCount, PieceCount pieceCount) {

        // The static loop never builds a pair over the limit, so this throw is not reached during
        // table building.
        if (pawnCount.ordinal() + pieceCount.ordinal() > 15)
            throw new IllegalArgumentException("too many pawns or pieces!");

        this.pawnCount = pawnCount;
        this.pieceCount = pieceCount;
    }

    public PawnCount getPawnCount() {

        return this.pawnCount;
    }

    public PieceCount getPieceCount() {

        return this.pieceCount;
    }

    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        // Both fields are non-null because the constructor calls ordinal on each argument.
        result = prime * result + ((pawnCount == null) ? 0 : pawnCount.hashCode());
        result = prime * result + ((pieceCount == null) ? 0 : pieceCount.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        PawnAndPieceCount other = (PawnAndPieceCount) obj;

        if (pawnCount != other.pawnCount)
            return false;
        if (pieceCount != other.pieceCount)
            return false;
        return true;
    }

    public static PawnAndPieceCount get(PawnCount pawnCount, PieceCount pieceCount) {

        // A pair over the limit, such as EIGHT pawns and NINE pieces, has no entry, and the inner
        // list throws IndexOutOfBoundsException; an allowed pair returns the same instance on
        // every call.
        return PawnAndPieceCount.values.get(pawnCount.ordinal()).get(pieceCount.ordinal());
    }

}
