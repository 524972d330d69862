/*
 * Plain holder pairing an asset entry id with its class uuid, filled either through the
 * two-argument constructor or field by field through the setters.
 */
package as.asac.imports.web.model;

public class AssetEntryBackup {

	private long entryId;
	private String classUuid;
	
	public AssetEntryBackup() {
		super();
	}
	
	public AssetEntryBackup( long entryId, String classUuid ) {
		this.entryId = entryId;
		this.classUuid = classUuid;
	}

	public long getEntryId() {
		return entryId;
	}

	public void setEntryId(long entryId) {
		this.entryId = entryId;
	}

	public String getClassUuid() {
		return classUuid;
	}

	public void setClassUuid(String classUuid) {
		this.classUuid = classUuid;
	}
	
}
