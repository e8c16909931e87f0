/*
 * Immutable pair of a zero-based bookmark index and the game track of the bookmarked position.
 */
package net.sourceforge.solnoria.plugin.api;

public final class BookmarkChangeDescription {

    private final int bookmarkIndex;
    private final String gameTrack;

    public BookmarkChangeDescription(int bookmarkIndex, String gameTrack) {

        this.bookmarkIndex = bookmarkIndex;
        this.gameTrack = gameTrack;
    }

    /**
     * Converts the stored zero-based index to a one-based id, so index 0 gives id 1.
     */
    public int getBookmarkId() {

        return bookmarkIndex + 1;
    }

    public String getGameTrack() {

        return this.gameTrack;
    }

}
