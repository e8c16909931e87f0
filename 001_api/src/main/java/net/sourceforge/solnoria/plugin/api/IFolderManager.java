/*
 * Declares a folder tree navigated from a current path, whose current folder lists subfolders and
 * items by position. Items are FolderItem objects that carry a content index, so deletion works
 * either by position or by that content index. Navigation selects a subfolder by index, the parent
 * or the root, and hasParentFolder tells whether a parent exists; most calls can throw
 * DatabaseException.
 */
package net.sourceforge.solnoria.plugin.api;

import net.sourceforge.solnoria.common.DatabaseException;

public interface IFolderManager {

    public FolderPath getCurrentPath();

    public void close() throws DatabaseException;

    public boolean addNewFolder(String folderDescription) throws DatabaseException;

    public void addNewItem(FolderItem newGameDbItem) throws DatabaseException;

    public void deleteFolder(int folderIndex) throws DatabaseException;

    public void deleteItem(int gameDbItemIndex) throws DatabaseException;

    public int getFolderCount() throws DatabaseException;

    public String getFolderName(int index) throws DatabaseException;

    public int getItemCount() throws DatabaseException;

    public FolderItem getItem(int itemIndex) throws DatabaseException;

    public void selectFolderByIndex(int index) throws DatabaseException;

    public boolean hasParentFolder();

    public void selectParentFolder() throws DatabaseException;

    public void selectRootFolder() throws DatabaseException;

	public void deleteItemByContentIndex(long contentIndex) throws DatabaseException;
}
