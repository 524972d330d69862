package as.asac.imports.web.model;

/**
 * One backup folder under the import path: its name, the size of its contents in bytes and its
 * last-modified time. Backups sort by name, so sites are imported in folder-name order.
 */
public class Backup implements Comparable<Backup> {

	private String name;
	private long size;
	private long lastModified;

	public Backup(String name, long size, long lastModified) {
		this.name = name;
		this.size = size;
		this.lastModified = lastModified;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public long getLastModified() {
		return lastModified;
	}

	@Override
	public int compareTo(Backup backup) {
		return name.compareTo(backup.name);
	}

}
