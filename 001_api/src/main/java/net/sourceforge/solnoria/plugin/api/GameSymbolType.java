/*
 * Enumerates the kinds of symbol a game reader reports: tag and variation delimiters, quotes,
 * comments, move numbers, moves, result markers and end of source.
 */
package net.sourceforge.solnoria.plugin.api;

public enum GameSymbolType {
    TagStarter, TagEnder, DoubleQuote, VariationStarter, VariationEnder, GameEndNoResult, GameEndWhiteWin,
    GameEndBlackWin, GameEndDraw, TextComment, NAG, MoveNumberIndicatorWhite, MoveNumberIndicatorBlack, Move,
    EndOfSource, UnquotedComment;

    /**
     * True only for the four game-end result kinds, which is how a reader tells where one game
     * stops.
     */
    public static boolean isGameTerminator(GameSymbolType type) {

        return type == GameSymbolType.GameEndBlackWin || type == GameSymbolType.GameEndDraw
                || type == GameSymbolType.GameEndNoResult || type == GameSymbolType.GameEndWhiteWin;
    }
}
