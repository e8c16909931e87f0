/*
 * Packs a series of start pawns two per byte and unpacks it one pawn per call. The static block
 * gives each ordered pair of the 16 pawns one of the 256 byte values, stored in both directions.
 * encode walks the series in pairs and closes it with a same-pawn pair, and decode, after
 * setBytes, returns pawns until one repeats the pawn before it. The decoding position is kept in
 * the instance, so one instance decodes one array at a time.
 */
package net.sourceforge.solnoria.plugin.api;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class StartPawnSeriesEncoder {

    private static final Map<StartPawn, Map<StartPawn, Byte>> fromPawnsToByte = new HashMap<StartPawn, Map<StartPawn, Byte>>();
    private static final Map<Byte, StartPawnPair> fromByteToPawns = new HashMap<Byte, StartPawnPair>();

    static {

        // The 16 by 16 pairs use each of the 256 byte values once: pair (first, second) gets -128
        // plus 16 times the first ordinal plus the second, so (a2,a2) is -128 and (a2,b2) is -127;
        // the last increment past 127 wraps but is never stored.
        byte currentByteValue = Byte.MIN_VALUE;

        for (int i = 0; i < StartPawn.values().length; i++) {

            StartPawn firstPawn = StartPawn.values()[i];
            Map<StartPawn, Byte> fromPawnsToByteEntry = new HashMap<StartPawn, Byte>();

            for (int j = 0; j < StartPawn.values().length; j++) {

                StartPawn secondPawn = StartPawn.values()[j];

                fromPawnsToByteEntry.put(secondPawn, Byte.valueOf(currentByteValue));
                fromByteToPawns.put(Byte.valueOf(currentByteValue), new StartPawnPair(firstPawn,
                        secondPawn));

                currentByteValue++;
            }
            fromPawnsToByte.put(firstPawn, fromPawnsToByteEntry);
        }
    }

    /**
     * The empty series is this pair (h2,h2) twice. One pawn x is (x,x) followed by nothing or by
     * the padding 0, so no other series starts with two equal same-pawn pairs.
     */
    private static final byte emptySeriesByte = fromPawnsToByte.get(StartPawn.h2).get(StartPawn.h2).byteValue();

    /**
     * The array must hold every pair plus any closing pair; with 8 bytes, more than 16 pawns run
     * past the end and throw ArrayIndexOutOfBoundsException.
     */
    private byte[] encode(StartPawnSeries pawns, int outputLength) {

        byte[] result = new byte[outputLength];

        // An empty series becomes outputLength copies of the marker: an empty array when unpadded
        // and eight marker bytes when padded.
        if (pawns.size() == 0) {

            Arrays.fill(result, emptySeriesByte);

            return result;
        }

        short byteIndex = 0;
        StartPawn firstPawn = null;
        StartPawn secondPawn = null;
        int i;

        // Even positions wait in firstPawn, and each odd position completes a pair and writes one
        // byte, so [a2, b2, c2] first writes (a2,b2).
        for (i = 0; i < pawns.getSeries().size(); i++)
            if (i % 2 == 0)
                firstPawn = pawns.getSeries().get(i);
            else {

                secondPawn = pawns.getSeries().get(i);
                result[byteIndex++] = fromPawnsToByte.get(firstPawn).get(secondPawn).byteValue();
            }

        // An odd count closes with the unpaired pawn doubled, so [a2, b2, c2] ends with (c2,c2).
        // An even count repeats its last pawn as a pair only if room remains, which holds when
        // padded below 16 pawns but never unpadded, where the length is exactly half the count.
        if (i % 2 == 1)
            result[byteIndex] = fromPawnsToByte.get(firstPawn).get(firstPawn).byteValue();
        else if (byteIndex < outputLength)
            result[byteIndex] = fromPawnsToByte.get(secondPawn).get(secondPawn).byteValue();

        return result;
    }

    public byte[] encode(StartPawnSeries pawns, boolean padding) {

        // Padding fixes the length at 8 bytes, enough for 16 pawns, and leaves every byte after
        // the closing pair at 0.
        return padding ? encode(pawns, 8) : encode(pawns);
    }

    public byte[] encode(StartPawnSeries pawns) {

        // Five pawns give 3 bytes; zero pawns give none.
        int outputLength = (pawns.size() + 1) / 2;

        return encode(pawns, outputLength);
    }

    /**
     * decodeBytesIndex and decodeInFirstHalfByte select the next half-byte to read,
     * decodeCurrentPair keeps a byte's pair between its two halves, and decodePreviousReturnValue
     * holds the last pawn for end detection.
     */
    private byte[] bytesToDecode;
    private short decodeBytesIndex;
    private boolean decodeInFirstHalfByte;
    private StartPawnPair decodeCurrentPair;
    private StartPawn decodePreviousReturnValue;

    /**
     * Resets decoding to the first half of byte 0, or past the end for the empty series; call
     * before decode.
     */
    public void setBytes(byte[] bytes) {

        this.bytesToDecode = bytes;
        // Two marker bytes are needed because a lone (h2,h2) byte is a one-pawn series; a length-0
        // array needs no check, since decode finds it exhausted at once.
        boolean empty = bytes.length > 1 && bytes[0] == emptySeriesByte && bytes[1] == emptySeriesByte;
        this.decodeBytesIndex = (short) (empty ? bytes.length : 0);
        this.decodeInFirstHalfByte = true;
        this.decodePreviousReturnValue = null;
    }

    public StartPawn decode() {

        // Once the index reaches the array length, every call returns null.
        if (bytesToDecode.length <= decodeBytesIndex)
            return null;

        final StartPawn returnValue;

        // The first half looks the byte up and returns the pair's first pawn; the second half
        // returns the cached pair's second pawn and moves on to the next byte.
        if (decodeInFirstHalfByte) {

            decodeCurrentPair = fromByteToPawns.get(bytesToDecode[decodeBytesIndex]);
            decodeInFirstHalfByte = !decodeInFirstHalfByte;
            returnValue = decodeCurrentPair.getFirst();
        } else {

            decodeInFirstHalfByte = !decodeInFirstHalfByte;
            decodeBytesIndex++;
            returnValue = decodeCurrentPair.getSecond();
        }

        // For bytes (a2,b2),(c2,c2), successive calls return a2, b2 and c2, then null when c2
        // comes again; the series ends at the first null.
        if (returnValue.equals(decodePreviousReturnValue))
            return null;  // a repeated pawn marks the end of the encoded series
        else
            decodePreviousReturnValue = returnValue;

        return returnValue;
    }
}
