package net.sourceforge.solnoria.plugin.api;

/**
 * Ordered pair of start pawns, the value of one byte in StartPawnSeriesEncoder.
 */
public final class StartPawnPair {

    private final StartPawn first;
    private final StartPawn second;

    public StartPawnPair(StartPawn first, StartPawn second) {

        this.first = first;
        this.second = second;
    }

    public StartPawn getFirst() {

        return first;
    }

    public StartPawn getSecond() {

        return second;
    }
}
