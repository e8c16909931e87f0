/*
 * Declares a single operation that deletes whatever is stored under a given content index and can
 * throw DatabaseException.
 */
package net.sourceforge.solnoria.plugin.api;

import net.sourceforge.solnoria.common.DatabaseException;

public interface IContentIndexHolder {

	public void deleteContentIndex(long contentIndex) throws DatabaseException;
}
