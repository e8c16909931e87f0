/*
 * A folder item that also carries its database row id, and whose content index can be lowered by
 * one after an earlier index is deleted.
 */
package net.sourceforge.solnoria.plugin.foldermanager.sqlite4java;

import net.sourceforge.solnoria.plugin.api.FolderItem;

class DatabaseFolderItem extends FolderItem {

	private final long id;
	
	DatabaseFolderItem(String description, long contentIndex, long id, Object data) {
		super(description, contentIndex, data);
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void decrementContentIndex() {
		itsContentIndex--;		
	}	
}
