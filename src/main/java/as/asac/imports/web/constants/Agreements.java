/*
 * Holds string keys whose values are the constant names written in CamelCase, such as PAGEPLID =
 * "PagePlid". It also has an agreements array and an AgreementsEnum, and each of the two lists a
 * subset of those keys. Because this is an interface, every field is implicitly public, static and
 * final, and a class that implements it can use the keys unqualified.
 */
package as.asac.imports.web.constants;

public interface Agreements {

    /**
     * Acronym casing in the values varies: compare "ContentXML" and "FriendlyURL" with
     * "TicketsLabelXml" and "Url". A key must therefore be copied from its literal and not rebuilt
     * from the constant name.
     */
    public static final String ID = "Id";
    public static final String MASTERCOLUMN = "MasterColumn";
    public static final String UUID = "Uuid";
    public static final String ARTICLEID = "ArticleId";
    public static final String TITLE = "Title";
    public static final String SUMMARY = "Summary";
    public static final String DESCRIPTION = "Description";
    public static final String PRIORITY = "Priority";
    public static final String CREATEDATE = "CreateDate";
    public static final String MODIFIEDDATE = "ModifiedDate";
    public static final String DISPLAYDATE = "DisplayDate";
    public static final String EXPIRATIONDATE = "ExpirationDate";
    public static final String PAGEICON = "PageIcon";

    public static final String PAGEPLID = "PagePlid";
    public static final String VISIBLE = "Visible";
    public static final String CONTENT = "Content";
    public static final String CONTENTXML = "ContentXML";
    public static final String CATEGORIES = "Categories";
    public static final String TAGS = "Tags";
	// Information of the context site
    public static final String ICON = "Icon";
    public static final String SCREENNAME = "ScreenName";
    public static final String EMAILADDRESS = "EmailAddress";

    public static final String ASSETLINK = "AssetLink";
	// Page
    public static final String URLTITLE = "UrlTitle";
    public static final String FRIENDLYURL = "FriendlyURL";
    public static final String NAME = "Name";
    public static final String PRIVATELAYOUT = "PrivateLayout";

    public static final String IMAGE = "Image";
    public static final String IMAGES = "Images";
    public static final String DOCUMENTS = "Documents";
    public static final String LATITUDE = "Latitude";
    public static final String LONGITUDE = "Longitude";
    public static final String ADDRESS = "Address";
    public static final String ADDRESSNAME = "AddressName";
    public static final String ADDRESSDESCRIPTION = "AddressDescription";
	// Background Image layout
    public static final String BACKGROUND = "Background";
	// Calendar
    public static final String STARTDATE = "StartDate";
    public static final String ENDDATE = "EndDate";
    public static final String LOCATION = "Location";
    public static final String TICKETSURL = "TicketsURL";
    public static final String TICKETSLABELXML = "TicketsLabelXml";
    public static final String TICKETSPRICE = "TicketsPrice";
    public static final String URL = "Url";
    public static final String SCHEDULE = "Schedule";
    public static final String CLASSNAME = "ClassName";

    /**
     * Lists 33 of the 45 keys. ID, UUID, CONTENTXML, IMAGES, DOCUMENTS, LATITUDE, LONGITUDE,
     * ADDRESS, ADDRESSNAME, ADDRESSDESCRIPTION, SCHEDULE and CLASSNAME are not in it. The final
     * modifier fixes the array reference, not its elements.
     */
    public static final String[] agreements = { MASTERCOLUMN, ARTICLEID, TITLE, SUMMARY, DESCRIPTION, PRIORITY,
            CREATEDATE, MODIFIEDDATE, DISPLAYDATE, EXPIRATIONDATE, VISIBLE, PAGEICON, CONTENT, CATEGORIES, TAGS, ICON,
            SCREENNAME, EMAILADDRESS, PAGEPLID, ASSETLINK, URLTITLE, FRIENDLYURL, NAME, PRIVATELAYOUT, IMAGE,
            BACKGROUND, STARTDATE, ENDDATE, LOCATION, TICKETSURL, TICKETSLABELXML, TICKETSPRICE, URL };

    /**
     * Has the array's entries in the same order, except EMAILADDRESS, which has no enum constant.
     * The enum constants carry no string values, so turning one into a key such as "ArticleId"
     * needs the String constants above.
     */
    public enum AgreementsEnum {
        MASTERCOLUMN, ARTICLEID, TITLE, SUMMARY, DESCRIPTION, PRIORITY, CREATEDATE, MODIFIEDDATE, DISPLAYDATE,
        EXPIRATIONDATE, VISIBLE, PAGEICON, CONTENT, CATEGORIES, TAGS, ICON, SCREENNAME, PAGEPLID, ASSETLINK, URLTITLE,
        FRIENDLYURL, NAME, PRIVATELAYOUT, IMAGE, BACKGROUND, STARTDATE, ENDDATE, LOCATION, TICKETSURL, TICKETSLABELXML,
        TICKETSPRICE, URL
    }

}
