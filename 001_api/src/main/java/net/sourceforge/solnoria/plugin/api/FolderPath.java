/*
 * Keeps a slash-separated folder path that starts at root "/", with appending a name and moving to
 * the parent or to root.
 */
package net.sourceforge.solnoria.plugin.api;

public class FolderPath {

	private String descriptor;

	{
		descriptor = "/";
	}

	public String getDescriptor() {

		return this.descriptor;
	}

	public void append(String element) {

		// Root already ends in a slash, so appending "a" gives "/a", then "b" gives "/a/b".
		if (this.hasParentFolder())
			descriptor += "/";

		descriptor += element;
	}

	public boolean hasParentFolder() {

		return !"/".equals(descriptor);
	}

	public void navigateToParent() {

		if (this.hasParentFolder()) {

			int slashIndex = descriptor.lastIndexOf("/");

			// A last slash at position 0 means a one-level path such as "/a", whose parent is
			// root; "/a/b" becomes "/a".
			if (slashIndex == 0)
				this.navigateToRoot();
			else
				descriptor = descriptor.substring(0, slashIndex);
		}
	}

	public void navigateToRoot() {

		descriptor = "/";
	}

    @Override
    public String toString() {

    	return this.getDescriptor();
    }

	public static final String separator = "/";
}
