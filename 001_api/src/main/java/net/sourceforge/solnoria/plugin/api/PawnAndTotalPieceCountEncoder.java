/*
 * Maps each interned pawn-and-piece count to a distinct byte and back, numbering pairs from
 * Byte.MIN_VALUE in the same row-by-row order that PawnAndPieceCount uses.
 */
package net.sourceforge.solnoria.plugin.api;

import java.util.HashMap;
import java.util.Map;

public class PawnAndTotalPieceCountEncoder {

    private static final Map<PawnAndPieceCount, Byte> fromCountsToByte = new HashMap<PawnAndPieceCount, Byte>();
    private static final Map<Byte, PawnAndPieceCount> fromByteToCounts = new HashMap<Byte, PawnAndPieceCount>();

    static {

        // There are 108 pairs (16 + 15 + ... + 8), so codes run from -128 to -21 without wrapping;
        // ZERO pawns with ZERO pieces is -128.
        byte currentByte = Byte.MIN_VALUE;

        for (int i = 0; i < PawnCount.values().length; i++) {

            PawnCount pawnCount = PawnCount.values()[i];

            for (int j = 0; j < PieceCount.values().length - i; j++) {

                PieceCount pieceCount = PieceCount.values()[j];
                PawnAndPieceCount pawnAndPieceCount = PawnAndPieceCount.get(pawnCount, pieceCount);

                fromCountsToByte.put(pawnAndPieceCount, Byte.valueOf(currentByte));
                fromByteToCounts.put(Byte.valueOf(currentByte), pawnAndPieceCount);

                currentByte++;
            }
        }
    }

    public byte encode(PawnAndPieceCount pawnAndPieceCount) {

        // A null key makes get return null, and unboxing then throws NullPointerException.
        return fromCountsToByte.get(pawnAndPieceCount).byteValue();
    }

    public PawnAndPieceCount decode(byte b) {

        // Bytes from -20 to 127 were never assigned and decode to null.
        return fromByteToCounts.get(Byte.valueOf(b));
    }

}
