package as.asac.imports.web.model;

/**
 * One log file in the logs folder: a Backup's name, length and last-modified time, and its
 * extension. Logs sort by file name.
 */
public class Log extends Backup {

	private String extension;

	public Log(String name, long size, long lastModified, String extension) {
		super(name, size, lastModified);
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}

}
