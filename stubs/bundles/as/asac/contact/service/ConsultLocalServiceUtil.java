// Stand-in for the API of the as.asac.contact bundle, used only to build and run this module
// outside a portal. It keeps what is stored in a static in-memory map.
package as.asac.contact.service;

import as.asac.contact.model.Consult;
import as.asac.contact.model.ConsultImpl;

import com.liferay.portal.kernel.exception.NoSuchModelException;
import com.liferay.portal.kernel.exception.PortalException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Static facade of the consult service. Stored rows are copies: a model read from here changes
 * nothing until it is passed to add or update.
 */
public class ConsultLocalServiceUtil {

	public static Consult addConsult(Consult consult) {
		return updateConsult(consult);
	}

	/**
	 * A new, unsaved consult with id 0; the caller sets the id.
	 */
	public static Consult createConsultImpl() {
		return new ConsultImpl();
	}

	public static Consult deleteConsult(long consultId) throws PortalException {
		ConsultImpl consult = _consults.remove(consultId);
		if (consult == null) {
			throw new NoSuchModelException("No Consult exists with the primary key " + consultId);
		}
		return consult;
	}

	public static Consult fetchConsult(long consultId) {
		ConsultImpl consult = _consults.get(consultId);
		return (consult == null) ? null : consult.clone();
	}

	/**
	 * All stored consults, by id.
	 */
	public static List<Consult> getConsults() {
		List<Consult> consults = new ArrayList<>();
		for (ConsultImpl consult : _consults.values()) {
			consults.add(consult.clone());
		}
		return consults;
	}

	public static Consult updateConsult(Consult consult) {
		ConsultImpl stored = ((ConsultImpl) consult).clone();
		_consults.put(stored.getConsultId(), stored);
		return stored.clone();
	}

	private static final Map<Long, ConsultImpl> _consults = new ConcurrentSkipListMap<>();

}
