/*
 * Keeps a SQLite index file beside a PGN file that stores the byte position where each game
 * starts, the PGN's modification time, a format version string and a table of bookmarks. The
 * constructor opens or creates the index file and, when the file did not exist, creates the
 * schema. indexate must run before getGameBytePosition, because it fills the in-memory position
 * list: it reads the stored rows when the stored time matches the file, or traverses the PGN and
 * writes them anew. Bookmarks are rows keyed by game index and game-track string, and a bookmark's
 * place in the list is its SQLite rowid minus one, so removals shift later rowids down by one.
 */
package net.sourceforge.solnoria.plugin.pgnfileaccessor.sqlite4java;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.solnoria.common.DatabaseException;
import net.sourceforge.solnoria.common.DatabaseFormatException;
import net.sourceforge.solnoria.plugin.api.GameIndexAndTrack;
import net.sourceforge.solnoria.plugin.api.IGameSetTraverser;
import net.sourceforge.solnoria.plugin.api.IPgnFileIndexer;
import net.sourceforge.solnoria.plugin.api.IPgnSymbolGetter;
import net.sourceforge.solnoria.plugin.api.IProgressReporter;
import net.sourceforge.solnoria.plugin.api.PgnGameEndVisitor;

/**
 * This class provides a sqlite4java based indexing implementation for PGN files.  
 *
 */
public final class SqLitePgnFileIndexerSqlite4java implements IPgnFileIndexer
{
	// TODO : do a review of the code and see if the prepared statements are finalized when they throw (in matching catch blocks)
	
	private static final String databaseVersion = "0.3";
	
	/**
	 * True when the index file was absent at construction; indexate uses it to skip reading a
	 * stored time from a file that had no tables.
	 */
	private final boolean newBase;
	private final IPgnSymbolGetter psg;
	/**
	 * Set by indexate from File.lastModified and written into the mtime table by populateTables,
	 * so it must be set before any table is populated.
	 */
	private long pgnModifiedAt;
	
	private final String pgnFileName;
	private final String indexFileName;
	
	/**
	 * Shared by every method; released by close, or by the constructor when schema creation fails.
	 */
	private SQLiteConnection itsConnection;
	
	/** The game count, i.e. the number of byte positions minus the leading game 0; -1 until fetched */
	private long gameCount = -1;
	/**
	 * Null until indexate runs. Element 0 is a synthetic game 0 at position 0, and element n is
	 * the position reported when game n ended, so the list holds one more entry than getGameCount.
	 */
	private List<Long> gameBytePosition;
	
	/**
	 * Only the newBase and rebuild branches of indexate assign it, so it keeps its default false
	 * after the createDb branch.
	 */
	private boolean wasCreatedAnew;

	/**
	 * Receives byte deltas rather than absolute positions, so the deltas it gets add up to the
	 * last stored position.
	 */
	private final IProgressReporter progressReporter;

	/**
	 * Constructor with pgn file name as argument. 
	 * @param argPsg 
	 * @param argPgnFileName name of the pgn file.
	 * @param argReporter 
	 * @throws DatabaseException 
	 */
	public SqLitePgnFileIndexerSqlite4java(IPgnSymbolGetter argPsg, String argPgnFileName, IProgressReporter argReporter) throws DatabaseException
	{
		super();
		
		psg = argPsg;
		pgnFileName = argPgnFileName;
		progressReporter = argReporter;
		
		File pgnFile = new File(argPgnFileName);
		if ( ! pgnFile.exists())
			throw new Error("pgn file must exist - it doesn't: " + argPgnFileName);
		
		// For example "games.pgn" gives the index "games.pgn.s3i".
		indexFileName = argPgnFileName + ".s3i";
		
		File indexFile = new File(indexFileName);
		// Existence is tested before the connection opens, because open(true) may create the file,
		// after which the test would always succeed.
		newBase = (indexFile.exists() == false);

		itsConnection = new SQLiteConnection( indexFile );
		
		try
		{
			itsConnection.open(true);

			if (newBase)
			{
				itsConnection.exec( "create table versionTbl(versionStr TEXT);");
				itsConnection.exec( "create table mtime(modified_time BIGINT);");
				// The primary key on id allows one row per game index, and the unique index below
				// rejects a second bookmark with the same game and track.
				itsConnection.exec( "create table bytePositions(id INT, bytePosition BIGINT, primary key (id));");
				itsConnection.exec( "create table bookmarks(gameId INT, gameTrack TEXT, description TEXT);");
				itsConnection.exec( "create unique index i_bookmarks on bookmarks(gameId, gameTrack)" );
			}
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
			// The native connection is released before rethrowing, since the caller gets no object
			// to close.
			itsConnection.dispose();
			throw new DatabaseException(e);
		}
	}

