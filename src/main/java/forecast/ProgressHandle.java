/*
 * Builds forecast data URLs under BASE with the office code zero-padded to six digits, so office
 * 13 gives forecast/000013.json; time series also add an underscore and the area index.
 */
package forecast;

/**
 * 気象庁の予報データのURL
 */
public class ProgressHandle {
	public static final String BASE = "http://www.jma.go.jp/bosai/forecast/data/";

	public ProgressHandle(int size) {
	}

	public String getForecastUrl(int office) {
		return String.format("%sforecast/%06d.json", BASE, office);
	}

	public String getOverviewUrl(int office) {
		return String.format("%soverview_forecast/%06d.json", BASE, office);
	}

	public String getTimeSeriesUrl(int office, int areaIndex) {
		return String.format("%stimeseries/%06d_%d.json", BASE, office, areaIndex);
	}
}
