/*
 * Holds an item's description, a numeric content index and an optional data object; the
 * two-argument constructor leaves the data null.
 */
package net.sourceforge.solnoria.plugin.api;

public class FolderItem {

	private final String itsDescription;
	/**
	 * Protected and non-final, so subclasses can reassign the content index after construction.
	 */
	protected long itsContentIndex;
	private final Object data;

	public FolderItem(String description, long contentIndex) {

		itsDescription = description;
		itsContentIndex = contentIndex;
		data = null;
	}

	public FolderItem(String description, long contentIndex, Object data) {

		itsDescription = description;
		itsContentIndex = contentIndex;
		this.data = data;
	}

	public String getDescription() {

		return itsDescription;
	}

	public long getContentIndex() {

		return itsContentIndex;
	}

	public Object getData() {

		return data;
	}
}