	/* (non-Javadoc)
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#indexate()
	 */
	public void indexate() throws DatabaseFormatException
	{
		File pgnFile = new File(pgnFileName);
		File indexFile = new File(indexFileName);
		// Read once here, both to compare with the stored time and to be written by
		// populateTables.
		pgnModifiedAt = pgnFile.lastModified();
		
		if (newBase)
		{
			// A file created by the constructor already has empty tables, so it only needs
			// populating.
			populateTables();
			wasCreatedAnew = true;
		}
		else if (indexFile.exists() == false || indexFile.isFile() == false )
		{
			// Reached when the file existed at construction but is now gone or not a regular file;
			// the tables are created on the open connection.
			createDb();
		}
		else if (pgnModifiedAt == openDbFile())
		{
			// The stored time equals the file's, so the stored positions are reused. openDbFile
			// throws DatabaseFormatException for a missing row or another version string, and that
			// leaves indexate without loading anything.
			readDb();
			wasCreatedAnew = false;
		}
		else
		{
			// The times differ, so all tables are dropped and rebuilt, which also discards every
			// bookmark.
			updateDb(false);
			wasCreatedAnew = true;
		}
	}

	/**
	 * Load the game byte positions from the index database.
	 */
	private void readDb()
	{
		try
		{
			// Ordering by id makes each list index equal to its game id.
			SQLiteStatement s = itsConnection.prepare("select bytePosition from bytePositions order by id asc ;");
			gameBytePosition = new ArrayList<Long>();
			long sumOfProgress = 0;
			while (s.step())
			{
				long bytePosition = s.columnLong(0);
				gameBytePosition.add( Long.valueOf(bytePosition));
				// For positions 0, 120 and 500 this reports 0, 120 and 380.
				progressReporter.reportProgress( bytePosition - sumOfProgress );
				sumOfProgress = bytePosition;
			}
			s.dispose();
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
			throw new Error(e);
		}

	}

	/* (non-Javadoc)
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#wasCreatedAnew()
	 */
	public boolean wasCreatedAnew()
	{
		return wasCreatedAnew;
	}

	/**
	 * delete and recreate tables 
	 * @param acceptError 
	 */
	private void updateDb(boolean acceptError)
	{
		// delete all tables
		dropTables( acceptError );
		
		// create tables
		createTables();	
		
		// populate db
		populateTables();
	}

