/*
 * Great-circle distance in km by the haversine formula on a sphere of radius 6371 km.
 */
package geo;

/**
 * 緯度経度の計算
 */
public class GeoUtil {
	/**
	 * 2点間の大円距離(km)
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double dp = p2 - p1;
		double dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		// The atan2 form stays accurate for very close and nearly opposite points.
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
