package as.asac.imports.web.model;

/**
 * One backup folder under the import path: its name and the size of its contents in bytes (the
 * last-modified time it is given is not kept). Backups sort by name, so sites are imported in
 * folder-name order.
 */
public class Backup implements Comparable<Backup> {

	private String name;
	private long size;

	/**
	 * lastModified is accepted but never stored.
	 */
	public Backup(String name, long size, long lastModified) {
		this.name = name;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	@Override
	public int compareTo(Backup backup) {
		// Case-sensitive String order, so "B" sorts before "a". A null name throws.
		return name.compareTo(backup.name);
	}

}
