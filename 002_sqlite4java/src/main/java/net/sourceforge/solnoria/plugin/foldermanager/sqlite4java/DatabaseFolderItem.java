package net.sourceforge.solnoria.plugin.foldermanager.sqlite4java;

import net.sourceforge.solnoria.plugin.api.FolderItem;

class DatabaseFolderItem extends FolderItem {

	/**
	 * Row key in the item table; deleteItem uses it to delete exactly this row.
	 */
	private final long Id;
	
	DatabaseFolderItem(String description, long contentIndex, long Id, Object data) {
		super(description, contentIndex, data);
		this.Id = Id;
	}

	public long getId() {
		return Id;
	}

	public void decrementContentIndex() {
		itsContentIndex--;		
	}	
}
