/*
 * Keeps a tree of folders and the serialized objects filed in them in an SQLite file, and presents
 * one folder at a time. Each folder row links to its parent by id, with the root at id 1 and
 * parent 0; each item row points at its folder and carries a content index. Navigation sets
 * itsFolderId, reloads the folder and item lists from the database, and keeps the ancestor ids on
 * visitedFolder and the names in itsFolderPath. Edits change the database and the cached lists
 * together, so indexes given by callers refer to the cached lists. close stores the current folder
 * id so that the constructor can restore the same folder and path.
 */
package net.sourceforge.solnoria.plugin.foldermanager.sqlite4java;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sourceforge.solnoria.common.DatabaseException;
import net.sourceforge.solnoria.plugin.api.FolderItem;
import net.sourceforge.solnoria.plugin.api.FolderPath;
import net.sourceforge.solnoria.plugin.api.IFolderManager;

/**
 * Folder manager backed by an SQLite database. It can store various objects.
 */
public class FolderManagerSqlite4Java implements IFolderManager
{
	private SQLiteConnection itsConnection;
	private final FolderPath itsFolderPath;
	/**
	 * Id of the folder whose contents the lists hold; 1 is the root, the first row addRootFolder
	 * inserts.
	 */
	private long itsFolderId;
	/**
	 * Items of the current folder, in load order, with items added since then at the end; getItem
	 * and deleteItem index into it.
	 */
	private final List<DatabaseFolderItem> itsItemList;
	/**
	 * Subfolders of the current folder, kept sorted by name, ignoring case.
	 */
	private final List<DatabaseFolder> itsFolderList;
	/**
	 * Ids of the folders above the current one, with the direct parent on top; selectParentFolder
	 * pops it.
	 */
	private final Stack<Long> visitedFolder = new Stack<Long>();

	/**
	 * Opens an existing index file or creates a new one.
	 * 
	 * @param aFileName the path to the index file.
	 * @throws DatabaseException
	 */
	public FolderManagerSqlite4Java(String aFileName) throws DatabaseException 
	{
		itsFolderPath = new FolderPath();
		itsFolderId = 1;				
		itsFolderList = new ArrayList<DatabaseFolder>();
		itsItemList = new ArrayList<DatabaseFolderItem>();
		
		File indexFile = new File(aFileName);
		// Checked before open, since open(true) creates the file, so the tables are created only
		// for a file that did not exist.
		boolean newBase = (indexFile.exists() == false);
		try 
		{
			itsConnection = new SQLiteConnection(indexFile);
			itsConnection.open(true);
			if (newBase == true)
			{
	        	itsConnection.exec("create table versionTbl(versionStr TEXT, versionNr INT);");
	        	itsConnection.exec("create table mtime(modified_time BIGINT);");	        	        	 
	        	itsConnection.exec("create table folder(folderId INTEGER PRIMARY KEY AUTOINCREMENT, parentFolderId INTEGER, name TEXT);");
	        	itsConnection.exec("create table item(itemId INTEGER PRIMARY KEY AUTOINCREMENT, folderId INTEGER, content_index INTEGER, description TEXT, data BLOB);");
	        	itsConnection.exec("create table currentFolder(folderId INTEGER);");
	        	addRootFolder();
			}
			else 
			{
				// Reopening restores the folder saved by close, or the root when none was saved.
				itsFolderId = getCurrentFolderId();
				updateItsLists(itsFolderId);
				if (itsFolderId != 1) 
				{
					// The stack has the outermost name on top, so popping appends names
					// root-first: for root/a/b it pushes b then a, and the path becomes a, b.
					Stack<String> folderNames = getFolderNameStack(itsFolderId);
					while (folderNames.isEmpty() != true) 
					{
						itsFolderPath.append(folderNames.pop());
					}
				}
			}
		} 
		catch (SQLiteException exception) 
		{
			exception.printStackTrace();
			// The connection is released before rethrowing, because the object is never
			// constructed.
			itsConnection.dispose();
			throw new DatabaseException(exception);
		}
		catch (DatabaseException exception) 
		{
			itsConnection.dispose();
			throw exception;
		}
	}
	
