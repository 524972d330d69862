package as.asac.imports.web.model;

/**
 * A template found in a backup (old id and name). When it was already imported, scopeId and
 * scopeName hold the id and name of the template now in the portal; otherwise they stay null.
 */
public class DDMTemplateBackup {

	private String templateId;
	private String templateName;
	private String scopeId;
	private String scopeName;

	/**
	 * Scope id and name stay null until set, which means the template was not imported.
	 */
	public DDMTemplateBackup(String templateId, String templateName) {
		this.templateId = templateId;
		this.templateName = templateName;
	}

	public String getTemplateId() {
		return templateId;
	}

	public String getTemplateName() {
		return templateName;
	}

	/**
	 * Set together with scopeName when the template is found in the portal.
	 */
	public void setScopeId(String scopeId) {
		this.scopeId = scopeId;
	}

	public void setScopeName(String scopeName) {
		this.scopeName = scopeName;
	}

}
