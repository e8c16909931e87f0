/*
 * Tests FolderManagerSqlite4Java against a database file in a fresh temporary folder per test.
 * Each test closes the manager and reopens it on the same file to check that folders, items with
 * their data, the current folder, name order and deletions persist. The helpers read a folder's
 * subfolder names, and its items as description:contentIndex strings, through the IFolderManager
 * index calls.
 */
package net.sourceforge.solnoria.plugin.foldermanager.sqlite4java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sourceforge.solnoria.common.DatabaseException;
import net.sourceforge.solnoria.plugin.api.FolderItem;
import net.sourceforge.solnoria.plugin.api.IFolderManager;

public class FolderManagerSqlite4JavaTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each call opens the same path, so a call made after close sees what the earlier manager
	 * wrote.
	 */
	private IFolderManager open() throws DatabaseException {
		return new FolderManagerSqlite4Java(folder.getRoot() + "/folders.db");
	}

	private static List<String> folderNames(IFolderManager manager) throws DatabaseException {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < manager.getFolderCount(); i++)
			names.add(manager.getFolderName(i));
		return names;
	}

	private static List<String> items(IFolderManager manager) throws DatabaseException {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < manager.getItemCount(); i++)
			items.add(manager.getItem(i).getDescription() + ":" + manager.getItem(i).getContentIndex());
		return items;
	}

	/** Opens a new file and leaves it in /Openings/Sicilian, which holds the folder Najdorf. */
	private IFolderManager openingsSicilian() throws DatabaseException {
		IFolderManager manager = open();
		manager.addNewFolder("Openings");
		// Index 0 is right here because the new folder is the only subfolder.
		manager.selectFolderByIndex(0);
		manager.addNewItem(new FolderItem("overview", 7, "text"));
		manager.addNewFolder("Sicilian");
		manager.selectFolderByIndex(0);
		manager.addNewFolder("Najdorf");
		return manager;
	}

	@Test
	public void reopenRestoresTheCurrentFolderItsSubfoldersAndItems() throws DatabaseException {
		IFolderManager manager = openingsSicilian();
		manager.addNewItem(new FolderItem("game", 3, null));
		manager.close();

		manager = open();
		// The current folder comes back from the file; the manager does not reopen at the root.
		assertEquals("/Openings/Sicilian", manager.getCurrentPath().getDescriptor());
		assertEquals(List.of("Najdorf"), folderNames(manager));
		assertEquals(List.of("game:3"), items(manager));
	}

	@Test
	public void listsFoldersInNameOrderAndRefusesANameEqualButForCase() throws DatabaseException {
		IFolderManager manager = open();
		assertTrue(manager.addNewFolder("gamma"));
		assertTrue(manager.addNewFolder("Beta"));
		assertTrue(manager.addNewFolder("alpha"));
		assertFalse(manager.addNewFolder("BETA"));
		// Plain character order would put Beta before alpha, so the listing ignores case, as does
		// the duplicate check that refused BETA.
		assertEquals(List.of("alpha", "Beta", "gamma"), folderNames(manager));
		manager.close();

		manager = open();
		assertEquals(List.of("alpha", "Beta", "gamma"), folderNames(manager));
		// After reopening, the duplicate check still ignores case against the stored names.
		assertFalse(manager.addNewFolder("Alpha"));
		assertEquals(3, manager.getFolderCount());
	}

	@Test
	public void navigatesToSubfolderParentAndRootAlsoAfterReopen() throws DatabaseException {
		IFolderManager manager = openingsSicilian();
		manager.selectParentFolder();
		assertEquals("/Openings", manager.getCurrentPath().getDescriptor());
		assertEquals(List.of("Sicilian"), folderNames(manager));
		manager.selectFolderByIndex(0);
		manager.selectRootFolder();
		assertEquals("/", manager.getCurrentPath().getDescriptor());
		assertFalse(manager.hasParentFolder());
		assertEquals(List.of("Openings"), folderNames(manager));
		manager.selectFolderByIndex(0);
		// This goes back to /Openings/Sicilian before closing, which is where the reopen below
		// starts.
		manager.selectFolderByIndex(0);
		manager.close();

		manager = open();
		assertTrue(manager.hasParentFolder());
		manager.selectParentFolder();
		assertEquals("/Openings", manager.getCurrentPath().getDescriptor());
		assertEquals(List.of("Sicilian"), folderNames(manager));
		assertEquals(List.of("overview:7"), items(manager));
		manager.selectParentFolder();
		assertEquals("/", manager.getCurrentPath().getDescriptor());
		assertEquals(List.of("Openings"), folderNames(manager));
	}

	@Test
	public void itemsKeepTheirSerializableData() throws DatabaseException {
		IFolderManager manager = open();
		ArrayList<Integer> data = new ArrayList<Integer>(List.of(1, 2, 3));
		manager.addNewItem(new FolderItem("with data", 5, data));
		manager.addNewItem(new FolderItem("without data", 6));
		assertEquals(List.of("with data:5", "without data:6"), items(manager));
		assertEquals(data, manager.getItem(0).getData());
		manager.close();

		manager = open();
		assertEquals(List.of("with data:5", "without data:6"), items(manager));
		assertEquals(data, manager.getItem(0).getData());
		assertEquals(null, manager.getItem(1).getData());
	}

	@Test
	public void deletesFoldersItemsAndItemsByContentIndex() throws DatabaseException {
		IFolderManager manager = open();
		manager.addNewFolder("a");
		manager.addNewFolder("b");
		// Folders list in name order, so index 0 is a, and index 1 below is b.
		manager.selectFolderByIndex(0);
		manager.addNewItem(new FolderItem("a1", 1));
		manager.addNewItem(new FolderItem("a2", 2));
		manager.addNewItem(new FolderItem("a3", 3));
		manager.selectParentFolder();
		manager.selectFolderByIndex(1);
		manager.addNewItem(new FolderItem("b2", 2));
		manager.addNewItem(new FolderItem("b4", 4));
		manager.addNewItem(new FolderItem("b5", 5));
		// Removes the third item in the list, b5.
		manager.deleteItem(2);
		// Removes every item with content index 2, both a2 in folder a and b2, and lowers each
		// larger content index by one, so b4 becomes 3 and a3 becomes 2.
		manager.deleteItemByContentIndex(2);
		assertEquals(List.of("b4:3"), items(manager));
		manager.selectParentFolder();
		manager.selectFolderByIndex(0);
		assertEquals(List.of("a1:1", "a3:2"), items(manager));
		manager.selectParentFolder();
		manager.deleteFolder(0);
		assertEquals(List.of("b"), folderNames(manager));
		manager.close();

		manager = open();
		assertEquals(List.of("b"), folderNames(manager));
		manager.selectFolderByIndex(0);
		assertEquals(List.of("b4:3"), items(manager));
		// A new folder named a, made inside b, starts empty: the deleted folder's items don't come
		// back.
		manager.addNewFolder("a");
		manager.selectFolderByIndex(0);
		assertEquals(0, manager.getItemCount());
	}
}
