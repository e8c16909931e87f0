/*
 * Enumerates pawn counts zero to eight; each ordinal equals its count and serves as a table index.
 */
package net.sourceforge.solnoria.plugin.api;

public enum PawnCount {
    ZERO, ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT;
}
