// Stand-in for the API of the as.asac.contact bundle, used only to build and run this module
// outside a portal. It holds just the members this module calls.
package as.asac.contact.model;

import java.util.Date;

/**
 * A message sent through the contact form ("consult") or a suggestion: who sent it, what was
 * asked, the attachments and how it was answered.
 */
public interface Consult {

	public long getConsultId();

	public void setAddress(String address);

	public void setAddressee(String addressee);

	public void setCategorization(String categorization);

	public void setCompanyId(long companyId);

	public void setConsultId(long consultId);

	public void setCp(String cp);

	public void setCreateDate(Date createDate);

	public void setDataResponse(String dataResponse);

	public void setDateResponse(Date dateResponse);

	public void setDocument(String document);

	public void setEnterprise(String enterprise);

	public void setFaxResponse(String faxResponse);

	public void setFloorGate(String floorGate);

	public void setGroupId(long groupId);

	public void setLanguageResponse(String languageResponse);

	public void setLayoutUuid(String layoutUuid);

	public void setLocation(String location);

	public void setMail(String mail);

	public void setMailResponse(String mailResponse);

	public void setMobile(String mobile);

	public void setModifiedDate(Date modifiedDate);

	public void setName(String name);

	public void setNumber(String number);

	public void setOtherResponse(String otherResponse);

	public void setPhone(String phone);

	public void setPhoneResponse(String phoneResponse);

	public void setPrivacy(boolean privacy);

	public void setProvince(String province);

	public void setQuery(String query);

	public void setRead(boolean read);

	public void setReply(boolean reply);

	public void setResend(boolean resend);

	public void setResendByTrace(String resendByTrace);

	public void setResendToTrace(String resendToTrace);

	public void setResponse(String response);

	public void setSubject(String subject);

	public void setSurname(String surname);

	public void setType(int type);

	public void setTypeResponse(int typeResponse);

	public void setUserAttached(String userAttached);

	public void setUserId(long userId);

	public void setUserName(String userName);

}