	/**
	 * delete all tables
	 * @param acceptError 
	 */
	private void dropTables( boolean acceptError )
	{
		try
		{
			// The index goes first, and "if exists" lets the drops run on a partial schema.
			itsConnection.exec( "drop index if exists i_bookmarks" );
			itsConnection.exec( "drop table if exists versionTbl" );
			itsConnection.exec( "drop table if exists mtime" );
			itsConnection.exec( "drop table if exists bytePositions" );
			itsConnection.exec( "drop table if exists bookmarks" );
			itsConnection.exec( "drop table if exists versionTbl" );
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Index the database file content 
	 */
	private void createDb()
	{
		createTables();
		populateTables();
	}

	/**
	 * create the tables
	 */
	private void createTables()
	{
		try
		{
			// Any failure, such as a table that already exists, becomes an Error carrying only the
			// message.
			itsConnection.exec( "create table versionTbl(versionStr TEXT);");
			itsConnection.exec( "create table mtime(modified_time BIGINT);");
			itsConnection.exec( "create table bytePositions(id INT, bytePosition BIGINT, primary key (id));");
			itsConnection.exec( "create table bookmarks(gameId INT, gameTrack TEXT, description TEXT);");
			itsConnection.exec( "create unique index i_bookmarks on bookmarks(gameId, gameTrack)" );
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new Error(e.getMessage());
		}
		
	}

	/**
	 * Store the modification time, the version and the byte position of every game.
	 */
	private void populateTables()
	{
		try
		{
			// BEGIN and END put every insert in one transaction; END is SQLite's synonym for
			// COMMIT.
			itsConnection.exec("BEGIN");
			
			SQLiteStatement s;
			// The mtime and version rows are what openDbFile later checks to decide whether this
			// index can be reused.
			s = itsConnection.prepare( "insert into mtime values(?);");
			s.bind(1,pgnModifiedAt);
			s.step();
			s.dispose();
			
			s = itsConnection.prepare( "insert into versionTbl values(?);");
			s.bind(1, databaseVersion);
			s.step();
			s.dispose();
			
			final SQLiteStatement positionStatement = itsConnection.prepare( "insert into bytePositions values(?,?);");
			gameBytePosition = new ArrayList<Long>();
			
			// insert the game 0
			gameBytePosition.add( new Long(0) );
			// Game 0 is stored at position 0 so that ids and list indices line up; the visitor's
			// ids start at 1.
			positionStatement.bind(1, 0);
			positionStatement.bind(2, 0L);
			positionStatement.step();
			// Reset lets the same prepared insert be bound and stepped again for each game.
			positionStatement.reset();

			// traverse the chess games
			IGameSetTraverser traverser = new PgnGameEndVisitor ( psg )
			{
				// Counter state lives in the anonymous visitor because onGameEnd is called once
				// per finished game with no arguments.
				int id = 1;
				long sumOfProgress = 0;
				public void onGameEnd()
				{
					try
					{
						positionStatement.bind(1, this.id);
						// getBytePosition is read at the moment the game ends, giving the position
						// where the next game starts.
						positionStatement.bind(2, getBytePosition() );
						positionStatement.step();
						positionStatement.reset();
					}
					catch (SQLiteException e)
					{
						e.printStackTrace();
						throw new Error(e.getMessage());
					}
					id++;
					gameBytePosition.add( new Long(getBytePosition()) );
					progressReporter.reportProgress( getBytePosition() - sumOfProgress );
					sumOfProgress = getBytePosition();
				}
			};
			// Traversal calls onGameEnd synchronously, so by the time it returns every game row
			// has been inserted and the list is complete.
			traverser.traverse();
			
			positionStatement.dispose();
			itsConnection.exec("END");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Every failure, including a DatabaseFormatException-free SQL error, surfaces as an
			// Error with only the message.
			throw new Error(e.getMessage());
		}
	}

	/**
	 * @return the pgn file modification time stored in the index
	 * @throws DatabaseFormatException 
	 */
	private long openDbFile() throws DatabaseFormatException
	{
		try
		{
			// Only the first row of mtime and of versionTbl is read.
			SQLiteStatement s = itsConnection.prepare("select modified_time from mtime");
			if ( ! s.step() )
				throw new DatabaseFormatException(DatabaseFormatException.ReasonCode.INVALID_FILE_CONTENT);
			else
			{
				long result = s.columnLong(0);
				s.dispose();
				s = itsConnection.prepare("select versionStr from versionTbl");
				if ( ! s.step() )
					throw new DatabaseFormatException(DatabaseFormatException.ReasonCode.INVALID_FILE_CONTENT);
				String v = s.columnString(0);
				s.dispose();
				// Any string other than databaseVersion, lower ones included, is reported as
				// TOO_HIGH_FILE_VERSION.
				if ( ! v.equals(databaseVersion) )
					throw new DatabaseFormatException(DatabaseFormatException.ReasonCode.TOO_HIGH_FILE_VERSION);
				return result;
			}
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
			throw new Error(e);
		}
	}

	/* (non-Javadoc)
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#getGameBytePosition(int)
	 */
	public long getGameBytePosition(int gameIdx)
	{
		// Index 0 always returns 0 and valid indices run from 0 to getGameCount(); before indexate
		// the list is null and this throws NullPointerException.
		return gameBytePosition.get(gameIdx).longValue();
	}

	/* (non-Javadoc)
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#getGameCount()
	 */
	public long getGameCount()
	{
		// -1 marks the count as not yet fetched; once fetched it is cached and the table is not
		// read again.
		if (gameCount < 0)
		{
			gameCount = fetchGameCount();
		}
		return gameCount;
	}

	/**
	 * select the game count from the index database bytePositions table
	 * @return an int count
	 */
	private long fetchGameCount()
	{
		int result = 0;
		
		try
		{
			// The minus one excludes the game 0 row, so a table with 3 rows gives a count of 2.
			SQLiteStatement s = itsConnection.prepare("select count(*) - 1 from bytePositions");
			if (s.step())
			{
				result = s.columnInt(0);
				s.dispose();
			}
			else
			{
				s.dispose();
				throw new Error("Couldn't select count from index database");
			}
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
			throw new Error(e);
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#close()
	 */
	public void close()
	{
		itsConnection.dispose();
	}

	/* (non-Javadoc)
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#canBookmarkPosition()
	 */
	public boolean canBookmarkPosition()
	{
		// Reads the cached field without fetching, so this is false until getGameCount has run,
		// and also when the file has no games.
		return (gameCount > 0);
	}

	/* (non-Javadoc) 
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#bookmark(int, java.lang.String, boolean)
	 */
	public void bookmark(int currentGameIdx, String gameTrack, boolean bookmark )
	{
		// Bookmarks added through this overload get an empty description.
		if ( bookmark )
			addBookmark( currentGameIdx, gameTrack, "" );
		else
			removeBookmark( currentGameIdx, gameTrack );
	}

	/* (non-Javadoc)
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#bookmark(int, java.lang.String, boolean, java.lang.String)
	 */
	public void bookmark(int currentGameIdx, String gameTrack, boolean bookmark, String description)
	{
		if ( bookmark )
			addBookmark( currentGameIdx, gameTrack, description );
		else
			removeBookmark( currentGameIdx, gameTrack );
	}

	/**
	 * remove the bookmark row from the bookmarks table and also updates the row id for the following rows (subtract 1)
	 * @param currentGameIdx
	 * @param gameTrack
	 */
	private void removeBookmark(int currentGameIdx, String gameTrack)
	{
		try
		{
			// find the row id for the bookmark to delete
			SQLiteStatement s = itsConnection.prepare("select rowid from bookmarks where gameId  = " + currentGameIdx + " and gameTrack = ? ; ");
			s.bind(1, gameTrack);
			if ( ! s.step() )
			{
				// Nothing is bookmarked there, so nothing is deleted or renumbered.
				s.dispose();
				return;
			}
			// The rowid is captured before the delete so the rows after it can be renumbered.
			int rowid = s.columnInt(0);
			s.dispose();
			
			// The unique index on gameId and gameTrack means at most one row matches.
			SQLiteStatement d = itsConnection.prepare("delete from bookmarks where gameId  = " + currentGameIdx + " and gameTrack = ? ; ");
			d.bind(1, gameTrack);
			d.step();
			d.dispose();
			
			// For rowids 1, 2 and 3, deleting 2 turns 3 into 2, keeping bookmark indices
			// contiguous.
			itsConnection.exec("update bookmarks set rowid = rowid - 1  where rowid > " + rowid + "; ");
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
			throw new Error(e);
		}
	}

	/**
	 * Adds a bookmark to the bookmarks table 
	 * @param currentGameIdx
	 * @param gameTrack
	 * @param description 
	 */
	private void addBookmark(int currentGameIdx, String gameTrack, String description)
	{
		try
		{
			// The game index is inlined as a number while track and description are bound as
			// parameters.
			SQLiteStatement s = itsConnection.prepare("insert into bookmarks (gameId, gameTrack, description) values (" + currentGameIdx + " , ? , ? ) ; ");
			s.bind(1, gameTrack);
			s.bind(2, description);
			s.step();
			s.dispose();
		}
		catch (SQLiteException e)
		{
			// Errors, including a unique-index violation when the same game and track are added
			// twice, are only printed, so the call returns normally.
			e.printStackTrace();
		}
		
	}



	/* (non-Javadoc)
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#isPositionBookmarked(int, java.lang.String)
	 */
	public boolean isPositionBookmarked(int argGameIndex, String gameTrack)
	{
		try
		{
			SQLiteStatement s = itsConnection.prepare("select 1 from bookmarks where gameId = " + argGameIndex + " and gameTrack = ? ;");
			s.bind(1, gameTrack);
			// step returns true only if a matching row exists.
			boolean res =  s.step();
			s.dispose();
			return res;
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
			throw new Error(e);
		}
	}

	/* (non-Javadoc)
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#getIndexInBookmarks(int, java.lang.String)
	 */
	public int getIndexInBookmarks(int argGameIndex, String gameTrack)
	{
		try
		{
			SQLiteStatement s = itsConnection.prepare("select rowid from bookmarks where gameId = " + argGameIndex + " and gameTrack = ? ;");
			s.bind(1, gameTrack);
			int res;
			// Rowid 1 maps to bookmark index 0; -1 means the position is not bookmarked.
			if ( s.step())
				res = (s.columnInt(0) - 1);
			else
				res = -1;
			s.dispose();
			return res;
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
			throw new Error(e);
		}
	}

	/* (non-Javadoc)
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#getBookmarkedPositionCount()
	 */
	public int getBookmarkedPositionCount()
	{
		int result = 0;
		
		try
		{
			SQLiteStatement s = itsConnection.prepare("select count(*) from bookmarks; ");
			// count(*) always yields exactly one row, so the step result needs no check.
			s.step();
			result = s.columnInt(0);
			s.dispose();
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#getBookmarkedPositionIndexes(int)
	 */
	public GameIndexAndTrack getBookmarkedPositionIndexes(int bookmarkIndex)
	{
		// Bookmark index 0 is rowid 1; this mapping holds only while removals keep rowids
		// contiguous.
		int rowId = bookmarkIndex + 1;
		
		try
		{
			SQLiteStatement s = itsConnection.prepare("select gameId, gameTrack from bookmarks where rowid = " + rowId + "; ");
			
			s.step();
			
			int gmIdx = s.columnInt(0);
			String gameTr = s.columnString(1);
			s.dispose();
			return new GameIndexAndTrack( gmIdx, gameTr );
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
			throw new Error(e);
		}
	}

	/* (non-Javadoc)
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#setBookmarkedPositionDescription(int, java.lang.String)
	 */
	public void setBookmarkedPositionDescription(int bookmarkIndex, String description)
	{
		try
		{
			// Same index-to-rowid mapping as getBookmarkedPositionIndexes.
			int rowId = bookmarkIndex + 1;
			
			SQLiteStatement s = itsConnection.prepare("update bookmarks set description = ? where rowid = " + rowId + "; ");
			s.bind(1, description);
			s.step();
			s.dispose();
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
			throw new Error(e);
		}
	}

	/* (non-Javadoc)
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#getBookmarkedPositionDescription(int)
	 */
	public String getBookmarkedPositionDescription(int bookmarkIndex)
	{
		try
		{
			int rowId = bookmarkIndex + 1;
			SQLiteStatement s = itsConnection.prepare("select description from bookmarks where rowid = " + rowId + "; ");
			
			s.step();
			
			String desc = s.columnString(0);
			s.dispose();
			return desc ;
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
			throw new Error(e);
		}
	}

	/* (non-Javadoc)
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#clearBookmarks()
	 */
	public void clearBookmarks()
	{
		try
		{
			// The condition matches every row, so all bookmarks are removed while the game
			// positions stay.
			itsConnection.exec("delete from bookmarks where 1 = 1; ");
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
			throw new Error(e);
		}
	}

	/* (non-Javadoc)
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#removeBookmark(int)
	 */
	public void removeBookmark(int bookmarkIndex)
	{
		try
		{
			int rowId = bookmarkIndex + 1;
			// Delete and renumber follow the same steps as the private removeBookmark, but address
			// the row by list index instead of by game and track.
			itsConnection.exec("delete from bookmarks where rowid = " + rowId + "; ");
			itsConnection.exec("update bookmarks set rowid = rowid - 1  where rowid > " + rowId + "; ");
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
			throw new Error(e);
		}
	}

	/* (non-Javadoc) 
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#canClassifyPosition()
	 */
	public boolean canClassifyPosition()
	{
		// Classification is not supported, and classifyPosition does nothing.
		return false ;
	}

	/* (non-Javadoc)
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#classifyPosition(int, int)
	 */
	public void classifyPosition(int mainType, int subType)
	{
		// TODO classifyPositionImpl 
	}

	/* (non-Javadoc)
	 * @see net.sourceforge.solnoria.plugin.api.IPgnFileIndexer#getBookmarkGameTracks(int)
	 */
	public List<String> getBookmarkGameTracks(int gameIndex)
	{
		List<String> result = new ArrayList<String>();
		try
		{
			// Ordering by rowid returns the tracks in bookmark-list order.
			SQLiteStatement s = itsConnection.prepare("select gameTrack from bookmarks where gameId = " + gameIndex + " order by rowid asc; ");
			
			while (s.step())
			{
				result.add( s.columnString(0) );
			}
			s.dispose();
		}
		catch(Exception e)
		{
			// Unlike the other methods, no stack trace is printed; only the message is kept.
			throw new Error(e.getMessage());
		}
		return result;
	}
}
