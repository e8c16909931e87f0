package net.sourceforge.solnoria.plugin.api;

/**
 * This enum represents the possible start fields of the pawns.
 */
public enum StartPawn {

    /**
     * Enum order fixes the pair bytes in StartPawnSeriesEncoder; reordering changes the encodings.
     */
    a2, b2, c2, d2, e2, f2, g2, h2, A7, B7, C7, D7, E7, F7, G7, H7;
}
