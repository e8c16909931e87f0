package net.sourceforge.solnoria.plugin.positionsearchindexer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Set;

import net.sourceforge.solnoria.plugin.api.IPositionSearchIndexer;
import net.sourceforge.solnoria.plugin.api.PawnAndPieceCount;
import net.sourceforge.solnoria.plugin.api.PawnAndTotalPieceCountEncoder;
import net.sourceforge.solnoria.plugin.api.StartPawn;
import net.sourceforge.solnoria.plugin.api.StartPawnSeries;
import net.sourceforge.solnoria.plugin.api.StartPawnSeriesEncoder;

/***************************************************************************
 * Design Description
 * The index holds, for every game, the starting pawns that were moved and
 * the pawn and piece counts of the end position of each side.
 * A search matches these fields against the search criteria and returns
 * the index of each matching game.
 *
 * The game index is the game sequence number from starting at 0.
 *
 * Format
 * ------
 * The PositionSearchIndexer file is a RandomAccessFile with a 16 byte header
 * (serialVersion_1 and the creation time) followed by equal-sized records of 10 bytes.
 * The offset to seek to a record in bytes is:  16 + 10 * gameIndex
 *
 * Record Format
 * 1. Starting pawns moved:			8 bytes
 * 2. White pawn and piece count:	1 byte
 * 3. Black pawn and piece count:	1 byte
 *
 ***************************************************************************/

public class PositionSearchIndexer implements IPositionSearchIndexer {

	/**
	 * Written only when a new file is created and never compared on open.
	 */
	private static final long serialVersion_1 	= 2035266750210278805L;	// Written at the start of a new file
	private static final String fileNameSuffix	= ".s3pi";

	// Data
	
	private boolean isUpdated = false;						// When updates are done they can search again...
	
	private RandomAccessFile file;							// Opened for read and write
	private final StartPawnSeriesEncoder startPawnSeriesEncoder;	// Minimize object allocation by reuse
	private final PawnAndTotalPieceCountEncoder pieceCountEncoder;
	
	// Buffers used to read from disk to avoid GC
	
	private PawnAndPieceCount itsSearchWhitePawnAndPieceCount;
	private PawnAndPieceCount itsSearchBlackPawnAndPieceCount;
	private Set<StartPawn> itsSearchMovedPawns;
	private final byte[] itsStartPawns;						// Reused by getNextGameIndex
	private final byte[] itsEndPositionPawnAndPieceCount;	// Reused by getNextGameIndex
	private final StartPawnSeries itsStartPawnSeries;			// Reused by getNextGameIndex

	private boolean isBulkAdding = false;
	private BufferedOutputStream bulkAdder;
	private final String theFileName;

	// offset is the distance from the beginning of the file to the first game.
	// includes spaces for serialVersion_1 and the creation time at the beginning.
	private static final long offset = (8 + 8);

	/*****************************************************************************
	 * Open the index file without deleting it first.
	 *
	 ***********************************************************************************************************/
	public PositionSearchIndexer(String fileName) throws IOException {
		this(fileName, false);								// Default is not to delete
	}

	/***********************************************************************************************************
	 * Delete the old file if deleteTheFileFirst is true. 
	 *
	 ***********************************************************************************************************/
	public PositionSearchIndexer(String fileName, boolean deleteTheFileFirst) throws IOException {
		boolean success;

  		// The suffix is appended only when it is missing, so "games" and "games.s3pi" open the
  		// same file.
  		if (!fileName.endsWith(fileNameSuffix)) {
  			theFileName = fileName + fileNameSuffix;
  		}
  		else {
  			theFileName = fileName;
  		}

  		File theFile = new File(theFileName);
  		if (deleteTheFileFirst && theFile.exists()) {
  			try {
  				success = theFile.delete();
  				if (!success) {
  					throw new IOException("Could not delete the file: " + theFileName);
  				}
			} catch (Exception e) {
				// This also catches the IOException thrown above and wraps it in a second one with
				// the same message.
				throw new IOException("Could not delete the file: " + theFileName, e);
			}
  		}
  		
		try {
			// Checked before opening, because opening in "rw" mode creates the file and it would
			// then always appear to exist.
			boolean newFile = !theFile.exists();
			file = new RandomAccessFile(theFileName, "rw");
			
			startPawnSeriesEncoder = new StartPawnSeriesEncoder();
			pieceCountEncoder = new PawnAndTotalPieceCountEncoder();
			
			itsStartPawns = new byte[8];
			itsEndPositionPawnAndPieceCount = new byte[2];
			
			itsStartPawnSeries = new StartPawnSeries();		// Allocate once, clear during use
			
			// The header is written only for a new file; the header of an existing file is neither
			// read nor checked.
			if (newFile) {
				file.writeLong(serialVersion_1); 			// Header: version number
				file.writeLong(System.currentTimeMillis()); // Header: creation time
			}
		} catch (Exception e) {
			throw new IOException("Could not access the file: " + theFileName, e);
		}
	}