	/**
	 * Fills visitedFolder as a side effect; the constructor calls it only on reopening, while the
	 * stack is still empty.
	 */
	private Stack<String> getFolderNameStack(long folderId) throws DatabaseException {
		Stack<String> result = new Stack<String>();
		FolderInfo info = getFolderInfoById(folderId);
		// The loop climbs parent links until it reaches the root's parent value 0, pushing names
		// from the innermost folder outward. Each parent id goes below the ones found before it, so
		// visitedFolder holds them as selectFolderByIndex would have pushed them.
		while (info.getParentId() != 0) 
		{
			result.push(info.getName());
			visitedFolder.add(0, info.getParentId());
			info = getFolderInfoById(info.getParentId());
		}		
		return result;
	}

	
	private FolderInfo getFolderInfoById(long folderId) throws DatabaseException {
		try 
		{
			// The second column is the parent id; FolderInfo does not keep folderId.
			SQLiteStatement st = itsConnection.prepare("select name, parentFolderId from folder where folderId = " + folderId + " ;");
			st.step();
			FolderInfo result = new FolderInfo(st.columnString(0), st.columnLong(1));
			st.dispose();
			return result;
		} catch (SQLiteException exception) 
		{
			exception.printStackTrace();
			throw new DatabaseException(exception);
		}
	}

	/**
	 * Return the current (last) folderId
	 * 
	 * If an SQLiteException occurs, return the root folder Id.
	 * 
	 * @return folderId
	 */
	private long getCurrentFolderId() {
		try {
			SQLiteStatement st = itsConnection.prepare("select folderId from currentFolder ;");
			// An empty table, such as a fresh database that has not been closed yet, falls back to
			// the root id.
			if (st.step() != true) {
				st.dispose();
				return 1;
			}
			long result = st.columnLong(0);
			st.dispose();
			return result;
		} 
		catch (SQLiteException e) 
		{
			// A failing query, such as one on a missing table, also falls back to the root.
			return 1;
		}
	}
	
	private void addRootFolder() throws DatabaseException {
		try
		{
			// The first row gets id 1 from AUTOINCREMENT, the id used for the root elsewhere; its
			// name stays null, and parent 0 ends the climb in getFolderNameStack.
			itsConnection.exec("insert into folder (parentFolderId) values ( 0 ) ; ");
		}
		catch (SQLiteException e) {
			e.printStackTrace();
			throw new DatabaseException(e);
		}
	}	
	
	/**
	 * Makes the itsFolderId persistent for later reload.
	 */
	public void close() throws DatabaseException 
	{
		try
		{
			// Deleting and then inserting keeps the table at one row; the connection is disposed
			// afterwards, so the object is not usable after close.
			deleteCurrentFolder();
			insertCurrentFolder();
			itsConnection.dispose();
		}
		catch (SQLiteException e) {
			e.printStackTrace();
			throw new DatabaseException(e);
		}
	}
	
	private void deleteCurrentFolder() throws SQLiteException {
		try
		{
			itsConnection.exec("delete from currentFolder ; ");
		}
		catch (SQLiteException exception) 
		{
			// If the delete fails, for example because the table is absent, the table is created
			// so that the following insert succeeds.
			createCurrentFolder();
		}
	}
	
	private void createCurrentFolder() throws SQLiteException {
		itsConnection.exec("create table currentFolder(folderId INTEGER);");		
	}

	private void insertCurrentFolder() throws SQLiteException {
		itsConnection.exec("insert into currentFolder (folderId) values (" + itsFolderId + ") ; ");		
	}

	@Override
	public FolderPath getCurrentPath() {
		return itsFolderPath;
	}
	
