/*
 * Checks that PawnAndTotalPieceCountEncoder gives a distinct byte to each pawn and piece count
 * pairing whose ordinals sum to at most 15, and that decoding that byte returns the same shared
 * PawnAndPieceCount instance.
 */
package net.sourceforge.solnoria.plugin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PawnAndTotalPieceCountEncoderTest {

    @Test
    public void everyCombinationUpToFifteenGetsItsOwnByteAndDecodesBack() {

        PawnAndTotalPieceCountEncoder encoder = new PawnAndTotalPieceCountEncoder();
        Set<Byte> bytes = new HashSet<Byte>();

        for (PawnCount pawns : PawnCount.values())
            for (PieceCount pieces : PieceCount.values())
                if (pawns.ordinal() + pieces.ordinal() <= 15) {

                    PawnAndPieceCount count = PawnAndPieceCount.get(pawns, pieces);
                    byte b = encoder.encode(count);
                    bytes.add(b);
                    // This is assertSame, not assertEquals: decode must return the very object
                    // that get handed out.
                    assertSame(count, encoder.decode(b));
                }

        // The set keeps only distinct bytes, so two pairings sharing a byte would count once.
        assertEquals(108, bytes.size());
    }
}
