package jp.zaldato.droidliveweather;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.weather.support.MessageHelper;

public class FavoriteCityClickListener implements DialogInterface.OnClickListener {
	public final LocationMenuActivity activity;
	public final CameraList.CameraEntry item;

	public FavoriteCityClickListener(LocationMenuActivity activity, CameraList.CameraEntry item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The key is the rank with one decimal, a colon, then the name, e.g. rank 3.0 and name "X"
		// give "3.0:X". The decimal point is a dot in every locale, so the key holds no comma.
		String rankName = String.format(Locale.US, "%.1f:%s", item.rank, item.name);
		// The confirmation is posted even when the entry is already bookmarked.
		MessageHelper.obtainWithObject(activity.mainHandler, 9, "お気に入りに登録しました");
		byte[] word = StorageUtil.readFile("book_city.txt");
		List<String> ls = StorageUtil.createCsvList(word);
		String bookmarkedCsv = "";
		boolean isExists = false;
		List<String> list = new ArrayList<String>();
		// A null list means nothing is stored yet, so the new entry becomes the only one.
		if (ls != null) {
			for(String s : ls) {
				if (s.equals(rankName)) {
					isExists = true;
				}
				list.add(s);
			}
		}
		if (!isExists) {
			list.add(rankName);
		}
		for(String s : list) {
			// Every entry, including the last, ends with a comma, e.g. "a,b,".
			bookmarkedCsv += s + ",";
		}
		StorageUtil.writeText("book_city.txt", bookmarkedCsv);
	}

}