	/***********************************************************************************************************
	 * Append a game to the index, or to the bulk adder while bulk adding.
	 * !! Does nothing with duplicates.
	 *
	 ***********************************************************************************************************/
	public void addGame(PawnAndPieceCount whitePawnAndPieceCount, PawnAndPieceCount blackPawnAndPieceCount,
			StartPawnSeries series) throws IOException {
		if (isBulkAdding) {
			// Encoded exactly as in the direct path so records written in bulk keep the same 10
			// byte layout.
			bulkAdder.write(startPawnSeriesEncoder.encode(series, true));
			bulkAdder.write(pieceCountEncoder.encode(whitePawnAndPieceCount));
			bulkAdder.write(pieceCountEncoder.encode(blackPawnAndPieceCount));
		}
		else {
			// Seek to the end of the file before adding the record
			file.seek(file.length());
			// Seek to the end every time, because getNextGameIndex, initializeSearch or updateGame
			// may have left the pointer inside the file.
			file.write(startPawnSeriesEncoder.encode(series, true));
			file.write(pieceCountEncoder.encode(whitePawnAndPieceCount));
			file.write(pieceCountEncoder.encode(blackPawnAndPieceCount));
		}
	}

	/***********************************************************************************************************
	 * @see net.sourceforge.solnoria.plugin.api.IPositionSearchIndexer#getNextGameIndex()
	 *
	 ***********************************************************************************************************/
	public long getNextGameIndex() throws IOException {
		long currentGameIndex;							// Value when read

		while (file.getFilePointer() < file.length()) {
			// There is another game to match
			currentGameIndex = (file.getFilePointer() - offset) / 10;
			// Both reads move the file pointer past this record, so the next call carries on from
			// the following game without any other state.
			file.read(itsStartPawns);								// 8 bytes of start pawns
			file.read(itsEndPositionPawnAndPieceCount);				// 2 bytes of counts
			
			startPawnSeriesEncoder.setBytes(itsStartPawns);
			itsStartPawnSeries.clear();
			// Decode pawns from the 8 bytes until the encoder returns null; the series was cleared
			// first so no pawns from the previous record remain.
			startPawns: while (true) {
				StartPawn pawn = startPawnSeriesEncoder.decode();
				if (pawn == null) {									// No more pawns in the series
					break startPawns;
				}
				else {
					itsStartPawnSeries.add(pawn);
				}
			}
			
			PawnAndPieceCount whitePawnAndPieces = pieceCountEncoder.decode(itsEndPositionPawnAndPieceCount[0]);
			PawnAndPieceCount blackPawnAndPieces = pieceCountEncoder.decode(itsEndPositionPawnAndPieceCount[1]);
			// Ordinals are compared, so a game matches only if each side's pawn count ordinal is
			// no greater than the one in the search criteria.
			if (	(whitePawnAndPieces.getPawnCount().ordinal() <= itsSearchWhitePawnAndPieceCount.getPawnCount().ordinal()) &&
					(blackPawnAndPieces.getPawnCount().ordinal() <= itsSearchBlackPawnAndPieceCount.getPawnCount().ordinal())) {	// check allowed capture
				if (itsStartPawnSeries.size() >= itsSearchMovedPawns.size()) {	// At least as many moved out
					// Check known moved, can have more pawns moved
					boolean skip = false;
					// Only the first N entries of the game's series are checked, where N is the
					// size of the search set, and each must be in that set; later entries are
					// never looked at.
					fors: for (int i=0; i<itsSearchMovedPawns.size(); i++) {
						if (!itsSearchMovedPawns.contains(itsStartPawnSeries.getSeries().get(i))) {
							// Found one not in search set
							skip = true;
							break fors;
						}
					}
					if (! skip) {
						// Found a matching entry, and file position has moved ahead...
						return currentGameIndex;
					}
				}
				// Else loop around to look for next game to match
			}
			// Else loop around to look for next game to match
		}
		
		// Reached the end of the file.
				
		return -1;									// Did not find a match
	}
	
