/*
 * Splits a moment into local-time fields using the Date getters, either for the present or for a
 * given epoch time in milliseconds. DateFields is an inner class, so it can only be created
 * through a DateTimeHelper instance. Its constructor already fills every field from the current
 * time, and fromMillis and now then overwrite them all.
 */
package jp.zaldato.droidliveweather;

import java.util.Calendar;
import java.util.Date;

public class DateTimeHelper {
  
  /**
   * 日付情報
   * seconds	秒 	インスタンス化時点の情報
   * minutes	分 	インスタンス化時点の情報
   * hours	時 	インスタンス化時点の情報
   * dayOfMonth日 	インスタンス化時点の情報
   * month	月 	インスタンス化時点の情報
   * year	年 	西暦から1900を引いた値(1900年は0、2000年は100)
   * time	時間 	1970年1月1日からの時間をミリ秒で表す(time値)
   */
  public class DateFields {
    
    public DateFields() {
      Date d = Calendar.getInstance().getTime();
      seconds = d.getSeconds();
      minutes = d.getMinutes();
      hours = d.getHours();
      dayOfMonth = d.getDate();
      d.getDay();
      // month runs from 0 for January to 11 for December, as Date returns it.
      month = d.getMonth();
      year = d.getYear();
      timeMillis = d.getTime();
    }
    public long seconds;
    public long minutes;
    public long hours;
    public long dayOfMonth;
    public long month;
    public long year;
    public long timeMillis;
  }
  
  public DateFields fromMillis(long m) {
    Date d = new Date(m);
    // The constructor first fills these fields from the current time, and each is then overwritten
    // with the values for m.
    DateFields fields = new DateFields();
    fields.seconds = d.getSeconds();
    fields.minutes = d.getMinutes();
    fields.hours = d.getHours();
    fields.dayOfMonth = d.getDate();
    d.getDay();
    fields.month = d.getMonth();
    fields.year = d.getYear();
    fields.timeMillis = d.getTime();
    return fields;
  }
  
  public DateFields now() {
    Date d = Calendar.getInstance().getTime();
    DateFields fields = new DateFields();
    fields.seconds = d.getSeconds();
    fields.minutes = d.getMinutes();
    fields.hours = d.getHours();
    fields.dayOfMonth = d.getDate();
    d.getDay();
    fields.month = d.getMonth();
    fields.year = d.getYear();
    fields.timeMillis = d.getTime();
    return fields;
  }
  
}
