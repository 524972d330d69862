// Stand-in for the portal, used only to run the module outside Liferay: the services that the repair tools for contents, documents and pages (issue 10)
// alone call, chained over those installed before (Services.current): asset links; the shared services (articles, asset entries,
// pages, preferences, structures, documents) are in CommonServices.
package standin;

import com.liferay.asset.link.model.AssetLink;
import com.liferay.asset.link.service.AssetLinkLocalService;
import com.liferay.asset.link.service.AssetLinkLocalServiceWrapper;
import com.liferay.portal.kernel.exception.PortalException;

import java.util.Date;
import java.util.List;

class RepairServices {

	static void install() {
		Services.install(AssetLinkLocalService.class, new AssetLinkLocalServiceWrapper(Services.current(AssetLinkLocalService.class, AssetLink.class, "Link")) {
			@Override public List<AssetLink> getDirectLinks(long entryId, boolean excludeInvisibleLinks) { return Store.find(AssetLink.class, "entryId1", entryId); }
			@Override public AssetLink addLink(long userId, long entryId1, long entryId2, int type, int weight) throws PortalException {
				if (Store.first(AssetLink.class, "entryId1", entryId1, "entryId2", entryId2, "type", type) != null) {
					throw new PortalException("Duplicate asset link {entryId1=" + entryId1 + ", entryId2=" + entryId2 + ", type=" + type + "}");
				}
				return Store.add(Models.create(AssetLink.class, "linkId", Store.id(), "companyId", Portal.company.getCompanyId(), "userId", userId,
					"createDate", new Date(), "entryId1", entryId1, "entryId2", entryId2, "type", type, "weight", weight));
			}
		});
	}

}
