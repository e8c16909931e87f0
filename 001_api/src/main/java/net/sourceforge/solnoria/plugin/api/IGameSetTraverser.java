package net.sourceforge.solnoria.plugin.api;

/**
 * Implemented by classes that traverse a set of games in a constant forward
 * direction.
 */
public interface IGameSetTraverser {

    /**
     * Performs one forward pass; PgnGameEndVisitor keeps reading until read returns false.
     */
    public void traverse();

}
