// Stand-in for the API of the as.asac.contact bundle, used only to build and run this module
// outside a portal: the model implementation kept by ConsultLocalServiceUtil.
package as.asac.contact.model;

import java.util.Date;

public class ConsultImpl implements Consult, Cloneable {

	private long consultId;
	private long groupId;
	private long companyId;
	private long userId;
	private String userName;
	private Date createDate;
	private Date modifiedDate;
	private int type;
	private String name;
	private String surname;
	private String phone;
	private String mobile;
	private String document;
	private String mail;
	private String address;
	private String number;
	private String floorGate;
	private String location;
	private String province;
	private String cp;
	private String enterprise;
	private String categorization;
	private String subject;
	private String query;
	private String userAttached;
	private int typeResponse;
	private String dataResponse;
	private String phoneResponse;
	private String mailResponse;
	private String faxResponse;
	private String otherResponse;
	private String languageResponse;
	private boolean privacy;
	private boolean read;
	private boolean resend;
	private String response;
	private boolean reply;
	private Date dateResponse;
	private String layoutUuid;
	private String resendToTrace;
	private String resendByTrace;
	private String addressee;

	public long getConsultId() {
		return consultId;
	}

	public void setConsultId(long consultId) {
		this.consultId = consultId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setDocument(String document) {
		this.document = document;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setFloorGate(String floorGate) {
		this.floorGate = floorGate;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setCp(String cp) {
		this.cp = cp;
	}

	public void setEnterprise(String enterprise) {
		this.enterprise = enterprise;
	}

	public void setCategorization(String categorization) {
		this.categorization = categorization;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setUserAttached(String userAttached) {
		this.userAttached = userAttached;
	}

	public void setTypeResponse(int typeResponse) {
		this.typeResponse = typeResponse;
	}

	public void setDataResponse(String dataResponse) {
		this.dataResponse = dataResponse;
	}

	public void setPhoneResponse(String phoneResponse) {
		this.phoneResponse = phoneResponse;
	}

	public void setMailResponse(String mailResponse) {
		this.mailResponse = mailResponse;
	}

	public void setFaxResponse(String faxResponse) {
		this.faxResponse = faxResponse;
	}

	public void setOtherResponse(String otherResponse) {
		this.otherResponse = otherResponse;
	}

	public void setLanguageResponse(String languageResponse) {
		this.languageResponse = languageResponse;
	}

	public void setPrivacy(boolean privacy) {
		this.privacy = privacy;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setResend(boolean resend) {
		this.resend = resend;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public void setReply(boolean reply) {
		this.reply = reply;
	}

	public void setDateResponse(Date dateResponse) {
		this.dateResponse = dateResponse;
	}

	public void setLayoutUuid(String layoutUuid) {
		this.layoutUuid = layoutUuid;
	}

	public void setResendToTrace(String resendToTrace) {
		this.resendToTrace = resendToTrace;
	}

	public void setResendByTrace(String resendByTrace) {
		this.resendByTrace = resendByTrace;
	}

	public void setAddressee(String addressee) {
		this.addressee = addressee;
	}

	@Override
	public ConsultImpl clone() {
		try {
			return (ConsultImpl) super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "Consult {consultId: " + consultId + ", groupId: " + groupId + ", type: " + type + ", name: " + name + ", surname: " + surname + ", mail: " + mail +
			", subject: " + subject + ", query: " + query + ", userAttached: " + userAttached + ", layoutUuid: " + layoutUuid + ", createDate: " + createDate + "}";
	}

}
