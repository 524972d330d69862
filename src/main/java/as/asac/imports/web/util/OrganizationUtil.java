/*
 * Restores an existing organization's details from a JSON backup file. importOrganization parses
 * the file, fetches the organization by id, and passes each section of the backup's organization
 * object to a helper in turn: data, address, emails, phones. Each helper catches its own
 * exceptions, so a failure in one section does not stop the next; only the address helper also
 * records an ImportError in ImportsUtil.importErrors. The email and phone helpers always delete
 * the organization's existing entries of that kind before adding the backup's. The address helper
 * does the same only when the backup address has a street and a city.
 */
package as.asac.imports.web.util;

import as.asac.imports.web.model.ImportError;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Address;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.service.AddressLocalServiceUtil;
import com.liferay.portal.kernel.service.EmailAddressLocalServiceUtil;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.PhoneLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;

public class OrganizationUtil {
		
	private static Log _log = LogFactoryUtil.getLog(LayoutSetUtil.class);
	
	/**
	 * backupFolder is the path of the JSON file itself, whose organization object holds nested
	 * organization, address, emails and phones entries. Nothing is changed when no organization
	 * has the given id; a read or parse failure is logged and ends the import.
	 */
	public static void importOrganization(long organizationId, String backupFolder, 
			ServiceContext serviceContext) {

		try {
						
			// Load Organization backup
			
			String layoutsJson = backupFolder;
			String jsonContent = new String(FileUtil.getBytes(new File(layoutsJson)));

			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);

			JSONObject organizationJsonObject = 
					jsonObject.getJSONObject("organization");
			
			// Get Organization
			
			Organization organization = 
					OrganizationLocalServiceUtil.fetchOrganization(organizationId);
			
			if (Validator.isNotNull(organization)) {
				
				_log.trace("Organization: " + organization.getName());
				
				// Load Organization Data
				
				JSONObject organizationDataJsonObject =
						organizationJsonObject.getJSONObject("organization");
				
				importOrganizationData(organization, organizationDataJsonObject);
				
				// Load Organization Address
				
				JSONObject organizationAddressJsonObject =
						organizationJsonObject.getJSONObject("address");
				
				importOrganizationAddress(organization, organizationAddressJsonObject, serviceContext);
				
				// Load Organization Emails
				
				JSONArray organizationEmailsJsonArray =
						organizationJsonObject.getJSONArray("emails");
				
				importOrganizationEmails(organization, organizationEmailsJsonArray, serviceContext);
				
				// Load Organization Phones
				
				JSONArray organizationPhonesJsonArray =
						organizationJsonObject.getJSONArray("phones");
				
				importOrganizationPhones(organization, organizationPhonesJsonArray, serviceContext);
			}
		}
		catch (Exception e) {
			_log.error(e);
		}
	}

	/**
	 * Overwrites only fields present in the backup. Empty strings keep the current name and
	 * comments, and zero ids keep the current country and region, because a missing key reads as 0
	 * and Validator.isNotNull treats 0 as null. The updated model is then saved with
	 * updateOrganization.
	 */
	private static void importOrganizationData(
			Organization organization, JSONObject jsonObject) {

		try {
			long countryId =
					jsonObject.getLong("countryId");

			long regionId =
					jsonObject.getLong("regionId");

			String name =
					jsonObject.getString("name");

			String type =
					jsonObject.getString("type");

			String comments =
					jsonObject.getString("comments");
			
			if (_log.isTraceEnabled()) {
				_log.trace("countryId: " + countryId);
				_log.trace("regionId: " + regionId);
				_log.trace("name: " + name);
				_log.trace("type: " + type);
				_log.trace("comments: " + comments);
			}

			if (Validator.isNotNull(organization)) {
				
				if (Validator.isNotNull(name)) {
					organization.setName(name);
				}

				if (Validator.isNotNull(comments)) {
					organization.setComments(comments);
				}
				
				if (Validator.isNotNull(countryId)) {
					organization.setCountryId(countryId);
				}

				if (Validator.isNotNull(regionId)) {
					organization.setRegionId(regionId);
				}

				OrganizationLocalServiceUtil.updateOrganization(organization);
			}
		}
		catch (Exception e) {
			_log.error(e);
		}
	}
	
	/**
	 * Replaces the organization's addresses with the single backup address, but only when street1
	 * and city are both non-empty; otherwise existing addresses are left as they are. The new
	 * address is added under the organization's userId with an empty first argument. On failure,
	 * an ImportError carrying the organization name, id and merged stack trace is appended to the
	 * shared ImportsUtil.importErrors list as well as logged.
	 */
	private static void importOrganizationAddress(
			Organization organization, JSONObject jsonObject, 
			ServiceContext serviceContext) {

		try {
			long companyId =
					organization.getCompanyId();
			
			String className =
					Organization.class.getName();
			
			long classPK =
					organization.getOrganizationId();
			
			long userId =
					organization.getUserId();
			
			if (_log.isTraceEnabled()) {
				_log.trace("companyId: " + companyId);
				_log.trace("className: " + className);
				_log.trace("classPK: " + classPK);
			}
			
			long countryId =
					jsonObject.getLong("countryId");
			
			long regionId =
					jsonObject.getLong("regionId");
			
			String name =
					jsonObject.getString("name");
			
			String description =
					jsonObject.getString("description");
			
			String street1 =
					jsonObject.getString("street1");
			
			String street2 =
					jsonObject.getString("street2");
			
			String street3 =
					jsonObject.getString("street3");
			
			String city =
					jsonObject.getString("city");
			
			String zip =
					jsonObject.getString("zip");	
			
			boolean primary =
					jsonObject.getBoolean("primary");
			
			boolean mailing =
					jsonObject.getBoolean("mailing");
			
			long typeId =
					jsonObject.getLong("typeId");
			
			String phoneNumber =
					jsonObject.getString("phoneNumber");
			
			if (_log.isTraceEnabled()) {
				_log.trace("countryId: " + countryId);
				_log.trace("regionId: " + regionId);
				_log.trace("street1: " + street1);
				_log.trace("city: " + city);
				_log.trace("zip: " + zip);
			}	
			
			if (Validator.isNotNull(street1) && 
				Validator.isNotNull(city)) {
			
				// Deleting before adding keeps a single address per organization when the import
				// is repeated.
				AddressLocalServiceUtil.deleteAddresses(companyId, className, classPK);
				
				AddressLocalServiceUtil.addAddress("", userId, className, classPK, 
						name, description, street1, street2, street3, city, zip, regionId, countryId, 
						typeId, mailing, primary, phoneNumber, serviceContext);
			}
		} catch (Exception e) {
			String message = 
					"{organization: " + organization.getName() + ", " +
					"organizationId: " + organization.getOrganizationId() + "}";
			
			ImportError importError = 
					new ImportError(
							ImportError.ERROR, 
							Address.class.getName(), 
							message, "", "", 
							StringUtil.merge(e.getStackTrace()));
			
			ImportsUtil.importErrors.add(importError);
			
			_log.error(importError);
		}
	}
	
	/**
	 * All existing email addresses are deleted before the loop, so an empty emails array leaves
	 * the organization with none.
	 */
	private static void importOrganizationEmails(
			Organization organization, JSONArray jsonArray, 
			ServiceContext serviceContext) {

		try {
			long companyId =
					organization.getCompanyId();
			
			String className =
					Organization.class.getName();
			
			long classPK =
					organization.getOrganizationId();
			
			long userId =
					organization.getUserId();
			
			EmailAddressLocalServiceUtil.deleteEmailAddresses(companyId, className, classPK);
			
			// Entries are added in array order and those with an empty address are skipped;
			// because the try wraps the whole loop, an exception on one entry stops it and later
			// entries are not added.
			for (int i = 0; i < jsonArray.length(); i++) {
				
				JSONObject jsonObject = 
						jsonArray.getJSONObject(i);
				
				String address =
						jsonObject.getString("address");
				boolean primary =
						jsonObject.getBoolean("primary");
				int typeId =
						jsonObject.getInt("typeId");
							
				if (_log.isTraceEnabled()) {
					_log.trace("address: " + address);
					_log.trace("primary: " + primary);
					_log.trace("typeId: " + typeId);
				}	
				
				if (Validator.isNotNull(address)) {
					
					EmailAddressLocalServiceUtil.addEmailAddress(
							userId, className, classPK, address, typeId, primary, serviceContext);
				}
			}
		}
		catch (Exception e) {
			_log.error(e);
		}
	}
	
	/**
	 * Uses the same replace pattern as the emails: existing phones are deleted first, then each
	 * entry with a non-empty number is added with its extension, type and primary flag. A failure
	 * midway leaves only the phones added so far.
	 */
	private static void importOrganizationPhones(
			Organization organization, JSONArray jsonArray,
			ServiceContext serviceContext) {
		
		try {
			long companyId =
					organization.getCompanyId();
			
			String className =
					Organization.class.getName();
			
			long classPK =
					organization.getOrganizationId();
			
			long userId =
					organization.getUserId();
			
			// Deletion happens even when the array turns out to be empty, so an empty phones list
			// clears all phones.
			PhoneLocalServiceUtil.deletePhones(companyId, className, classPK);
			
			for (int i = 0; i < jsonArray.length(); i++) {
				
				JSONObject jsonObject = 
						jsonArray.getJSONObject(i);
				
				String number =
						jsonObject.getString("number");
				String extension =
						jsonObject.getString("extension");
				boolean primary =
						jsonObject.getBoolean("primary");
				int typeId =
						jsonObject.getInt("typeId");
							
				if (_log.isTraceEnabled()) {
					_log.trace("number: " + number);
					_log.trace("extension: " + extension);
					_log.trace("primary: " + primary);
					_log.trace("typeId: " + typeId);
				}	
				
				if (Validator.isNotNull(number)) {
					
					PhoneLocalServiceUtil.addPhone(userId, className, classPK, number, extension, 
							typeId, primary, serviceContext);
				}
			}
		}
		catch (Exception e) {
			_log.error(e);
		}
	}

}