	@Override
	public boolean addNewFolder(String aName) throws DatabaseException {
		try {
			int index = 0;
			int sz = itsFolderList.size();
			// Linear scan for the first name not below aName, ignoring case: with Alpha, delta and
			// aName Beta, index stops at 1.
			while ((index < sz) && (itsFolderList.get(index).getName().compareToIgnoreCase(aName) < 0))
			{
				index++;
			}

			// A name that differs only in case counts as a duplicate: ALPHA stops at index 0 and
			// returns false without touching the database.
			if ((index < sz) && (itsFolderList.get(index).getName().compareToIgnoreCase(aName) == 0)) {
				return false;
			}

			SQLiteStatement st = itsConnection.prepare("insert into folder (name, parentFolderId) values (?, " + itsFolderId + " ) ; ");
			st.bind(1, aName);
			st.step();
			st.dispose();
			// sqlite_sequence holds the largest id AUTOINCREMENT has handed out for folder, which
			// is the row just inserted.
			itsFolderList.add(index, new DatabaseFolder(aName, getMaxFolderId(), itsFolderId));
		} catch (SQLiteException exception) {
			exception.printStackTrace();
			throw new DatabaseException(exception);
		}
		return true;
	}

	@Override
	public void addNewItem(FolderItem item) throws DatabaseException {
		try {
			String query = "insert into item (folderId, content_index, description, data) values (" + Long.toString(itsFolderId) + ", " 
					+ item.getContentIndex() + ", ?, ?) ; ";
			SQLiteStatement st = itsConnection.prepare(query);
			st.bind(1, item.getDescription());
			// The data is stored as Java-serialized bytes, so it must be Serializable; otherwise
			// writeObject throws an IOException before step runs, and the caller gets a
			// DatabaseException.
			st.bind(2, getBytesFromObject(item.getData()));
			st.step();
			st.dispose();
			
			// The id comes from sqlite_sequence, as in addNewFolder, and the item is appended
			// after those already loaded.
			DatabaseFolderItem dbItem = new DatabaseFolderItem(item.getDescription(), item.getContentIndex(), getMaxItemId(),  item.getData());
			itsItemList.add(dbItem);
		}
		catch (SQLiteException e) {
			e.printStackTrace();
			throw new DatabaseException(e);
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new DatabaseException(e);
		}
	}

	/**
	 * Serializes one object with Java serialization; failures while closing are ignored, because
	 * the bytes have already been taken.
	 */
	private byte[] getBytesFromObject(Object aObject) throws IOException
	{
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    ObjectOutput out = null;
		byte[] yourBytes;

		try
	    {
	    	out = new ObjectOutputStream(bos);   
	    	out.writeObject(aObject);
	    	yourBytes = bos.toByteArray();
	    } 
	    finally 
	    {
	    	try 
	    	{
	    		if (out != null) {
	    			out.close();
	    		}
	    	} 
	    	catch (IOException ignored) 
	    	{
	    	}
	    	try 
	    	{
	    		bos.close();
	    	} catch (IOException ignored) {
	    	}
	    }
	    return yourBytes;
	}
	
	private long getMaxItemId() throws DatabaseException {
		try {
			SQLiteStatement st = itsConnection.prepare("select seq from sqlite_sequence where name = 'item' ;");
			// No row means the item table has never had an insert; this case is raised as an
			// Error, not a DatabaseException.
			if (st.step() != true) {
				throw new Error("Lookup on sqlite_sequence failed for table 'item'.");
			}
			long result = st.columnLong(0);
			st.dispose();
			return result;
		} catch (SQLiteException exception) {
			exception.printStackTrace();
			throw new DatabaseException(exception);
		}
	}

	private long getMaxFolderId() throws DatabaseException {
		try {
			SQLiteStatement st = itsConnection.prepare("select seq from sqlite_sequence where name = 'folder' ;");
			if (st.step() != true) {
				throw new Error("Lookup on sqlite_sequence failed for table 'folder'.");
			}
			long result = st.columnLong(0);
			st.dispose();
			return result;
		} catch (SQLiteException exception) {
			exception.printStackTrace();
			throw new DatabaseException(exception);
		}
	}
	
	@Override
	public int getFolderCount() throws DatabaseException {
		return itsFolderList.size();
	}

	@Override
	public String getFolderName(int i) throws DatabaseException {
		return itsFolderList.get(i).getName();
	}

	@Override
	public int getItemCount() throws DatabaseException {
		return itsItemList.size();
	}

	
	@Override
	public FolderItem getItem(int i) throws DatabaseException {
		return itsItemList.get(i);
	}

