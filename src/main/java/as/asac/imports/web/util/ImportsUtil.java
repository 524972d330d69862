/*
 * Helpers for the backup import portlet that keep the run's shared error and structure-map state,
 * size a run from its request flags, and read the backup and log folders on disk. Backup and log
 * listings come back as model lists or as an HTML table. Import errors collected in the static
 * importErrors list are written to timestamped ".error" files by writeErrors, and any error map
 * passed to writeErrorsMap is written the same way. clean() resets both static collections and
 * should run before a new import so earlier errors are not written again.
 */
package as.asac.imports.web.util;

import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.Backup;
import as.asac.imports.web.model.DDMStructureBackup;
import as.asac.imports.web.model.DDMStructureMap;
import as.asac.imports.web.model.ImportError;

import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.URLCodec;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.FileSystems;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.TimeZone;

import javax.portlet.ActionRequest;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletURL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class ImportsUtil {

	private static Log _log = LogFactoryUtil.getLog(ImportsUtil.class);
	
	/**
	 * Upper bound on how many log files getLogs returns.
	 */
	private static final int countLogs = 10;
	
	/**
	 * Public and static, so every caller in the same class loader shares this one list;
	 * writeErrors reads it.
	 */
	public static List<ImportError> importErrors = new ArrayList<>();
	/**
	 * Shared static map keyed by string; only reset in this class, through cleanDDMStructuresMap
	 * and clean.
	 */
	protected static Map<String, List<DDMStructureMap>> ddmStructuresMap = new HashMap<String, List<DDMStructureMap>>();
	
	public static void clean() {
		cleanErrors();
		cleanDDMStructuresMap();
	}
	
	/**
	 * Assigns a new list instead of clearing the old one, so code still holding the previous
	 * reference keeps its old contents.
	 */
	public static void cleanErrors() {
		importErrors = new ArrayList<>();
	}

	public static void cleanDDMStructuresMap() {
		ddmStructuresMap = new HashMap<String, List<DDMStructureMap>>();
	}

	/**
	 * Returns how many import or delete steps the request asks for, plus the final step that
	 * importBackup always counts, e.g. deleteAllSite plus loadPages gives 8 + 1 + 1 = 10.
	 */
	public static int countTasks(ActionRequest actionRequest) {

		int taskCount = 0;

		boolean deleteAllSite = ParamUtil.getBoolean(actionRequest, "deleteAllSite", false);
		boolean deletePages = ParamUtil.getBoolean(actionRequest, "deletePages", false);
		boolean deleteDocuments = ParamUtil.getBoolean(actionRequest, "deleteDocuments", false);
		boolean deleteContents = ParamUtil.getBoolean(actionRequest, "deleteContents", false);
		boolean deleteContentsGlobal = ParamUtil.getBoolean(actionRequest, "deleteContentsGlobal", false);
		boolean deletePreferences = ParamUtil.getBoolean(actionRequest, "deletePreferences", false);
		boolean deleteExpandos = ParamUtil.getBoolean(actionRequest, "deleteExpandos", false);
		boolean deleteUsers = ParamUtil.getBoolean(actionRequest, "deleteUsers", false);
		boolean deleteDataExpandos = ParamUtil.getBoolean(actionRequest, "deleteDataExpandos", false);
		boolean deleteAssetLinks = ParamUtil.getBoolean(actionRequest, "deleteAssetLinks", false);
		boolean loadAll = ParamUtil.getBoolean(actionRequest, "loadAll", false);
		boolean loadPages = ParamUtil.getBoolean(actionRequest, "loadPages", false);
		boolean loadDocuments = ParamUtil.getBoolean(actionRequest, "loadDocuments", false);
		boolean loadContents = ParamUtil.getBoolean(actionRequest, "loadContents", false);
		boolean loadPreferences = ParamUtil.getBoolean(actionRequest, "loadPreferences", false);
		boolean loadGlobal = ParamUtil.getBoolean(actionRequest, "loadGlobal", false);

		if (deleteAllSite) {
			// Deleting the whole site runs eight of the delete steps (all but the global contents),
			// so the separate delete flags are ignored here to avoid double counting.
			taskCount = 8;
		} else {
			taskCount = deletePages ? taskCount + 1 : taskCount;
			taskCount = deleteDocuments ? taskCount + 1 : taskCount;
			taskCount = deleteContents ? taskCount + 1 : taskCount;
			taskCount = deleteContentsGlobal ? taskCount + 1 : taskCount;
			taskCount = deletePreferences ? taskCount + 1 : taskCount;
			taskCount = deleteExpandos ? taskCount + 1 : taskCount;
			taskCount = deleteUsers ? taskCount + 1 : taskCount;
			taskCount = deleteDataExpandos ? taskCount + 1 : taskCount;
			taskCount = deleteAssetLinks ? taskCount + 1 : taskCount;
		}

		// loadAll stands for all five load steps, so the individual load flags are ignored, e.g.
		// deletePages plus deleteUsers plus loadAll gives 2 + 5 + 1 = 8.
		if (loadAll) {
			taskCount = taskCount + 5;
		} else {
			taskCount = loadPages ? taskCount + 1 : taskCount;
			taskCount = loadDocuments ? taskCount + 1 : taskCount;
			taskCount = loadContents ? taskCount + 1 : taskCount;
			taskCount = loadPreferences ? taskCount + 1 : taskCount;
			taskCount = loadGlobal ? taskCount + 1 : taskCount;
		}

		return taskCount + 1;
	}


	/**
	 * Builds the backup path from the import path preference and the folder name, then gathers
	 * structure descriptions from that backup's global folder and its contents folder, in that
	 * order.
	 */
	public static List<DDMStructureBackup> getDDMStructureBackups(PortletRequest portletRequest, String backupFolderName) {
		ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
    	long groupId = themeDisplay.getScopeGroupId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
    	 final PortletPreferences portletPreferences = portletRequest.getPreferences();   	
    	 final boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
    	 PortletPreferences portalPreferences = portletPreferences;
    	 // Unless the portlet is set to scopePreferences, importPath and liferayVersion are read
    	 // from the company-wide portal preferences instead of this portlet's own preferences.
    	 if(!scopePreferences) {
    		 portalPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);   	
    	 }
    	 final String importPath = portalPreferences.getValue("importPath", "");
    	 final String liferayVersion = portalPreferences.getValue("liferayVersion", "liferay61");
    	 
    	 // With importPath "/data/imports" and folder "b1" this gives "/data/imports/b1"; an unset
    	 // importPath leaves just the separator and the folder name.
    	 final String backupPath = importPath + FileSystems.getDefault().getSeparator() + backupFolderName;
    	 
    	 if(_log.isTraceEnabled()) {
    		 _log.trace("backupFolderName: " + backupFolderName);
    		 _log.trace("importPath: " + importPath);
    		 _log.trace("backupPath: " + backupPath);
    	 }

    	 final List<DDMStructureBackup> ddmStructureBackups = new ArrayList<>();
 		
    	 ddmStructureBackups.addAll(CheckUtil.getStructures(groupId, companyGroupId, backupPath + ImportsWebPortletKeys.IMPORT_GLOBAL, liferayVersion));
    	 ddmStructureBackups.addAll(CheckUtil.getStructures(groupId, companyGroupId, backupPath + ImportsWebPortletKeys.IMPORT_CONTENTS, liferayVersion));
    	 
    	 if(_log.isTraceEnabled()) { 		 
    		 for(final DDMStructureBackup ddmStructureBackup : ddmStructureBackups) {
        		 _log.trace("ddmStructure  {name: " + ddmStructureBackup.getName() + ", fields: " + StringUtil.merge(ddmStructureBackup.getFields()) + "}");
        	 }
    	 }

		return ddmStructureBackups;
	}

	/**
	 * Lists each subdirectory of pathUpload as a Backup with its recursive size and modified time;
	 * plain files are skipped, and a missing or non-directory path yields an empty list.
	 */
	public static List<Backup> getBackups(String pathUpload, String logsPath) throws IOException {

		List<Backup> backups = new ArrayList<Backup>();

		File dir = new File(pathUpload);
		if (Validator.isNotNull(dir) && dir.isDirectory()) {

			File[] files = dir.listFiles();
			if (files != null && files.length > 0) {

				Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);				
				for (File f : files) {					
					// The logs folder is excluded by exact string comparison with the absolute
					// path, so logsPath must be given in the same absolute form to be skipped.
					if (f.isDirectory() && !Objects.equals(f.getAbsolutePath(), logsPath)) {						
						Backup backup = new Backup(f.getName(), FileUtils.sizeOfDirectory(f), f.lastModified());
						backups.add(backup);
					}
				}
			}
		}
		// The final order comes from Backup's own ordering, which replaces the modified-time sort
		// applied to the file array.
		Collections.sort(backups);

		return backups;

	}

	/**
	 * Same listing as above, but only directories whose names appear in backupsNames are kept.
	 */
	public static List<Backup> getBackups(String pathUpload, String[] backupsNames) throws IOException {

		List<Backup> backups = new ArrayList<Backup>();

		File dir = new File(pathUpload);
		if (Validator.isNotNull(dir) && dir.isDirectory()) {

			File[] files = dir.listFiles();
			if (files != null && files.length > 0) {
				Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);				
				for (File f : files) {					
					if (f.isDirectory() && ArrayUtil.contains(backupsNames, f.getName())) {						
						Backup backup = new Backup(f.getName(), FileUtils.sizeOfDirectory(f), f.lastModified());
						backups.add(backup);
					}
				}
			}
		}

		Collections.sort(backups);

		return backups;

	}

	/**
	 * Returns at most countLogs plain files from pathUpload, taking the most recently modified
	 * ones first; directories are skipped and do not count toward the limit.
	 */
	public static List<as.asac.imports.web.model.Log> getLogs(String pathUpload) throws IOException {

		List<as.asac.imports.web.model.Log> logs = new ArrayList<as.asac.imports.web.model.Log>();

		File dir = new File(pathUpload);
		if (Validator.isNotNull(dir) && dir.isDirectory()) {

			File[] files = dir.listFiles();
			if (files != null && files.length > 0) {
				
				// Newest first, so the cut at countLogs keeps the latest files.
				Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);	
				int count = 0;
				for (File f : files) {					
					if(f.isFile()) {
						as.asac.imports.web.model.Log log = new as.asac.imports.web.model.Log(f.getName(), f.length(), f.lastModified(), FileUtil.getExtension(f.getName()));
						logs.add(log);
						count++;
					}
					// Checked after every entry, so the loop stops as soon as the tenth file has
					// been added.
					if (count == countLogs) {						
						break;
					}
				}
			}
		}

		// Re-sorted by Log's own ordering after selection, so the returned order need not be
		// newest first.
		Collections.sort(logs);

		return logs;

	}
	
	/**
	 * Renders the subdirectories of pathUpload as an HTML table of name, size and modified date,
	 * with each name linking to portletURL; it returns an empty string when the path is not a
	 * directory or has no entries.
	 */
	public static String listBackups(Locale locale, TimeZone timeZone, String pathUpload, PortletURL portletURL) throws IOException {

		String list = "";
		
		File dir = new File(pathUpload);
		if (Validator.isNotNull(dir) && dir.isDirectory()) {

			File[] files = dir.listFiles();
			if (files != null && files.length > 0) {
				Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);				
				list += "<div class='lfr-search-container-wrapper'>";
				list += "<div class='searchcontainer'>";
				list += "<div class='searchcontainer-content'>";
				list += "<div class='table-responsive'>";
				list += "<table class='show-quick-actions-on-hover table table-autofit table-heading-nowrap table-list'>";
				list += "<thead><tr>";
				list += "<th>" + LanguageUtil.get(locale,"name") + "</th>";
				list += "<th>" + LanguageUtil.get(locale,"size") + "</th>";
				list += "<th>" + LanguageUtil.get(locale,"modified-date") + "</th>";
				list += "</tr></thead>";
				list += "<tbody>";
				for (File f : files) {					
					if (f.isDirectory()) {
						String size = f.isFile() ? FileUtils.byteCountToDisplaySize(f.length()) : FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(f));
						Date lastModified = DateUtil.newDate(f.lastModified());
						// The parameter is set just before the URL is turned into text for this
						// row, so each link carries its own encoded folder path; the shared
						// portletURL is left holding the last row's value.
						portletURL.setParameter("backupFolderName", URLCodec.encodeURL(pathUpload + FileSystems.getDefault().getSeparator() + f.getName()));
						list += "<tr>";
						list += "<td class='table-cell-expand table-cell-minw-200 table-cell-ws-nowrap table-title'>";	 									
						list += "<a href='" + portletURL + "'>" + HtmlUtil.escape(f.getName()) + "</a>";
						list += "</td>";
						list += "<td>" + size + "</td>";
						// Dates are shown in the caller's locale and time zone.
						list += "<td>" + DateFormatFactoryUtil.getSimpleDateFormat("dd-MM-yyyy HH:mm", locale, timeZone).format(lastModified) + "</td>";
						list += "</tr>";
					}
				}
				list += "</tbody>";
				list += "</table>";
				list += "</div'>";
				list += "</div>";
				list += "</div>";
				list += "</div>";
			}
		}
		
		return list;

	}

	/**
	 * Writes each collected import error, one per line, to name_<yyyyMMddHHmm>.error in logsPath;
	 * nothing is written when logsPath is empty or no errors were collected, and I/O failures are
	 * only logged.
	 */
	public static void writeErrors(String logsPath, String name, TimeZone timeZone) {
		
		if(Validator.isNotNull(logsPath) && !importErrors.isEmpty()) {
			try {
				
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");			
				simpleDateFormat.setTimeZone(timeZone);
					
				File logsPathDir = new File(logsPath);
				// The stamp has minute precision, so two calls for the same name within one minute
				// target the same file.
				String logsSiteFile = name + "_" + simpleDateFormat.format(new Date()) + ".error";
				File logsFile = new File(logsPathDir, logsSiteFile);
									
				// FileOutputStream truncates an existing file, so a second write in the same
				// minute replaces the first; the writer uses the platform default charset.
				FileOutputStream is = new FileOutputStream(logsFile);
				OutputStreamWriter osw = new OutputStreamWriter(is);
				Writer w = new BufferedWriter(osw);
				
				for(ImportError importError : importErrors) {
					String error = importError.toStringFull() + "\n";
					w.write(error);
				}
				
				w.close();
			} catch (IOException e) {		
				_log.error(e);			
			}
		}	

	
	}

	/**
	 * Writes errorsMap to fileName_className_<yyyyMMddHHmm>.error, with one "className: key" line
	 * per outer entry followed by a tab-indented "href: key -> value" line for each inner entry.
	 */
	public static void writeErrorsMap(String logsPath, String fileName, String className, Map<String, Map<String, String>> errorsMap, TimeZone timeZone) {
	
		if(Validator.isNotNull(logsPath) && !errorsMap.isEmpty()) {
			try {
				
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");			
				simpleDateFormat.setTimeZone(timeZone);
					
				File logsPathDir = new File(logsPath);
				String logsSiteFile = fileName + "_" + className + "_" + simpleDateFormat.format(new Date()) + ".error";
				File logsFile = new File(logsPathDir, logsSiteFile);
									
				FileOutputStream is = new FileOutputStream(logsFile);
				OutputStreamWriter osw = new OutputStreamWriter(is);
				Writer w = new BufferedWriter(osw);		

				for(final Entry<String, Map<String, String>> entry : errorsMap.entrySet()) {
					String error = className + ": " + entry.getKey() + "\n";
					w.write(error);
					Map<String, String> hrefsMap = entry.getValue();
					for(final Entry<String, String> hrefEntry : hrefsMap.entrySet()) {
						error = "\thref: " + hrefEntry.getKey() + " -> " + hrefEntry.getValue() + "\n";
						w.write(error);
					}
				}
				
				w.close();
			} catch (IOException e) {		
				_log.error(e);			
			}

		}
			
		
		
	}
	
	/**
	 * Reads a whole file into a string, returning "" when it does not exist or reading fails.
	 */
	public static String getFileString(String dir, String fileName) {

		String fileString = "";		
		try {
			// Concatenated without a separator, so dir must already end with one.
			String fileDir =  dir + fileName;
			if(FileUtil.exists(fileDir)) {
				// Bytes are decoded with the platform default charset.
				fileString = new String(FileUtil.getBytes(new File(fileDir)));
			}
		} catch (IOException e) {
			_log.error(e);	
		}
		
		return fileString;
	}

	/**
	 * Maps each configuration index to the preference "journalContentArticleIdsNewId" plus that
	 * index, e.g. indexes {"0","2"} read ...NewId0 and ...NewId2. Empty values are dropped and the
	 * order of the indexes is kept.
	 */
	public static String[] getVisorJournalContentDeleteArticleIds(String[] visorJournalContentDeleteByArticleIdsConfigIndexes, PortletPreferences portletPreferences) {
		String[] articleIds = {};
		for(final String visorJournalContentDeleteByArticleIdsConfigIndex : visorJournalContentDeleteByArticleIdsConfigIndexes) {
			final String articleId = portletPreferences.getValue("journalContentArticleIdsNewId" + visorJournalContentDeleteByArticleIdsConfigIndex, "");
			_log.trace("visorJournalContentDeleteByArticleIdsConfigIndex: " + visorJournalContentDeleteByArticleIdsConfigIndex + ", articleId: " + articleId);
			if(Validator.isNotNull(articleId)) {
				articleIds = ArrayUtil.append(articleIds, articleId);
			}
			
		}
		return articleIds;
	}

}
