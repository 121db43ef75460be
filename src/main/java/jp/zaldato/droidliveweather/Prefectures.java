/*
 * Holds the prefecture name table and a shared, initially empty list of city entries, with lookups
 * over both. Prefecture choices are numbered from 1, and listCitiesByGroup matches each city's
 * groupId against that number. The city lookups scan the list in order and return the first entry
 * whose id matches.
 */
package jp.zaldato.droidliveweather;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Prefectures {
	/**
	 * Index 0 is blank and skipped by listCityOptions, so each name's index equals the group
	 * number it is shown with.
	 */
	public static List<String> prefectureNames = Arrays.asList(new String[]{
			"",
			"北海道(道北)"
			,"北海道(道央)"
			,"北海道(道東)"
			,"北海道(道南)"
			,"青森"
			,"岩手"
			,"宮城"
			,"秋田"
			,"山形"
			,"福島"
			,"茨城"
			,"栃木"
			,"群馬"
			,"埼玉"
			,"千葉"
			,"東京"
			,"神奈川"
			,"新潟"
			,"富山"
			,"石川"
			,"福井"
			,"山梨"
			,"長野"
			,"岐阜"
			,"静岡"
			,"愛知"
			,"三重"
			,"滋賀"
			,"京都"
			,"大阪"
			,"兵庫"
			,"奈良"
			,"和歌山"
			,"鳥取"
			,"島根"
			,"岡山"
			,"広島"
			,"山口"
			,"徳島"
			,"香川"
			,"愛媛"
			,"高知"
			,"福岡"
			,"佐賀"
			,"長崎"
			,"熊本"
			,"大分"
			,"宮崎"
			,"鹿児島"
			,"沖縄"
			});

	public static List<CityEntry> cities = new ArrayList<CityEntry>();

	public static class CityEntry implements Serializable {
		public String name;
		public int id;
		public int groupId;
		public int regionId;
		public int areaId;
		public CityEntry(String n, int i, float lat, float lon, String addr, String xml, String rss, int g, int region, int area) {
			name = n;
			id = i;
			groupId = g;
			regionId = region;
			areaId = area;
		}
	}

	/**
	 * Returns null when no entry has the id; with duplicate ids the first in list order wins.
	 */
	public static String getCityName(int c) {
		for(Prefectures.CityEntry entry : cities) {
			if (entry.id == c) {
				return entry.name;
			}
		}
		return null;
	}

	public static List<String> listCityOptions() {
		List<String> ret = new ArrayList<String>();
		int groupId = 1;
		for(String prefectureName : prefectureNames) {
			if (prefectureName.length() == 0) {
				continue;
			}
			// Example: the first non-blank name gives "   1:北海道(道北)", with the number
			// right-aligned in four columns.
			ret.add(String.format("%4d:%s", groupId, prefectureName));
			++groupId;
		}
		return ret;
	}

	public static List<String> listCitiesByGroup(int group) {
		List<String> ret = new ArrayList<String>();
		for(Prefectures.CityEntry entry : cities) {
			if (group == entry.groupId) {
				// The same four-column "id:name" format as listCityOptions, so callers can split
				// either list on the first colon.
				ret.add(String.format("%4d:%s", entry.id, entry.name));
			}
		}
		return ret;
	}

	/**
	 * The id must exist in cities: findCity returns null for an unknown id, and reading areaId
	 * from it then throws NullPointerException, as in getCityRegion.
	 */
	public static int getCityArea(int c) {
		CityEntry entry = findCity(c);
		return entry.areaId;
	}

	public static int getCityRegion(int c) {
		CityEntry entry = findCity(c);
		return entry.regionId;
	}

	public static CityEntry findCity(int c) {
		for(CityEntry entry : cities) {
			if (entry.id == c) {
				return entry;
			}
		}
		return null;
	}

	public static boolean hasCities() {
		return cities.size() > 0;
	}

}
