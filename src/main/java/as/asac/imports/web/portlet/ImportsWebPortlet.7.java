package as.asac.imports.web.portlet;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.util.DLFileEntryUtil;
import as.asac.imports.web.util.LayoutUtil;
import as.asac.imports.web.util.RegistryEntryUtil;
import as.asac.imports.web.util.RoleUtil;
import as.asac.imports.web.util.ToolsUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletPreferences;
import javax.portlet.ProcessAction;
import org.apache.commons.io.IOUtils;
import org.osgi.service.component.annotations.Component;

@Component(
    configurationPid = "as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration",
    immediate = true,
    property = {
        "com.liferay.portlet.add-default-resource=true",
        "com.liferay.portlet.display-category=category.hidden",
        "com.liferay.portlet.header-portlet-css=/css/main.css",
        "com.liferay.portlet.instanceable=false",
        "com.liferay.portlet.preferences-owned-by-group=true",
        "com.liferay.portlet.preferences-unique-per-layout=false",
        "javax.portlet.display-name=ImportsWeb",
        "javax.portlet.init-param.template-path=/",
        "javax.portlet.init-param.view-template=/view.jsp", 
        "javax.portlet.init-param.config-template=/config.jsp",
        "javax.portlet.name=as_asac_imports_web_ImportsWebPortlet",
        "javax.portlet.resource-bundle=content.Language",
        "javax.portlet.security-role-ref=power-user,user"
    },
    service = { Portlet.class }
)
public class ImportsWebPortlet extends MVCPortlet {

    private static Log _log = LogFactoryUtil.getLog(ImportsWebPortlet.class);

    @ProcessAction(name = "deleteRegistryEntry")
    public void deleteRegistryEntry(ActionRequest actionRequest, ActionResponse actionResponse) {
        _log.info("deleteRegistryEntry START");

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        themeDisplay.getUserId();
        themeDisplay.getScopeGroupId();
        themeDisplay.getCompanyId();
        themeDisplay.getTimeZone();
        themeDisplay.getLocale();

        long registryEntryId = ParamUtil.getLong(actionRequest, "registryEntryId");
        String text = ParamUtil.getString(actionRequest, "text");
        String className = ParamUtil.getString(actionRequest, "className");

        _log.debug("registryEntryId: " + registryEntryId);
        _log.debug("text: " + text);
        _log.debug("className: " + className);

        RegistryEntryUtil.deleteRegister(registryEntryId,true);

        actionResponse.setRenderParameter("text", text);
        actionResponse.setRenderParameter("className", className);
        actionResponse.setRenderParameter("navigation", "records");

        _log.info("deleteRegistryEntry END");

    }
    
    @ProcessAction(name = "configureLayoutsDetails")
    public void configureLayoutsDetails(ActionRequest actionRequest, ActionResponse actionResponse) {
        _log.info("configureLayoutsDetails START");

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        themeDisplay.getUserId();
        long groupId = themeDisplay.getScopeGroupId();
        long companyId = themeDisplay.getCompanyId();
        themeDisplay.getTimeZone();
        themeDisplay.getLocale();

        String friendlyURL = ParamUtil.getString(actionRequest, "friendlyURL");
        boolean update = ParamUtil.getBoolean(actionRequest, "update");
        

        _log.debug("update: " + update);
        _log.debug("friendlyURL: " + friendlyURL);

        PortletPreferences portletPreferencesSummary = actionRequest.getPreferences();
        PortletPreferences portletPreferencesCompany = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(),PortletKeys.PREFS_OWNER_TYPE_COMPANY);

        // Verificamos si la configuración es a nivel de empresa o sitio :: inicio
        boolean syncEnable = GetterUtil.getBoolean(portletPreferencesSummary.getValue("scopePreferences", "false"));
        if(!syncEnable){
            portletPreferencesSummary = portletPreferencesCompany;
        }
        // Verificamos si la configuración es a nivel de empresa o sitio :: fin

        
        long pre = System.currentTimeMillis();

        LayoutUtil.convertLayoutsToLayoutDetail(companyId, groupId, friendlyURL, update, portletPreferencesSummary, portletPreferencesCompany);
        
        
        _log.info("configureLayoutsDetails END");
        
        long pos = System.currentTimeMillis();
        long time = (pos - pre);
        String timeFormat = String.format("%02d hour, %02d min, %02d sec", TimeUnit.MILLISECONDS.toHours(time), TimeUnit.MILLISECONDS.toMinutes(time), TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
        _log.debug("Time: " + timeFormat);

        actionResponse.setRenderParameter("navigation", "tools");   

    }