	@Override
	public void deleteItem(int itemIndex) throws DatabaseException {
		try
		{
			// itemIndex addresses itsItemList, and the database row is found by the itemId stored
			// there.
			itsConnection.exec("delete from item where itemId = " + itsItemList.get(itemIndex).getId() + " ; ");
			itsItemList.remove(itemIndex);
		}
		catch (SQLiteException e) {
			e.printStackTrace();
			throw new DatabaseException(e);
		}		
	}


	@Override
	public void deleteItemByContentIndex(long contentIndex) throws DatabaseException {
		try
		{
			// Content indexes form one sequence across all folders: matching items are removed
			// everywhere and every higher index shifts down by one, so 2, 3, 5 with 3 removed
			// become 2, 4.
			itsConnection.exec("delete from item where content_index = " + contentIndex + " ; ");
			itsConnection.exec("update item set content_index = content_index - 1 where content_index > " + contentIndex + " ; ");
			// The cached list of the current folder is brought into line the same way, without a
			// reload.
			removeContentIndexFromItemList(contentIndex);
			reduceContentIndexInItemListWhereLargerThan(contentIndex);
		}
		catch (SQLiteException e) {
			e.printStackTrace();
			throw new DatabaseException(e);
		}		
	}

	
	private void reduceContentIndexInItemListWhereLargerThan(long contentIndex) {
		int size = itsItemList.size();
		for (int i = 0; i < size; i++) {
			if (itsItemList.get(i).getContentIndex() > contentIndex) {
				itsItemList.get(i).decrementContentIndex();
			}
		}		
	}

	private void removeContentIndexFromItemList(long contentIndex) {
		// Each call removes one match and then rescans from the start, since a removal shifts
		// later positions; the loop ends when no item with this index is left.
		while (removeFirstContentIndexFromItemList(contentIndex)) {
		}		
	}

