package as.asac.imports.web.model;

/**
 * One log file in the logs folder: name, length in bytes, last-modified time and extension.
 * Logs sort by file name.
 */
public class Log implements Comparable<Log> {

	private String name;
	private long size;
	private long lastModified;
	private String extension;

	public Log(String name, long size, long lastModified, String extension) {
		this.name = name;
		this.size = size;
		this.lastModified = lastModified;
		this.extension = extension;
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

	public String getExtension() {
		return extension;
	}

	@Override
	public int compareTo(Log log) {
		return name.compareTo(log.name);
	}

}
