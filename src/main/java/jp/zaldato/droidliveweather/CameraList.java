package jp.zaldato.droidliveweather;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import geo.GeoUtil;

/**
 * Shared static camera table; findById locks on it but the other readers iterate without the lock.
 */
public class CameraList {
  public static List<CameraEntry> cameras = new ArrayList<CameraEntry>();

  /**
   * 緯度、経度から最寄のカメラ一覧を返す
   * @param latitude 緯度
   * @param longitude 経度
   * @return 最寄のカメラ一覧
   */
  public static List<String> listNearby(float latitude, float longitude) {
    ArrayList<String> nearPlaces = new ArrayList<String>();
    class DistanceEntry {
      public DistanceEntry(float rank, String name, double distance) {
        this.rank = rank;
        this.name = name;
        this.distance = distance;
      }
      public float rank;
      public String name;
      public double distance;
    }

    // Every camera is scored by distance from the given point; nothing is filtered out, so the
    // result has one entry per camera.
    ArrayList<DistanceEntry> nearList = new ArrayList<DistanceEntry>();
    for(CameraEntry city:cameras) {
      double dis = GeoUtil.distance(latitude, longitude, city.latitude, city.longitude);
      nearList.add(new DistanceEntry(city.rank, city.name, dis));
    }

    class DistanceComparator implements Comparator<Object> {
      @Override
      public int compare(Object obj1, Object obj2) {
        double val1 = ((DistanceEntry)obj1).distance;
        double val2 = ((DistanceEntry)obj2).distance;
        // The distances are compared as doubles, so the nearer comes first even when less than 1 apart.
        return Double.compare(val1, val2);
      }
    }
    Collections.sort(nearList, new DistanceComparator());
    for(DistanceEntry city:nearList) {
      // Entries look like "12.0:name"; the rank is printed with one decimal because it is a float,
      // with a dot in every locale, since the text before the colon is read back as the id.
      nearPlaces.add(String.format(Locale.US, "%.1f:%s", city.rank, city.name));
    }
    return nearPlaces;
  }

  /**
   * ID検索
   * @param id 検索ID
   * @return カメラエントリ
   */
  public static CameraEntry findById(float id) {
    try {
      synchronized(cameras) {
        for(int i=0; i<cameras.size(); i++) {
          if(id == cameras.get(i).rank) {
              return cameras.get(i);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  /**
   * 指定した地方のカメラ一覧を返す
   * @param category カテゴリ番号
   * @return カメラ一覧
   */
  public static List<String> listByCategory(int category) {
    ArrayList<String> nearPlaces = new ArrayList<String>();
    for(CameraEntry city:cameras) {
      if(category == city.category) {
        nearPlaces.add(String.format(Locale.US, "%.1f:%s", city.rank, city.name));
      }
    }
    return nearPlaces;
  }

  /**
   * 指定した文字が含む地名を含むライブカメラを返す
   * @param keyword 文字
   * @return ライブカメラ名一覧
   */
  public static List<String> searchByName(String keyword) {
    ArrayList<String> nearPlaces = new ArrayList<String>();
    for(CameraEntry city:cameras) {
      int result = city.name.indexOf(keyword);
      if(result>=0) {
        // The camera's category is used as the city lookup key, and the result's name is shown in
        // brackets after the camera name.
        Prefectures.CityEntry address = Prefectures.findCity(city.category);
        nearPlaces.add(city.rank+":"+city.name + "　【" + address.name + "】");
      }
    }
    return nearPlaces;
  }

  /**
   * 地点管理の最小エントリです
   */
  public static class CameraEntry implements Serializable {
    public String name;     // 地点名
    public float latitude;   // 緯度
    public float longitude;  // 経度
    public int prefectureCode;  // 都道府県コード
    public int regionCode;  // 地方カメラコード
    public int category;    // 地点カテゴリ
    public float rank;    // オプション

    public CameraEntry(String name, float latitude, float longitude, int prefectureCode, int regionCode, int category, float rank) {
      this.name = name;
      this.latitude = latitude;
      this.longitude = longitude;
      this.prefectureCode = prefectureCode;
      this.regionCode = regionCode;
      this.category = category;
      this.rank = rank;
    }}
}
