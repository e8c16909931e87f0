/*
 * Enumerates piece counts zero to fifteen; each ordinal equals its count.
 */
package net.sourceforge.solnoria.plugin.api;

public enum PieceCount {
    ZERO, ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE, TEN, ELEVEN, TWELWE, THIRTEEN, FOURTEEN, FIFTEEN;
}
