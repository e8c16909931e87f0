/*
 * Declares an index over a file of games: indexate builds it and can throw
 * DatabaseFormatException, after which the game count and each game's byte position can be
 * queried. Bookmarks name a position by game index plus game track, sit in a list addressed by
 * bookmark index, and carry a description, a list of game tracks and a classification value.
 * canBookmarkPosition and canClassifyPosition are the capability queries that go with those calls.
 */
package net.sourceforge.solnoria.plugin.api;

import java.util.List;

import net.sourceforge.solnoria.common.DatabaseFormatException;

public interface IPgnFileIndexer {

    public abstract long getGameCount();

    public abstract long getGameBytePosition(int gameIndex);

    public abstract void indexate() throws DatabaseFormatException;

    public abstract void close();

    public abstract boolean canBookmarkPosition();

    public abstract void bookmark(int gameIndex, String gameTrack, boolean reregistration);

    public abstract void bookmark(int gameIndex, String gameTrack, boolean reregistration,
            String description);

    public abstract boolean isPositionBookmarked(int gameIndex, String gameTrack);

    public abstract int getIndexInBookmarks(int gameIndex, String gameTrack);

    public abstract int getBookmarkedPositionCount();

    public abstract GameIndexAndTrack getBookmarkedPositionIndexes(int indexInBookmarks);

    public abstract String getBookmarkedPositionDescription(int indexInBookmarks);

    public abstract void setBookmarkedPositionDescription(int indexInBookmarks, String description);

    public abstract List<String> getBookmarkGameTracks(int bookmarkIndex);

    public abstract void clearBookmarks();

    public abstract void removeBookmark(int bookmarkIndex);

	public abstract boolean canClassifyPosition();
	
	public abstract void classifyPosition(int bookmarkIndex, int value);
}