    @ProcessAction(name = "checkBrokenPathFiles")
    public void checkBrokenPathFiles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {
        _log.info("checkBrokenPathFiles START");

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        themeDisplay.getUserId();
        long groupId = themeDisplay.getScopeGroupId();
        themeDisplay.getCompanyId();
        themeDisplay.getTimeZone();
        themeDisplay.getLocale();

        String articleId = ParamUtil.getString(actionRequest, "articleId");
        boolean update = ParamUtil.getBoolean(actionRequest, "update");
        

        _log.debug("update: " + update);
        _log.debug("articleId: " + articleId);


        ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);


        List<JournalArticle> articles = new ArrayList <JournalArticle>();
        if(Validator.isNotNull(articleId)){
            JournalArticle article = JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId);
            if(Validator.isNotNull(article))
                articles.add(article);
        }
        else articles = JournalArticleLocalServiceUtil.getArticles(groupId);
        
        int i=1;
        int total=articles.size();

        for(JournalArticle article:articles) {
            try {
               

                String content = article.getContent();
                String jsonDocuments="";                
                if(Validator.isNotNull(content)){
                    _log.debug(content);
                    
                    String contentPOST= ToolsUtil.updatePathFilesCleanLiferayImport(groupId,content,jsonDocuments," [JournalArticle] {articleId: "+article.getArticleId()+"}");
                    
                    _log.debug(content);

                    if( update && !Objects.equals(content,contentPOST) ){

                    

                        JournalArticleLocalServiceUtil.updateArticle(article.getUserId(), article.getGroupId(), article.getImagesFolderId(), article.getArticleId(), article.getVersion(), contentPOST, serviceContext);
                        _log.info("JournalArticle [UPDATE]: {articleId: "+article.getArticleId()+", urlTitle:"+article.getUrlTitle()+"} ("+(i++)+" de "+total+")");
                    }
                    else _log.info("JournalArticle [-]: {articleId: "+article.getArticleId()+", urlTitle:"+article.getUrlTitle()+"} ("+(i++)+" de "+total+")");

            
                }

                


            } catch (PortalException e){
                _log.error(e);
            }  
           
            
        }         

        _log.info("checkBrokenPathFiles END");
        actionResponse.setRenderParameter("navigation", "tools");      
    } 


    @ProcessAction(name = "assignUsers")
    public void assignUsers(ActionRequest actionRequest, ActionResponse actionResponse) {
        _log.debug("assignUsers START");

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        themeDisplay.getUserId();
        long groupId = themeDisplay.getScopeGroupId();
        long companyId = themeDisplay.getCompanyId();
        themeDisplay.getTimeZone();
        Locale locale = themeDisplay.getLocale();
    
        String articleId = ParamUtil.getString(actionRequest, "articleId");

        String ddmStructureKey = ParamUtil.getString(actionRequest, "ddmStructureKey");
        long ddmStructureId = ParamUtil.getLong(actionRequest, "ddmStructureId");
        if(Validator.isNull(ddmStructureId))
            _log.error("ddmStructureId es null!!!");

        // Opcion que actualiza los permisos
        boolean permissions = ParamUtil.getBoolean(actionRequest, "permissions");
    
        boolean update = ParamUtil.getBoolean(actionRequest, "update");
        boolean searchUsersInOtherImportsGroups = ParamUtil.getBoolean(actionRequest, "searchUsersInOtherImportsGroups");

        _log.debug("articleId: " + articleId);
        _log.debug("ddmStructureKey: " + ddmStructureKey);

        _log.debug("permissions: " + permissions);

        _log.debug("update: " + update);


        // Buscamos los articulos a actualizar
        List<JournalArticle> articles = new ArrayList <JournalArticle>();
        if(Validator.isNotNull(articleId)){
            JournalArticle article = JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId);
            if(Validator.isNotNull(article))
                articles.add(article);
        }
        else {
            articles = Validator.isNotNull(ddmStructureKey) ? 
                        JournalArticleLocalServiceUtil.getArticlesByStructureId(groupId, ddmStructureId, -1, -1, null) : 
                        JournalArticleLocalServiceUtil.getArticles(groupId);
        }

        

        int total=articles.size();
        _log.debug("journalArticles total: "+total);

        // Buscamos otros sitios con ImportsWeb, que pudieran contener los usuarios asignados
        long [] groupIds = { groupId };

        if(searchUsersInOtherImportsGroups) {

            List <Organization> organizations = OrganizationLocalServiceUtil.getOrganizations(companyId, 0L);
            for(Organization organization: organizations){
                // Se evita el sitio actual
                if(!Objects.equals(groupId, organization.getGroupId()))
                    groupIds = ArrayUtil.append(groupIds, organization.getGroupId());
            }

        }

        

        // Iniciamos procesando todos los articulos
        int i=1;
        for(JournalArticle journalArticle:articles) {
            try {

                String oldId = journalArticle.getArticleId();
                double version = journalArticle.getVersion();
                String urlTitle = journalArticle.getUrlTitle();

                if(!Validator.isNumber(oldId) || !JournalArticleLocalServiceUtil.isLatestVersion(groupId, oldId, version)) {
                    _log.trace("Actualizando articulo [CONTINUE]: {urlTitle: "+urlTitle+", articleId: "+oldId+"}" );
                    continue;
                }

                // Validamos que exista el registro de la importación
                RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(groupId, oldId, JournalArticle.class.getName());
                if(Validator.isNotNull(registryEntry)) { 

                    UnicodeProperties typeSettingsProperties = new UnicodeProperties();
                    typeSettingsProperties.fastLoad(registryEntry.getRegistryEntryTypeSettings());

                    if(typeSettingsProperties.containsKey("userId")) {
                        String registryEntryUserId = (String) typeSettingsProperties.get("userId");

                        // Buscamos el usuario asociado en el mismo sitio y en otros
                        User user = (User) RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, registryEntryUserId, User.class.getName());


                        if(Validator.isNotNull(user)) {

                            List <Role> roles = RoleUtil.getBranchRolesByUserId(groupId, user.getUserId());

                            // Actualizamos los permisos del usuario con su rol
                            if(permissions) {

                                String className = JournalArticle.class.getName();
                                String primKey = String.valueOf(journalArticle.getResourcePrimKey());
                                int scope = ResourceConstants.SCOPE_INDIVIDUAL;
                                String [] actionIds = { ActionKeys.UPDATE };

                                for (Role role: roles) {
                                    if(update) {
                                        _log.debug("Actualizando permiso rol [UPDATE]: {role: "+role.getTitle(locale)+"}");
                                        ResourcePermissionLocalServiceUtil.setResourcePermissions(
                                            companyId, 
                                            className,
                                            scope,
                                            primKey,
                                            role.getRoleId(),
                                            actionIds);
                                    }
                                    else _log.debug("Actualizando permiso rol [-]: {role: "+role.getTitle(locale)+"}");
                                }
                            }


                            if(update) {
                                _log.debug("Actualizando autor del articulo [UPDATE]: {urlTitle: "+urlTitle+", articleId: "+oldId+", userId: "+user.getUserId()+"} ("+i+" de "+total+")");
                                journalArticle.setUserId(user.getUserId());
                                journalArticle.setUserUuid(user.getUserUuid());
                                journalArticle.setUserName(user.getScreenName());
                                journalArticle.setModifiedDate(journalArticle.getModifiedDate());
   
                                JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
                            } 
                            else _log.debug("Actualizando autor del articulo [-]: {urlTitle: "+urlTitle+", articleId: "+oldId+", userId: "+user.getUserId()+"} ("+i+" de "+total+")");
                        }
                        else _log.debug("RegistryEntry User [NO encontrado]: {userId: "+registryEntryUserId+"}");
                        
                    }
                   else _log.debug("RegistryEntry JournalArticle [userId NO disponible]");
                }
                else _log.debug("RegistryEntry JournalArticle [NO encontrado]: {urlTitle: "+urlTitle+", articleId: "+oldId+"}");
            } catch (PortalException e){
                _log.error(e);
            }  
           i++; 
            
        }           

    
        actionResponse.setRenderParameter("navigation", "tools");   
        _log.debug("assignUsers END");

    }

    @ProcessAction(name = "renameFoldersOffersAndGetaways")
    public void renameFoldersOffersAndGetaways(ActionRequest actionRequest, ActionResponse actionResponse) {
        _log.debug("renameFoldersOffersAndGetaways");

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        themeDisplay.getUserId();
        long groupId = themeDisplay.getScopeGroupId();
        themeDisplay.getCompanyId();
        themeDisplay.getTimeZone();
        themeDisplay.getLocale();

        long folderId = ParamUtil.getLong(actionRequest, "folderId");

        boolean update = ParamUtil.getBoolean(actionRequest, "update");

        List <DLFolder> folders = DLFolderLocalServiceUtil.getFolders(groupId, folderId);
        for(DLFolder folder: folders){
            String name =  folder.getName();

            JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long [] {groupId}, name, JournalArticle.class.getName());

            if(Validator.isNotNull(journalArticle)) {

                if(Objects.equals(folder.getName(), journalArticle.getArticleId())){
                    _log.info("Actualizando nombre carpeta [-] {name: "+name+"}");
                    continue;
                }
                folder.setName(journalArticle.getArticleId());

                _log.info("Actualizando nombre carpeta [UPDATE] {name: "+name+"}");
                if(update)
                    DLFolderLocalServiceUtil.updateDLFolder(folder);

            }
            else _log.info("Actualizando nombre carpeta [NOT FOUND] {name: "+name+"}");     

        }

        actionResponse.setRenderParameter("navigation", "tools");  


    }
    
    
    @ProcessAction(name = "assignExpandoLayoutImage")
    public void assignExpandoLayoutImage(ActionRequest actionRequest, ActionResponse actionResponse) {
        _log.debug("assignExpandoLayoutImage");

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        themeDisplay.getUserId();
        long groupId = themeDisplay.getScopeGroupId();
        themeDisplay.getCompanyId();
        themeDisplay.getTimeZone();
        themeDisplay.getLocale();

        String json = ParamUtil.getString(actionRequest, "json");

        

        try {
            JSONObject jsonObjectExpandos = JSONFactoryUtil.createJSONObject(json);          

            // Clave con el nombre de clase antiguo del Layout
            JSONObject jsonArrayLayout = jsonObjectExpandos.getJSONObject("com.liferay.portal.model.Layout");
            JSONArray jsonArrayLayoutIds = jsonArrayLayout.names();

            for(int i=0; i<jsonArrayLayoutIds.length();i++){
                String plid = jsonArrayLayoutIds.getString(i);
                _log.debug("layoutId: "+plid);

                JSONObject jsonObjectLayout = jsonArrayLayout.getJSONObject(plid);
                if(Validator.isNotNull(jsonObjectLayout)){

                    String icon = "";
                    String image = "";

                   if(jsonObjectLayout.has("Icono"))
                        icon = jsonObjectLayout.getString("Icono");
                    
                    
                        
                    if(jsonObjectLayout.has("Imagen"))
                        image = jsonObjectLayout.getString("Imagen");

                    
                       
                    _log.debug("icon: "+icon);
                    _log.debug("image: "+image);

                    
                    Layout layout = (Layout)RegistryEntryUtil.getEntityByTypeSettingKey(new long []{groupId}, "plid", plid, Layout.class.getName());

                    if(Validator.isNotNull(layout)) {
                        _log.debug("layout import");
                        UnicodeProperties typeSettingsProperties = layout.getTypeSettingsProperties();

                        
                        
                        if(Validator.isNotNull(image)) {

                            image = StringUtil.extractLast(image,"/documents/");
                            image = "/documents/"+image;
                            

                            try{
                                // TODO: Revisar asociar la imagen correspondiente
                                String uuid = DLFileEntryUtil.convertURLToUuid(image);
                                _log.debug("uuid: "+uuid);

                                DLFileEntry dlFileEntry = (DLFileEntry) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long [] {groupId}, uuid, DLFileEntry.class.getName());
                                if(Validator.isNotNull(dlFileEntry)){
                                    
                                    _log.debug("dlFileEntry EXISTS");
                                    typeSettingsProperties.put("image", dlFileEntry.getUuid());
                                    LayoutLocalServiceUtil.updateLayout(layout.getGroupId(), layout.isPrivateLayout(), layout.getLayoutId(), typeSettingsProperties.toString());
                                    
                                } else {
                                    _log.debug("dlFileEntry NO EXISTS");
                                }
                            } catch(PortalException e ) {
                                _log.error(e);        
                            } 
                        }

                        if(Validator.isNotNull(icon)) {

                            icon = StringUtil.extractLast(icon,"/documents/");
                            icon = "/documents/"+icon;
                            

                        

                            try{
                                // TODO: Revisar asociar el icon correspondiente
                                String uuid = DLFileEntryUtil.convertURLToUuid(icon);
                                _log.info("uuid: "+uuid);

                                DLFileEntry dlFileEntry = (DLFileEntry) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long [] {groupId}, uuid, DLFileEntry.class.getName());
                                if(Validator.isNotNull(dlFileEntry)){
                                    
                                    _log.info("dlFileEntry EXISTS");
                                    byte[] bytes = IOUtils.toByteArray(dlFileEntry.getContentStream());
                                    LayoutLocalServiceUtil.updateIconImage(layout.getPlid(), bytes);
                                    
                                } else {
                                    _log.info("dlFileEntry NO EXISTS");
                                }
                            } catch (FileNotFoundException e) {
                                _log.error(e);   
                            } catch(PortalException e ) {
                                _log.error(e);        
                            } catch (IOException e) {
                                _log.error(e); 
                            }
                        }
                        
                    } else _log.info("layout NO EXISTS");

                }

            }

        } catch (JSONException e) {
           _log.error(e);
        }

        
        actionResponse.setRenderParameter("navigation", "tools"); 
        
    }
}
