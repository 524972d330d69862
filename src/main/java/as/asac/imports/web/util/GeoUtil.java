package as.asac.imports.web.util;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.coords.UTMCoord;

/**
 * Converts UTM coordinates to "lat,lng" strings with the WorldWind UTM conversion, and "lat,lng"
 * strings to JSON.
 */
public class GeoUtil {
	/**
	 * Convierte coordenadas UTM Norte a lat lng
	 * @param utmCoor String con las coordenadas (Este - Norte)
	 * @param zone int con la zona a utilizar
	 * @return cadena "lat,lng"
	 */
	public static String utmNorthToLatLng(String utmCoor, int zone) {
		
		// This string is the WorldWind hemisphere key value for the northern hemisphere.
		String hemisphere = "gov.nasa.worldwind.avkey.North";
		
		return utmToLatLng(utmCoor, zone, hemisphere);
	}
	
	/**
	 * Convierte una coordenadas UTM a lat lng
	 * @param utmCoor String con las coordenadas (Este - Norte)
	 * @param zone int con la zona a utilizar
	 * @param hemisphere is utm direction
	 * @return cadena "lat,lng"
	 */
	public static String utmToLatLng(String utmCoor, int zone, String hemisphere) {
		
		// Expects easting and northing separated by a single space, as in "500000 4000000". Fewer
		// than two values throw ArrayIndexOutOfBoundsException.
		double[] eastingNorthingArray = GetterUtil.getDoubleValues(StringUtil.split(utmCoor, " "));
		
		return utmToLatLng(eastingNorthingArray[0], eastingNorthingArray[1], zone, hemisphere);
	}

	/**
	 * Convierte una coordenadas UTM a lat lng
	 * @param easting UTM coordinate
	 * @param northing UTM coordinate
	 * @param zone int con la zona a utilizar
	 * @param hemisphere is utm direction
	 * @return cadena "lat,lng"
	 */
	public static String utmToLatLng(double easting, double northing, int zone, String hemisphere) {
		
		LatLon latLng = UTMCoord.locationFromUTMCoord(zone, hemisphere, easting, northing, null);
		
		if(_log.isDebugEnabled()) {
			_log.debug("easting: " + easting + ", northing: " + northing + ", zone: " + zone + ", hemisphere: " + hemisphere);
			_log.debug(latLng);
		}
		
		// The output is in decimal degrees, latitude first, joined by a comma with no space.
		return latLng.getLatitude().getDegrees() + "," + latLng.getLongitude().getDegrees();
	}
	
	/**
	 * Convierte una cadena latitud y longitud a un objeto JSON
	 * @param value lat,lng separadas por coma(,).
	 * @return objeto JSON con "lat" y "lng", o null si no hay dos valores
	 */
	public static JSONObject latLngToJsonObject(String value) {
		
		JSONObject jsonObject = null;
		// Splits on commas. Any values after the second are ignored, and both values are stored as
		// strings, not numbers.
		String[] latLng = StringUtil.split(value);
		if(Validator.isNotNull(latLng) && latLng.length > 1) {
			jsonObject = JSONFactoryUtil.createJSONObject();
			jsonObject.put("lat", latLng[0]);
			jsonObject.put("lng", latLng[1]);
		}
		
		return jsonObject;
		
	}
	
	private static final Log _log = LogFactoryUtil.getLog(GeoUtil.class);
}
