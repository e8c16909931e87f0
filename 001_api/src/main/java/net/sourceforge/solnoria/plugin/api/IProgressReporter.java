/*
 * Declares a callback that receives a progress value as a long.
 */
package net.sourceforge.solnoria.plugin.api;

public interface IProgressReporter {

    public void reportProgress(long progress);
}
