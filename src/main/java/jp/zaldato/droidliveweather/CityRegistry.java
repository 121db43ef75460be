/*
 * Holds a static, shared list of cities and answers lookups on it: exact match by name, ordering
 * by distance from a point, grouping by prefecture label and substring search. The list starts
 * empty and is filled elsewhere. Every query reads it at call time, so results depend on what was
 * added before the call. Names returned by findNearestCities carry a "[...]" suffix, which
 * findCityByName strips before matching, so its output can be passed back into the lookup.
 */
package jp.zaldato.droidliveweather;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.weather.support.DebugLog;

public class CityRegistry {
  /**
   * listCitiesByPrefecture searches these labels in array order; the final entry is a catch-all
   * label matched by substring like the rest.
   */
  public static final String prefectures[] = {"北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県",
    "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "山梨県", "長野県",
    "新潟県", "富山県", "石川県", "福井県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県",
    "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県",
    "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県",
    "その他"
  };
  
  /**
   * Shared by all callers; while it is empty, findCityByName returns null and the list methods
   * return empty lists.
   */
  public static List<City> cities = new ArrayList<City>();
  
  public static class City implements Serializable {
    public String code;
    public String name;
    public String kana;
    public String pointCode;
    public String region;
    public String cameraId;
    public String altitude;
    public String address;
    public float longitude;
    public float latitude;
    public String note;
    
    public City(
      String code,
      String name,
      String kana,
      String pointCode,
      String region,
      String cameraId,
      String altitude,
      String address,
      float longitude,
      float latitude,
      String note
    ) {
      this.code = code;
      this.name = name;
      this.kana = kana;
      this.pointCode = pointCode;
      this.region = region;
      this.cameraId = cameraId;
      this.altitude = altitude;
      this.address = address;
      this.longitude = longitude;
      this.latitude = latitude;
      this.note = note;
    }
  }

  /**
   * Cuts the name at its first '[' when that appears after position 0, e.g. "A[x]" becomes "A",
   * then returns the first city whose name equals it, or null. A name that starts with '[' is
   * compared whole, and a null name throws.
   */
  public static City findCityByName(String name) {
    String pureName = name;
    if (name.indexOf("[") > 0) {
      pureName = name.substring(0, name.indexOf("["));
    }
    for (City city: cities) {
      if (pureName.equals(city.name)) {
        DebugLog.logDebug(name + ":" + city.name);
        return city;
      }
    }
    return null;
  }
  
  /**
   * Computes each city's distance with geo.GeoUtil.distance, sorts nearest first and returns the
   * labelled names. Collections.sort is stable, so cities at equal distance keep their registry
   * order.
   */
  public static List<String> findNearestCities(float latitude, float longitude) {
    List<String> nearestCities = new ArrayList<String>();
    List<CityRegistry.CityDistance> distances = new ArrayList<CityDistance>();
    for (City city: CityRegistry.cities) {
      distances.add(
        new CityRegistry.CityDistance(
          city.name,
          geo.GeoUtil.distance(latitude, longitude, city.latitude, city.longitude)
        )
      );
    }
    Collections.sort(
      distances, 
      new Comparator<Object>() {
        @Override
        public int compare(Object object1, Object object2) {
          CityRegistry.CityDistance c1 = (CityRegistry.CityDistance)object1;
          CityRegistry.CityDistance c2 = (CityRegistry.CityDistance)object2;
          // The distances are compared as doubles, so the nearer comes first even when less than 1 apart.
          return Double.compare(c1.distance, c2.distance);
        }
      }
    );
    // Every city is returned, not only the closest few.
    for (CityRegistry.CityDistance distance: distances) {
      // The label truncates the distance toward zero, e.g. 12.9 is shown as 12.
      nearestCities.add(String.format("%s[距離：%d]", distance.name, (int)distance.distance));
    }
    return nearestCities;
  }
  
  /**
   * For each label in array order, adds every city whose name contains it. A city whose name
   * contains two labels appears twice, and one containing none is left out.
   */
  public static List<String> listCitiesByPrefecture() {
    List<String> result = new ArrayList<String>();
    for (String prefecture: prefectures) {
      for (City city: cities) {
        if (city.name.indexOf(prefecture) >= 0) {
          result.add(city.name);
        }
      }
    }
    return result;
  }
  
  /**
   * Keeps registry order; an empty query matches every city.
   */
  public static List<String> searchCities(String query) {
    List<String> result = new ArrayList<String>();
    for (City city: cities) {
      if (city.name.indexOf(query) >= 0) {
        result.add(city.name);
      }
    }
    return result;
  }
  
  /**
   * Pairs a name with its computed distance so the sort can order names by distance.
   */
  private static class CityDistance {
    String name;
    double distance;
    CityDistance(String name, double distance) {
      this.name = name;
      this.distance = distance;
    }
  }  
}
