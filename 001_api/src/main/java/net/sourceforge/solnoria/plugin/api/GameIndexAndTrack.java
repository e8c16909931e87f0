/*
 * Immutable value pairing a game index with a game track string, the form in which the indexer
 * interface returns a bookmarked position.
 */
package net.sourceforge.solnoria.plugin.api;

public class GameIndexAndTrack {

    private final int gameIndex;
    private final String gameTrack;

    public GameIndexAndTrack(int gameIndex, String gameTrack) {

        this.gameIndex = gameIndex;
        this.gameTrack = gameTrack;
    }

    public int getGameIndex() {

        return gameIndex;
    }

    public String getGameTrack() {

        return gameTrack;
    }
}