	/***********************************************************************************************************
	 * Set up for repeated searches with the same criteria, used by getNextGameIndex().
	 *
	 ***********************************************************************************************************/
	public void initializeSearch(PawnAndPieceCount whitePawnAndPieceCount, PawnAndPieceCount blackPawnAndPieceCount,
			Set<StartPawn>movedPawns) throws IOException {
		
		// isUpdated starts false, so setUpdated(true) must be called before any search. An Error
		// is thrown here rather than an IOException.
		if (! isUpdated()) {
			throw new Error("Error - search is not accepted by indexer that is out of sync.");
		}
		
		// Perform a search using the parameters.
		itsSearchWhitePawnAndPieceCount = whitePawnAndPieceCount;
		itsSearchBlackPawnAndPieceCount = blackPawnAndPieceCount;
		itsSearchMovedPawns = movedPawns;
		// Skip the 16 byte header so getNextGameIndex starts at game 0.
		file.seek(offset);										// Set up for getNextGameIndex()
	}

	/***********************************************************************************************************
	 * To support incremental games,
	 * make it possible to tell that the Index is out of date in case the search includes an incomplete game.
	 *
	 ***********************************************************************************************************/
	public boolean isUpdated() {

		return isUpdated;
	}

	/***********************************************************************************************************
	 * To support incremental games,
	 * call this when the database is updated.
	 *
	 ***********************************************************************************************************/
	public void setUpdated(boolean b) {
		
		isUpdated = b;
	}

	/***********************************************************************************************************
	 * Replace the record for a game.
	 * The game index is the game sequence number from starting at 0.
	 *
	 ***********************************************************************************************************/
	public void updateGame(long gameIndex, PawnAndPieceCount whitePawnAndPieceCount,
			PawnAndPieceCount blackPawnAndPieceCount, StartPawnSeries series) throws IOException {
		
		// Records are fixed at 10 bytes after the 16 byte header, so game 3 starts at 16 + 3 * 10
		// = 46. No bounds check is made; an index past the last record writes beyond the current
		// end of the file.
		file.seek(offset + (gameIndex * 10));
		file.write(startPawnSeriesEncoder.encode(series, true));
		file.write(pieceCountEncoder.encode(whitePawnAndPieceCount));
		file.write(pieceCountEncoder.encode(blackPawnAndPieceCount));
	}

	/***********************************************************************************************************
	 * Redirect added games to a buffered stream appending to the index file.
	 * The caller must call finishBulkAdding() afterwards.
	 *
	 ***********************************************************************************************************/
	public void prepareBulkAdding() throws IOException {

		// Redirect writes to a buffered writer to this Index

		isBulkAdding = true;
		
		// Append to the end of the existing index
		file.close();
		bulkAdder = new BufferedOutputStream(new FileOutputStream(theFileName, true), 4096);
	}

	/***********************************************************************************************************
	 * Close the bulk adder and open the index file again.
	 *
	 ***********************************************************************************************************/
	public void finishBulkAdding() throws IOException {

		try {
			bulkAdder.flush();
		}
		finally {
			// The index file is reopened and the bulk adder closed even when the flush fails.
			isBulkAdding = false;								// prepareBulkAdding() will make another one

			// The reopened file starts with its pointer at 0, so initializeSearch must seek past the
			// header before getNextGameIndex is used.
			file = new RandomAccessFile(theFileName, "rw");
			bulkAdder.close();
		}
	}

	/***********************************************************************************************************
	 * Release the index file when the indexer is no longer used.
	 *
	 ***********************************************************************************************************/
	public void close() throws IOException {

		file.close();
	}
}
