/*
 * Runs the shared PGN file indexer tests on SqLitePgnFileIndexerSqlite4java; unlike the JDBC
 * subclass, its constructor can throw DatabaseException, so create declares it.
 */
package net.sourceforge.solnoria.plugin.pgnfileaccessor.sqlite4java;

import net.sourceforge.solnoria.common.DatabaseException;
import net.sourceforge.solnoria.plugin.api.IPgnFileIndexer;
import net.sourceforge.solnoria.plugin.api.IPgnSymbolGetter;
import net.sourceforge.solnoria.plugin.api.IProgressReporter;
import net.sourceforge.solnoria.plugin.pgnfileaccessor.PgnFileIndexerTests;

public class SqLitePgnFileIndexerSqlite4javaTest extends PgnFileIndexerTests {

	@Override
	protected IPgnFileIndexer create(IPgnSymbolGetter psg, String pgnFileName, IProgressReporter reporter)
			throws DatabaseException {
		return new SqLitePgnFileIndexerSqlite4java(psg, pgnFileName, reporter);
	}
}
