/*
 * Builds and reuses a SQLite index beside a PGN file that records where each game ends, and stores
 * bookmarks of game positions in the same database. The class picks an available SQLite JDBC
 * driver, then indexate decides whether to read the existing index, rebuild it, or create it,
 * based on the PGN file's modification time stored in the index. A single lazily opened connection
 * with auto-commit off is shared by every method, and each write commits its own work. The byte
 * positions are kept in memory after indexing, while game counts and bookmark queries go to the
 * database. indexate must run before the other methods, since it sets the index file name they
 * connect to.
 */
package net.sourceforge.solnoria.plugin.pgnfileaccessor.sqlite.jdbc;

import java.io.File;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.solnoria.common.DatabaseFormatException;
import net.sourceforge.solnoria.plugin.api.GameIndexAndTrack;
import net.sourceforge.solnoria.plugin.api.IGameSetTraverser;
import net.sourceforge.solnoria.plugin.api.IPgnFileIndexer;
import net.sourceforge.solnoria.plugin.api.IPgnSymbolGetter;
import net.sourceforge.solnoria.plugin.api.IProgressReporter;
import net.sourceforge.solnoria.plugin.api.PgnGameEndVisitor;

public final class SqLitePgnFileIndexerI386 implements Serializable, IPgnFileIndexer {
    private static final long serialVersionUID = 1L;
    /**
     * Written into versionTbl on creation and compared on open; any stored value other than this
     * one is rejected.
     */
    private static final String databaseVersion = "0.3";

    /**
     * Transient, like con, so neither the symbol source nor the open connection is carried through
     * serialization.
     */
    private final transient IPgnSymbolGetter psg;
    /**
     * Last-modified time of the PGN file, read in indexate and stored in mtime so a later run can
     * tell whether the index is stale.
     */
    private long pgnModifiedAt;
    private final String pgnFileName;
    private String indexFileName;
    private transient Connection con;
    /**
     * -1 means not yet fetched; getGameCount fills it from the database on first call.
     */
    private long gameCount = -1;
    /**
     * Holds 0 followed by one byte position per game end, so it has one more entry than there are
     * games.
     */
    private List<Long> gameBytePosition;
    /**
     * Filled only by openDbFile from sqlite_master and used by dropTables to know which tables to
     * drop before a rebuild.
     */
    private List<String> tableNames = new ArrayList<String>();
    private String sqlDriverClassName;
    // Set for SQLDroidDriver, which gets auto-commit switched back on before closing.
    private boolean cacheConnection;
    
    /**
     * Receives byte deltas while positions are read or computed, so the sum of all reports equals
     * the last position.
     */
    private final IProgressReporter progressReporter;
    
    public SqLitePgnFileIndexerI386(IPgnSymbolGetter psg, String pgnFileName,
            IProgressReporter reporter) {
        this.psg = psg;
        this.pgnFileName = pgnFileName;
        this.progressReporter = reporter;
        cacheConnection = false;
        // Driver classes are tried in order; the first that loads decides the driver name used by
        // every later connection, and if neither loads construction fails with an Error.
        try {
        	// try to use org.sqlite.JDBC
        	Class.forName("org.sqlite.JDBC");
            this.sqlDriverClassName = "org.sqlite.JDBC";
        }
        catch(Throwable e1) {
        	try {
        		// try to use org.sqldroid.SQLDroidDriver
        		Class.forName("org.sqldroid.SQLDroidDriver");
        		this.sqlDriverClassName = "org.sqldroid.SQLDroidDriver";
        		cacheConnection = true;
        	}
        	catch(Throwable e2) {
        		throw new Error("Could not find SQLite class...", e2);
        	}
        }    
    }
    
    public void indexate() throws DatabaseFormatException {
        // The index always sits next to the PGN file with the suffix .s3i, for example games.pgn
        // gives games.pgn.s3i.
        indexFileName = pgnFileName + ".s3i";
        File indexFile = new File(indexFileName);
        File pgnFile = new File(pgnFileName);
        pgnModifiedAt = pgnFile.lastModified();
        // An existing index is reused only when its stored mtime equals the PGN file's current
        // one; otherwise its known tables are dropped and rebuilt, and without a file a fresh
        // database is created.
        if(indexFile.exists() && indexFile.isFile()) {
            long modifiedAtFromDb = openDbFile();
            if(pgnModifiedAt == modifiedAtFromDb) {
                readDb();
            }
            else {
                updateDb(false);
            }
        }
        else {
            createDb();
        }
    }
    