	private boolean removeFirstContentIndexFromItemList(long contentIndex) {
		int size = itsItemList.size();
		for (int i = 0; i < size; i++) 
		{
			if (itsItemList.get(i).getContentIndex() == contentIndex) 
			{
				itsItemList.remove(i);
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Enters the subfolder at the given index and loads its contents.
	 * 
	 * @throws DatabaseException
	 */
	@Override
	public void selectFolderByIndex(int i) throws DatabaseException
	{
		// The current id is pushed before updateItsLists replaces it, so that selectParentFolder
		// can come back here.
		itsFolderPath.append(itsFolderList.get(i).getName());
		visitedFolder.push(itsFolderId);
		updateItsLists(itsFolderList.get(i).getId());			
	}
	
	private void updateItsLists(long folderId) throws DatabaseException
	{
		// Set first, because both list queries read itsFolderId.
		itsFolderId = folderId;
		updateItemList();
		updateFolderList();
	}
	
	private void updateFolderList() throws DatabaseException 
	{
		try 
		{
			itsFolderList.clear();	
			SQLiteStatement st = itsConnection.prepare("select name, folderId from folder where parentFolderId = " + itsFolderId + " order by name asc ;");
			while (st.step() == true) 
			{
				itsFolderList.add(new DatabaseFolder(st.columnString(0), st.columnLong(1), itsFolderId));
			}
			st.dispose();
			// addNewFolder keeps the list in case-insensitive order, which SQL's order by does not.
			itsFolderList.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		}
		catch (SQLiteException e) {
			e.printStackTrace();
			throw new DatabaseException(e);
		}		
	}

	private void updateItemList() throws DatabaseException 
	{
		try 
		{
			itsItemList.clear();	
			// There is no order by, so items come in whatever order SQLite returns them.
			SQLiteStatement st = itsConnection.prepare("select description, content_index, itemId, data from item where folderId = " + itsFolderId + " ;");
			while (st.step() == true) 
			{
				// Each blob is deserialized during the load, so a single class that cannot be
				// found fails the whole load.
				itsItemList.add(new DatabaseFolderItem(st.columnString(0), st.columnLong(1), st.columnLong(2), makeObject(st.columnBlob(3))));
			}
			st.dispose();
		}
		catch (SQLiteException e) {
			e.printStackTrace();
			throw new DatabaseException(e);
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new DatabaseException(e);
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new DatabaseException(e);
		}		
	}
	
	private Object makeObject(byte[] yourBytes) throws IOException, ClassNotFoundException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(yourBytes);
		ObjectInput in = null;
		Object o;
		try {
		  in = new ObjectInputStream(bis);
		  o = in.readObject(); 
		} finally {
		  try {
		    bis.close();
		  } catch (IOException ex) {
		    // ignore close exception
		  }
		  try {
		    if (in != null) {
		      in.close();
		    }
		  } catch (IOException ex) {
		    // ignore close exception
		  }
		}
		return o;
	}

	@Override
	public boolean hasParentFolder() 
	{
		return itsFolderPath.hasParentFolder();
	}

	@Override
	public void selectParentFolder() throws DatabaseException 
	{
		itsFolderPath.navigateToParent();
		// Pops the id pushed on entry; at the root the stack is empty and pop throws
		// EmptyStackException.
		updateItsLists(visitedFolder.pop());
	}

	@Override
	public void selectRootFolder() throws DatabaseException 
	{
		itsFolderPath.navigateToRoot();
		// The root id 1 needs no stack, so all saved ancestor ids are dropped.
		visitedFolder.clear();
		updateItsLists(1);
	}

	@Override
	public void deleteFolder(int i) throws DatabaseException 
	{
		try
		{
			// The cached entry is removed first; its id is then looked up by exact name under the
			// current folder.
			DatabaseFolder folder = itsFolderList.remove(i);
			int folderIdToDelete = getFolderIdByParentAndName(itsFolderId, folder.getName());
			deleteSubfolders(folderIdToDelete);
			itsConnection.exec("delete from folder where folderId = " + folderIdToDelete + " ; ");				
			// The items directly in this folder; those of its subfolders went with them.
			itsConnection.exec("delete from item where folderId = " + folderIdToDelete + " ; ");				
		}
		catch (SQLiteException e) {
			e.printStackTrace();
			throw new DatabaseException(e);
		}		
	}

	/**
	 * Deletes the subfolders at every depth below the folder, and their items.
	 */
	private void deleteSubfolders(long folderId) throws SQLiteException {
		String subfolders = "with recursive sub(id) as (select folderId from folder where parentFolderId = ?"
				+ " union all select folderId from folder join sub on parentFolderId = sub.id) ";
		// Items are deleted before folders, because the recursive query finds subfolders through
		// the folder table; deleting folder rows first would leave their items unreachable. With
		// folder 2 under 1 and 3 under 2, calling with 1 selects ids 2 and 3.
		for (String table : new String[] { "item", "folder" }) {
			SQLiteStatement st = itsConnection.prepare(subfolders + "delete from " + table + " where folderId in (select id from sub) ;");
			st.bind(1, folderId);
			st.step();
			st.dispose();
		}
	}

	private int getFolderIdByParentAndName(long parentFolderId, String name) throws DatabaseException {
		try {
			SQLiteStatement st = itsConnection.prepare("select folderId from folder where parentFolderId = " + parentFolderId + " and name = ? ;");
			st.bind(1, name);
			if (st.step() != true) 
			{
				// No match raises an Error rather than a DatabaseException.
				throw new Error("getFolderIdByParentAndName(): Could not find folder ID: " + parentFolderId + " / " + name);
			}
			int result = st.columnInt(0);
			st.dispose();
			return result;
		} catch (SQLiteException exception) 
		{
			exception.printStackTrace();
			throw new DatabaseException(exception);
		}
	}	
	
	/**
	 * Name and parent id of one folder row, as read by getFolderInfoById.
	 */
	class FolderInfo
	{
		private final String name;
		private final long parentId;
		
		public FolderInfo(String name, long parentId) 
		{
			this.name = name;
			this.parentId = parentId;
		}

		public long getParentId() {
			return parentId;
		}

		public String getName() {
			return name;
		}		
	}
}
