/*
 * Declares a cursor over stored positions: the current position, given as a FEN string, moves
 * forward by the index of one of its moves and back one move at a time, and canGoBack reports
 * whether a step back is possible. Moves are named either by encoded from and to square bytes or
 * by their number within the current position. Bookmarks, text comments, value and only-move
 * annotations, ratings and annotation symbols attach to positions or moves, and nearly every call
 * that reads or writes them can throw DatabaseException.
 */
package net.sourceforge.solnoria.plugin.api;

import java.util.Properties;

import net.sourceforge.solnoria.common.DatabaseException;
import net.sourceforge.solnoria.common.MoveValueAnnotation;

/**
 * A position tree database that can be traversed move by move and holds
 * bookmarks, text comments, annotations and move ratings.
 */
public interface ISimplePositionDatabase {

    long getPositionCount();

    public void close() throws DatabaseException;

    public String getFileName();

    void addPosition(String fen) throws DatabaseException;

    String getCurrentPosition();

    boolean containsPosition(String fen) throws DatabaseException;

    int getMoveCount() throws DatabaseException;

    void goBackOneMove();

    Properties getProperties();

    /**
     * Square bytes identify a move, and getIndexOfMove turns them into an int index of the kind
     * goForwardByMove takes.
     */
    boolean containsMove(byte encodedFrom, byte encodedTo) throws DatabaseException;

    int getIndexOfMove(byte encodedFrom, byte encodedTo) throws DatabaseException;

    boolean canGoBack();

    public boolean isClosed();

    /**
     * Unlike the lookups, adding a move also records the moved piece as a string.
     */
    void addMove(byte from, byte to, String utilizedPiece) throws DatabaseException;

    void goForwardByMove(int moveIndex) throws DatabaseException;

    int getBookmarkCount() throws DatabaseException;

    boolean isCurrentPositionBookmarked() throws DatabaseException;

    void selectBookmark(int objectIndex) throws DatabaseException;

    void selectNextBookmark() throws DatabaseException;

    void selectPreviousBookmark() throws DatabaseException;

    void deleteBookmark(int currentBookmarkIndex) throws DatabaseException;

    void clearAllBookmarks() throws DatabaseException;

    void compact() throws DatabaseException;

    void deleteBookmark() throws DatabaseException;

    void addBookmark(String bookmarkDescription) throws DatabaseException;

    void setBookmarkDescription(int bookmarkId, String description) throws DatabaseException;

    String getBookmarkDescription(int bookmarkId) throws DatabaseException;

    void setPositionTextComment(String comment) throws DatabaseException;

    String getPositionTextComment() throws DatabaseException;

    void setMoveTextCommentAfter(int moveNumber, String comment) throws DatabaseException;

    void setMoveTextCommentBefore(int moveNumber, String comment) throws DatabaseException;

    String getMoveTextCommentAfter(int moveNumber) throws DatabaseException;

    String getMoveTextCommentBefore(int moveNumber) throws DatabaseException;

    void deleteMove(int moveNumber) throws DatabaseException;

    /**
     * getMove returns nothing; the move's squares are read afterwards through getMoveFrom and
     * getMoveTo, so those calls follow it.
     */
    void getMove(int moveNumber) throws DatabaseException;

    byte getMoveFrom();

    byte getMoveTo();

    void setMoveValueAnnotation(int moveNumber, MoveValueAnnotation annotation)
            throws DatabaseException;

    MoveValueAnnotation getMoveValueAnnotation(int moveNumber) throws DatabaseException;

    void setOnlyMoveAnnotation(int moveNumber, boolean annotate) throws DatabaseException;

    boolean isOnlyMove(int moveNumber) throws DatabaseException;

    /**
     * Ratings carry a settable maximum and a settable default besides the per-move values set by
     * setMoveRating.
     */
    void setMaxMoveRating(int move) throws DatabaseException;

    int getMaxMoveRating() throws DatabaseException;

    void setDefaultMoveRating(int rating) throws DatabaseException;

    int getDefaultMoveRating() throws DatabaseException;

    void setMoveRating(int moveNumber, int rating) throws DatabaseException;

    boolean hasMoveRating(int moveNumber) throws DatabaseException;

    int getMoveRating(int moveNumber) throws DatabaseException;

    /**
     * A position's annotation symbols are int codes that can be added, tested for, counted and
     * read by index.
     */
    void addPositionAnnotationSymbol(int position) throws DatabaseException;

    boolean containsPositionAnnotationSymbol(int position) throws DatabaseException;

    int getPositionAnnotationSymbolCount() throws DatabaseException;

    int getPositionAnnotationSymbol(int index) throws DatabaseException;

    void clearAll() throws DatabaseException;

	void promoteVariation(int currentMoveIndex, int maxMoveNum) throws DatabaseException;
}