    private void readDb() {
        try {
            // Same lazy open used across the class: a missing or closed connection is reopened on
            // the index file with auto-commit off, so writes only persist after an explicit
            // commit.
            if(con == null || con.isClosed()) {
            	Class.forName(sqlDriverClassName);
            	con = DriverManager.getConnection("jdbc:sqlite:" + indexFileName);
            	con.setAutoCommit(false);
            }
            Statement stat = con.createStatement();
            ResultSet res = stat.executeQuery("select versionStr from versionTbl ;");
            // Throwing here sends a version mismatch to the catch below, which rebuilds the index
            // instead of reading it.
            while(res.next()) {
                if(!res.getString(1).equals(databaseVersion))
                    throw new Exception();
            }
            // Ordering by id restores the list in the order it was written, with the 0 sentinel
            // first.
            res = stat.executeQuery("select bytePosition from bytePositions order by id asc ;");
            gameBytePosition = new ArrayList<Long>();
            long sumOfProgress = 0;
            while(res.next()) {
                long position = res.getLong(1);
                gameBytePosition.add(position);
                // Reports the gap since the previous position; for positions 0, 120, 300 the
                // reports are 0, 120 and 180.
                progressReporter.reportProgress(position - sumOfProgress);
                sumOfProgress = position;
            }
            stat.close();
        }
        catch(Exception e) {
            // Any read failure discards pending work, closes the connection and rebuilds with
            // acceptError true, so a drop failure during the rebuild is tolerated.
            try {
                con.rollback();
                con.close();
                updateDb(true);
            } 
            catch(SQLException e1) {
                e1.printStackTrace();
                throw new Error(e1.getMessage());
            }
            e.printStackTrace();
        }
    }
    
    /**
     * Used both for a stale index and as recovery from a failed read; the flag only changes how
     * drop failures are handled.
     */
    private void updateDb(boolean acceptError) {
        dropTables(acceptError);
        createTables();
        populateTables();
    }

    private void dropTables(boolean acceptError) {
        try {
            if(con == null || con.isClosed()) {
            	Class.forName(sqlDriverClassName);
            	con = DriverManager.getConnection("jdbc:sqlite:" + indexFileName);
            	con.setAutoCommit(false);
            }
            Statement stat = con.createStatement();
            // Each name comes from openDbFile; with an empty list nothing is dropped and
            // createTables then runs against whatever tables exist.
            for(int i = 0; i < tableNames.size(); i++) {
                stat.executeUpdate("drop table if exists " + tableNames.get(i) + ";");
            }
            stat.close();
            con.commit();
        }
        catch(Exception e) {
            try {
                e.printStackTrace();
                // With acceptError the drops that did succeed are committed and processing
                // continues; otherwise they are rolled back and an Error is raised.
                if(acceptError)
                    con.commit();
                else
                    con.rollback();
                con.close();
            } 
            catch(SQLException e1) {
                e1.printStackTrace();
                throw new Error(e1.getMessage());
            }
            e.printStackTrace();
            if(!acceptError)
                throw new Error(e.getMessage());
        }
    }
    
    private void createDb() {
        createTables();
        populateTables();
    }

    private void createTables() {
        try {
            if(con == null || con.isClosed()) {
                Class.forName(sqlDriverClassName);
                con = DriverManager.getConnection("jdbc:sqlite:" + indexFileName);
                con.setAutoCommit(false);
            }
            Statement stat = con.createStatement();
            stat.executeUpdate("create table versionTbl(versionStr TEXT);");
            stat.executeUpdate("create table mtime(modified_time BIGINT);");
            // id is the primary key, so each game end row needs a distinct id; populateTables uses
            // 0 for the sentinel and 1 upward for games.
            stat.executeUpdate("create table bytePositions(id INT, bytePosition BIGINT, primary key (id));");
            stat.executeUpdate("create table bookmarks(gameId INT, gameTrack TEXT, description TEXT);");
            // The unique index allows one bookmark per game and track pair, so adding the same
            // pair twice fails inside addBookmark.
            stat.executeUpdate("create unique index i_bookmarks on bookmarks(gameId, gameTrack)");
            stat.close();
            con.commit();
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new Error(e.getMessage());
        } 
        finally {
            try {
                con.rollback();
            } 
            catch(SQLException e) {
                e.printStackTrace();
                throw new Error();
            }
        }
    }
    
