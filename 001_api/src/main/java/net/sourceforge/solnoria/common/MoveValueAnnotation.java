/*
 * An enum with no constants, so no value of it exists besides null.
 */
package net.sourceforge.solnoria.common;

public enum MoveValueAnnotation {
}
