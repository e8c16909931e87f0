package net.sourceforge.solnoria.plugin.foldermanager.sqlite4java;

/**
 * A subfolder of the current folder; the parent id is taken as FolderManagerSqlite4Java passes it
 * and not kept, since nothing reads it.
 */
class DatabaseFolder {

	private final String name;
	/**
	 * Row key in the folder table.
	 */
	private final long id;

	DatabaseFolder(String name, long folderId, long parentFolderId) {
		this.name = name;
		this.id = folderId;
	}

	public String getName() {
		return name;
	}

	public long getId() {
		return id;
	}
}