    /**
     * mtime, version and every byte position are written in one transaction committed only after
     * the whole traversal, so a failure leaves none of them stored.
     */
    private void populateTables() {
        try {
            if(con == null || con.isClosed()) {
                Class.forName(sqlDriverClassName);
                con = DriverManager.getConnection("jdbc:sqlite:" + indexFileName);
                con.setAutoCommit(false);
            }
            // fill mtime
            PreparedStatement prep = con.prepareStatement("insert into mtime values(?);");
            prep.setLong(1, pgnModifiedAt);
            prep.execute();
            prep.close();
            // fill versions
            prep = con.prepareStatement("insert into versionTbl values(?);");
            prep.setString(1, databaseVersion);
            prep.execute();
            prep.close();
            // populate bytePositions prepared
            final PreparedStatement prepPositions = con.prepareStatement("insert into bytePositions values(?,?);");
            gameBytePosition = new ArrayList<Long>();
            // Row 0 with position 0 marks the start of the file; fetchGameCount subtracts it, so
            // three game ends give four rows and a count of three.
            gameBytePosition.add(new Long(0));
            prepPositions.setInt(1, 0);
            prepPositions.setLong(2, 0);
            prepPositions.execute();
            // populate bytePositions
            IGameSetTraverser traverser = new PgnGameEndVisitor(psg) {
                int id = 1;
                long sumOfProgress = 0;
                @Override
                public void onGameEnd() {
                    try {
                        prepPositions.setInt(1, id);
                        prepPositions.setLong(2, getBytePosition());
                        prepPositions.execute();
                    } 
                    catch(SQLException e) {
                        // An insert failure inside the callback rolls back and closes the
                        // connection, then the Error stops the traversal.
                        try {
                            con.rollback();
                            con.close();
                        } 
                        catch(SQLException e1) {
                            e1.printStackTrace();
                        }
                        e.printStackTrace();
                        throw new Error(e.getMessage());
                    }
                    id++;
                    // The in-memory list is appended only after the database insert succeeds, so
                    // list index and row id stay equal.
                    gameBytePosition.add(new Long(getBytePosition()));
                    progressReporter.reportProgress(getBytePosition() - sumOfProgress);
                    sumOfProgress = getBytePosition();
                }
            };
            traverser.traverse();
            prepPositions.close();
            con.commit();
        }
        catch(Exception e) {
            try {
                con.rollback();
                con.close();
            } 
            catch(SQLException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            throw new Error(e.getMessage());
        }
    }

    /**
     * Opens the connection that later methods reuse and returns the stored mtime; it also collects
     * table names for a later drop.
     */
    private long openDbFile() throws DatabaseFormatException {
        try {
        	Class.forName(sqlDriverClassName);
            con = DriverManager.getConnection("jdbc:sqlite:" + indexFileName);
            con.setAutoCommit(false);
            Statement stat = con.createStatement();
            ResultSet res = stat.executeQuery("select modified_time from mtime");
            // A file with no mtime row, or an mtime row but no version row, is reported as invalid
            // content rather than read further.
            if(res.next()) {
                long modifiedAt = res.getLong("modified_time");
                res = stat.executeQuery("select versionStr from versionTbl");
                if(res.next()) {
                    String version = res.getString("versionStr");
                    if(version.equals(databaseVersion)){
                        res = stat.executeQuery("select * from sqlite_master ;");
                        while(res.next()) {
                            // In sqlite_master the first column is the object type and the second
                            // its name, so only tables are collected and indexes are left out.
                            if(res.getString(1).equals("table")) {
                                String name = res.getString(2);
                                tableNames.add(name);
                            }
                        }
                    } 
                    else {
                        // Raised for any version that differs from databaseVersion, not only newer
                        // ones.
                        throw new DatabaseFormatException(DatabaseFormatException.ReasonCode.TOO_HIGH_FILE_VERSION);
                    }
                } 
                else {
                    throw new DatabaseFormatException(DatabaseFormatException.ReasonCode.INVALID_FILE_CONTENT);
                }
                stat.close();
                return modifiedAt;
            }
            else {
                throw new DatabaseFormatException(DatabaseFormatException.ReasonCode.INVALID_FILE_CONTENT);
            }
            
        }
        catch(ClassNotFoundException e) {
            // Driver loading and SQL errors are both wrapped in DatabaseFormatException with
            // separate reason codes, so indexate reports them through one checked type.
            throw new DatabaseFormatException(DatabaseFormatException.ReasonCode.UNKOWN, e);
        }
        catch(SQLException e) {
            throw new DatabaseFormatException(DatabaseFormatException.ReasonCode.DATABASE_READ_ERROR, e);
        }
    }
    
    /**
     * Valid for 0 through gameCount inclusive because of the sentinel entry; requires indexate to
     * have filled the list.
     */
    public long getGameBytePosition(int i) {
        return gameBytePosition.get(i);
    }

    public long getGameCount() {
        // The count is cached after the first fetch, so later index changes within the same object
        // are not seen.
        if(gameCount < 0) {
            gameCount = fetchGameCount();
        }
        return gameCount;
    }
    
    private long fetchGameCount() {
        try {
            if(con == null || con.isClosed()) {
                Class.forName(sqlDriverClassName);
                con = DriverManager.getConnection("jdbc:sqlite:" + indexFileName);
                con.setAutoCommit(false);
            }
            Statement stat = con.createStatement();
            ResultSet res = stat.executeQuery("select count(*) from bytePositions;");
            res.next();
            // Subtracts the id 0 sentinel row so the result is the number of games.
            long count = res.getLong(1) - 1;
            stat.close();
            res.close();
            return count;
        }
        catch(Exception e) {
            throw new Error(e.getMessage());
        }
    }
    
    /**
     * Requires a connection opened earlier by indexate or another method; for the SQLDroid driver
     * auto-commit is switched on just before closing.
     */
    public void close() {
        try {
        	if(!con.isClosed()) {
        		if(cacheConnection)
        			con.setAutoCommit(true);
                con.close();
        	}
        } 
        catch(SQLException e) {
            e.printStackTrace();
        }
    }
    
    public boolean canBookmarkPosition() {
        // gameCount stays -1 until getGameCount has run, so this returns false before then and for
        // an index with no games.
        return gameCount > 0;
    }
    
    /**
     * This overload stores an empty description; passing false removes the bookmark for the pair.
     */
    public void bookmark(int currentGameIndex, String gameTrack, boolean bookmark) {
        if(bookmark) {
            addBookmark(currentGameIndex, gameTrack, "");
        }
        else {
            removeBookmark(currentGameIndex, gameTrack);
        }
    }

    public void bookmark(int currentGameIdx, String gameTrack, boolean bookmark, String description) {
        if(bookmark) {
            addBookmark(currentGameIdx, gameTrack, description);
        }
        else {
            removeBookmark(currentGameIdx, gameTrack);
        }
    }

    private void removeBookmark(int currentGameIdx, String gameTrack) {
        try {
            if(con == null || con.isClosed()) {
                Class.forName(sqlDriverClassName);
                con = DriverManager.getConnection("jdbc:sqlite:" + indexFileName);
                con.setAutoCommit(false);
            }
            PreparedStatement prep = con.prepareStatement("select rowid from bookmarks "
                    + "where gameId  = ? "
                    + "and gameTrack = ? ; ");
            prep.setInt(1, currentGameIdx);
            prep.setString(2, gameTrack);
            ResultSet rs = prep.executeQuery();
            // The rowid is needed before deleting so that only later rows are renumbered.
            if(!rs.next()) {
                // Nothing is bookmarked there, so nothing is deleted or renumbered.
                prep.close();
                return;
            }
            int rowid = rs.getInt(1);
            prep.close();
            prep = con.prepareStatement("delete from bookmarks "
                    + "where gameId  = ? "
                    + "and gameTrack = ? ; ");
            prep.setInt(1, currentGameIdx);
            prep.setString(2, gameTrack);
            prep.executeUpdate();
            prep.close();
            // Rows after the deleted one move down by one, so the positional index i (rowid i + 1)
            // used by the getters keeps pointing at a bookmark; with rowids 1, 2, 3, removing 2
            // turns 3 into 2.
            Statement stat = con.createStatement();
            stat.executeUpdate("update bookmarks "
                    + "set rowid = rowid - 1  "
                    + "where rowid > " + rowid + "; ");
            stat.close();
            con.commit();
        }
        catch(Exception e) {
            throw new Error(e.getMessage());
        }
    }

    private void addBookmark(int currentGameIdx, String gameTrack,
            String description) {
        try {
            if(con == null || con.isClosed()) {
                Class.forName(sqlDriverClassName);
                con = DriverManager.getConnection("jdbc:sqlite:" + indexFileName);
                con.setAutoCommit(false);
            }
            // The new row gets its rowid from SQLite, placing it after existing bookmarks; a
            // duplicate game and track pair makes this insert fail and surfaces as Error.
            PreparedStatement prep = con.prepareStatement("insert into bookmarks (gameId, gameTrack, description) "
                    + "values (? , ? , ? ) ; ");
            prep.setInt(1, currentGameIdx);
            prep.setString(2, gameTrack);
            prep.setString(3, description);
            prep.executeUpdate();
            prep.close();
            con.commit();
        }
        catch(Exception e) {
            throw new Error(e.getMessage());
        }
    }
    
    public boolean isPositionBookmarked(int gameIndex, String gameTrack) {
        try {
            if(con == null || con.isClosed()) {
                Class.forName(sqlDriverClassName);
                con = DriverManager.getConnection("jdbc:sqlite:" + indexFileName);
                con.setAutoCommit(false);
            }
            PreparedStatement prep = con.prepareStatement("select 1 from bookmarks "
                    + "where gameId = ? "
                    + "and gameTrack = ? ;");
            prep.setInt(1, gameIndex);
            prep.setString(2, gameTrack);
            ResultSet rs = prep.executeQuery();
            // True when at least one row matches the pair.
            boolean res = rs.next();
            prep.close();
            return res;
        }
        catch(Exception e) {
            throw new Error(e.getMessage());
        }
    }

    public int getIndexInBookmarks(int gameIndex, String gameTrack) {
        int res;
        try {
            if(con == null || con.isClosed()) {
                Class.forName(sqlDriverClassName);
                con = DriverManager.getConnection("jdbc:sqlite:" + indexFileName);
                con.setAutoCommit(false);
            }
            PreparedStatement prep = con.prepareStatement("select rowid from bookmarks "
                    + "where gameId = ? "
                    + "and gameTrack = ? ;");
            prep.setInt(1, gameIndex);
            prep.setString(2, gameTrack);
            ResultSet rs = prep.executeQuery();
            if(rs.next()) {
                // Converts the one-based rowid to a zero-based index; rowid 3 gives 2, and a pair
                // with no bookmark gives -1.
                res = rs.getInt(1) - 1;
            }
            else {
                res = -1;
            }
            prep.close();
            return res;
        }
        catch(Exception e) {
            throw new Error(e.getMessage());
        }
    }

    public int getBookmarkedPositionCount() {
        try {
            if(con == null || con.isClosed()) {
                Class.forName(sqlDriverClassName);
                con = DriverManager.getConnection("jdbc:sqlite:" + indexFileName);
                con.setAutoCommit(false);
            }
            Statement stat = con.createStatement();
            ResultSet rs = stat.executeQuery("select count(*) from bookmarks; ");
            rs.next();
            int res = rs.getInt(1);
            stat.close();
            return res;
        }
        catch(Exception e) {
            throw new Error(e.getMessage());
        }
    }

    public GameIndexAndTrack getBookmarkedPositionIndexes(int i) {
        try {
            if(con == null || con.isClosed()) {
                Class.forName(sqlDriverClassName);
                con = DriverManager.getConnection("jdbc:sqlite:" + indexFileName);
                con.setAutoCommit(false);
            }
            Statement stat = con.createStatement();
            // The zero-based index i maps to rowid i + 1, so getIndexInBookmarks and this method
            // are inverses; an index with no row makes the read fail and surfaces as Error.
            int rowId = i + 1;
            ResultSet rs = stat.executeQuery("select gameId, gameTrack from bookmarks "
                    + "where rowid = " + rowId + "; ");
            rs.next();
            int gameIndex = rs.getInt(1);
            String gameTrack = rs.getString(2);
            stat.close();
            return new GameIndexAndTrack(gameIndex, gameTrack);
        }
        catch(Exception e) {
            throw new Error(e.getMessage());
        }
    }

    public void setBookmarkedPositionDescription(int i, String description) {
        try {
            int rowId = i + 1;
            // Uses the connection directly without the lazy reopen, so a connection must already
            // be open; the index maps to rowid i + 1 as elsewhere.
            PreparedStatement prep = con.prepareStatement("update bookmarks "
                    + "set description = ? "
                    + "where rowid = ? ; ");
            prep.setString(1, description);
            prep.setInt(2, rowId);
            prep.executeUpdate();
            prep.close();
            con.commit();
        }
        catch(SQLException e) {
            throw new Error(e.getMessage());
        }
    }

    public String getBookmarkedPositionDescription(int i) {
        try {
            if(con == null || con.isClosed()) {
                Class.forName(sqlDriverClassName);
                con = DriverManager.getConnection("jdbc:sqlite:" + indexFileName);
                con.setAutoCommit(false);
            }
            Statement stat = con.createStatement();
            // Same index to rowid mapping; the description is whatever addBookmark or
            // setBookmarkedPositionDescription stored, empty when none was given.
            int rowId = i + 1;
            ResultSet rs = stat.executeQuery("select description from bookmarks "
                    + "where rowid = " + rowId + "; ");
            rs.next();
            String desc = rs.getString(1);
            stat.close();
            return desc;
        }
        catch(Exception e) {
            throw new Error(e.getMessage());
        }
    }
    
    public void clearBookmarks() {
        try {
            if(con == null || con.isClosed()) {
                Class.forName(sqlDriverClassName);
                con = DriverManager.getConnection("jdbc:sqlite:" + indexFileName);
                con.setAutoCommit(false);
            }
            Statement stat = con.createStatement();
            // Removes every bookmark in one committed statement; game positions and the rest of
            // the index are untouched.
            stat.executeUpdate("delete from bookmarks where 1 = 1; ");
            stat.close();
            con.commit();
        }
        catch(Exception e) {
            throw new Error(e.getMessage());
        }
    }
    
    public void removeBookmark(int i) {
        try {
            if(con == null || con.isClosed()) {
                Class.forName(sqlDriverClassName);
                con = DriverManager.getConnection("jdbc:sqlite:" + indexFileName);
                con.setAutoCommit(false);
            }
            Statement stat = con.createStatement();
            // Deletes by position instead of by game and track, then shifts later rowids down so
            // positions stay aligned with the index based getters.
            int rowId = i + 1;
            stat.executeUpdate("delete from bookmarks "
                    + "where rowid = " + rowId + "; ");
            stat.executeUpdate("update bookmarks "
                    + "set rowid = rowid - 1  "
                    + "where rowid > " + rowId + "; ");
            stat.close();
            con.commit();
        }
        catch(Exception e) {
            throw new Error(e.getMessage());
        }
    }
    
    /**
     * Classification is not offered by this indexer, and classifyPosition throws accordingly.
     */
    public boolean canClassifyPosition() {
        return false;
    }
    
    public void classifyPosition(int mainType, int subType) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Returns the tracks bookmarked for one game in bookmark order; it uses the existing
     * connection without reopening it, and a game with no bookmarks gives an empty list.
     */
    public List<String> getBookmarkGameTracks(int gameIndex) {
        List<String> result = new ArrayList<String>();
        try {
            Statement stat = con.createStatement();
            ResultSet rs = stat.executeQuery("select gameTrack from bookmarks "
                    + "where gameId = " + gameIndex 
                    + " order by rowid asc; ");
            while(rs.next()) {
                result.add(rs.getString(1));
            }
            stat.close();
            return result;
        }
        catch(Exception e) {
            throw new Error(e.getMessage());
        }
    }
}
