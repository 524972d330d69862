package as.asac.imports.web.model;

/**
 * One log file in the logs folder: a Backup's name and length (the extension it is given is not
 * kept). Logs sort by file name.
 */
public class Log extends Backup {

	/**
	 * Both lastModified and extension are dropped. Order comes from Backup, by name.
	 */
	public Log(String name, long size, long lastModified, String extension) {
		super(name, size, lastModified);
	}

}
