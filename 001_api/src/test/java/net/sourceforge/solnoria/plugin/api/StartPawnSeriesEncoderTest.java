/*
 * Round-trips start pawn series through StartPawnSeriesEncoder with and without padding, checking
 * the byte count and that decoding returns the pawns in their original order.
 */
package net.sourceforge.solnoria.plugin.api;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartPawnSeriesEncoderTest {

    private static List<StartPawn> roundTrip(List<StartPawn> pawns, boolean padding, int expectedLength) {

        StartPawnSeries series = new StartPawnSeries();
        pawns.forEach(series::add);
        StartPawnSeriesEncoder encoder = new StartPawnSeriesEncoder();
        byte[] bytes = encoder.encode(series, padding);
        assertEquals(expectedLength, bytes.length);

        List<StartPawn> decoded = new ArrayList<StartPawn>();
        encoder.setBytes(bytes);
        // decode yields the pawns in turn and then null, which ends the loop.
        for (StartPawn pawn = encoder.decode(); pawn != null; pawn = encoder.decode())
            decoded.add(pawn);
        return decoded;
    }

    @Test
    public void oddEvenAndFullSeriesSurviveEncodingPaddedAndNot() {

        List<StartPawn> odd = Arrays.asList(StartPawn.e2, StartPawn.D7, StartPawn.a2);
        List<StartPawn> even = Arrays.asList(StartPawn.h2, StartPawn.H7, StartPawn.c2, StartPawn.C7);
        List<StartPawn> full = Arrays.asList(StartPawn.values());

        // Three pawns take two bytes and four take two, as each byte holds a pair; padded, every
        // series takes eight bytes, as the full series does unpadded.
        assertEquals(odd, roundTrip(odd, false, 2));
        assertEquals(odd, roundTrip(odd, true, 8));
        assertEquals(even, roundTrip(even, false, 2));
        assertEquals(even, roundTrip(even, true, 8));
        assertEquals(full, roundTrip(full, false, 8));
        assertEquals(full, roundTrip(full, true, 8));
    }

    @Test
    public void emptySeriesStaysApartFromTheSeriesOfOneH2() {

        List<StartPawn> h2 = Arrays.asList(StartPawn.h2);

        assertEquals(List.of(), roundTrip(List.of(), false, 0));
        // Padded, the empty series and the series of one h2 both take eight bytes, yet they must
        // decode differently.
        assertEquals(List.of(), roundTrip(List.of(), true, 8));
        assertEquals(h2, roundTrip(h2, false, 1));
        assertEquals(h2, roundTrip(h2, true, 8));
    }
}
