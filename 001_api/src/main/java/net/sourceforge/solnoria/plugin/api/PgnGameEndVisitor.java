package net.sourceforge.solnoria.plugin.api;

/**
 * This class traverses a set of chess games in the PGN format and calls
 * onGameEnd() at the end of each game.
 */
public abstract class PgnGameEndVisitor implements IGameSetTraverser {

    private final IPgnSymbolGetter psg;

    public PgnGameEndVisitor(IPgnSymbolGetter psg) {

        this.psg = psg;
    }

    @Override
    public final void traverse() {

        while (psg.read()) {

            // Everything up to TagEnder is skipped, so no symbol inside a tag can trigger
            // onGameEnd.
            if (psg.getType().equals(GameSymbolType.TagStarter))
                while (psg.read() && !psg.getType().equals(GameSymbolType.TagEnder))
                    ;

            if (GameSymbolType.isGameTerminator(psg.getType()))
                onGameEnd();
        }
    }

    public abstract void onGameEnd();

    /**
     * Delegates to the symbol getter, so it reflects the symbol read most recently.
     */
    public final long getBytePosition() {

        return psg.getBytePosition();
    }

}
