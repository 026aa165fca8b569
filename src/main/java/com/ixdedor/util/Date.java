/*
 * Wraps a Calendar to give a mutable date-time value with 1-based month accessors, parsing from
 * several string layouts, day-step arithmetic and English display text. Every constructor starts
 * from a UTC calendar, and Date(true) then switches it to the application's current zone. Getters,
 * equals and hasTime read fields in that calendar's own zone, while toTime and the pattern-based
 * toString render in the JVM default zone, so one instant can show different wall-clock values
 * between them. loadString and init set date fields from numbers, while rolling works on absolute
 * milliseconds through getTime and setTime. Display words come from a lazily built, shared English
 * table looked up through i18n.
 */
package com.ixdedor.util;

import com.ixdedor.util.android.I2hApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

public class Date {
	private static Logger logger = Logger.getLogger(Date.class);

	/**
	 * Patterns for SimpleDateFormat via toString(String, boolean); saveString, toTimestamp,
	 * toTimestampT and toFileDate each use one of them.
	 */
	public static final String DAY_DD_MMM_YYYY_HH_MM_PM = "EEE dd MMM yyyy hh:mm aaa";
	public static final String DAY_DD_MMM_YYYY_HH_MM_24 = "EEE dd MMM yyyy HH:mm";
	public static final String DAY_DD_MMM_YYYY = "EEE dd MMM yyyy";
	public static final String H_PM_D_MMM_YYYY = "haaa, d MMM yyyy";
	public static final String DD_MMM = "dd MMM";
	public static final String DD_S_MMM_S_YYYY = "dd'/'MM'/'yyyy";
  public static final String DD_MMM_YYYY = "dd MMM yyyy";

	public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd_HH-mm-ss";
	public static final String YYYY_MM_DD_HH_MM_SS_MS = "yyyy-MM-dd_HH-mm-ss,S";

	public static final String YYYY_MM_DDTHH_MM = "yyyy-MM-dd'T'HH:mm";

	public static final String YYYY_MM_DD__HH_MM_SS = "yyyy-MM-dd HH-mm-ss";
	public static final String YYYY_MM_DD__HH_MM_SSt = "yyyy-MM-dd HH:mm:ss";
	public static final String YYYY_MM_DD__HH_MM = "yyyy-MM-dd HH:mm";

	/**
	 * Every accessor, comparison and formatter reads this calendar, and getCal and toCalendar
	 * return it as is, so changes made through them change this Date.
	 */
	private Calendar cal;

  public Date(){
    cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
  }
  /**
   * Holds the current instant; with true the zone becomes the application's current zone, so day
   * fields, equals and stripTime then follow local days.
   */
  public Date(boolean inTimezone){
    cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    if(inTimezone)
      cal.setTimeZone(I2hApplication.getCurrentTimezone());
  }

	/**
	 * Copies only the instant, so the copy's calendar is UTC even when that's calendar is in
	 * another zone.
	 */
	public Date(Date that) {
		this(that.getTime());
	}

	public Date(long time){
	  cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	  cal.setTime(new java.util.Date(time));
	}
	public Date(java.util.Date date){
	  cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	  cal.setTime(date);
	}
	public Date(Calendar date){
		this(date.getTimeInMillis());
	}

	/**
	 * UTC midnight; month is 1-based, so (2007, 7, 20) sets Calendar.MONTH to 6.
	 */
	public Date(int year, int month, int day){
	  init(year,month,day,0,0,0);
	}
	public Date(int year, int month, int day, int hour, int min){
	  init(year,month,day,hour,min,0);
	}

	/**
	 * Reads month/day/year, so "07/20/2007" gives year 2007, month 7, day 20 at UTC midnight;
	 * fewer than three slash parts throws ArrayIndexOutOfBoundsException and a non-number throws
	 * NumberFormatException.
	 */
	public static Date createFromFacebook(String bday){
        String[] parts = bday.split("/");
        return new Date(Integer.parseInt(parts[2]),Integer.parseInt(parts[0]),Integer.parseInt(parts[1]));
	}
  /**
   * Year difference minus one while this year's anniversary, taken at UTC midnight, is still after
   * now; born in month 6 of 1990 and asked in month 3 of 2024 gives 34 - 1 = 33. On the
   * anniversary itself now is past midnight, so nothing is subtracted, and a February 29
   * anniversary rolls to March 1 in a non-leap year through the lenient calendar.
   */
  public int getAge(){
    Date now = new Date();
    int age = now.getYear() - this.getYear();
    Date thisYearBday = new Date(now.getYear(),getMonth(),getDay());
    if(now.before(thisYearBday))
      age--;

    return age;
  }

	/**
	 * Writes year.month.day.HH.mm.ss, with unpadded date parts from the UTC calendar and the time
	 * from toTime in 24-hour form with dots, the six-field layout the dotted branch of loadString
	 * parses.
	 */
	public String toNavteqDate() {
		return getYear() + "." + getMonth() + "." + getDay() + "." + toTime(true, true, ".");
	}

	public Date(String dateStr) {
		loadString(dateStr);
	}

	/**
	 * Picks a layout by first match: any '-' means year-month-day with optional time; otherwise a
	 * '.' means six dotted fields, a '/' means day/month/year, and anything else the
	 * space-separated weekday form. Each branch ends in init, so values are taken as UTC. Any
	 * exception, including the one a null input raises, is rethrown as RuntimeException carrying
	 * the input.
	 */
	public void loadString(String dateStr) {
		try {
			if (dateStr.contains("-")) {
				String tmp = dateStr;
				int i = tmp.indexOf('-');
				// YYYY
				int y = Integer.parseInt(tmp.substring(0, i));
				// strip year
				tmp = tmp.substring(i + 1);
				i = tmp.indexOf('-');

				// month
				int m = Integer.parseInt(tmp.substring(0, i));
				// strip month
				tmp = tmp.substring(i + 1);
				// find the date/time separator (space or 'T') if there
				i=tmp.indexOf(' ');
				if(i==-1)
				  i=tmp.indexOf('T');


				// With no separator the rest must be the bare day, as in "2007-07-20"; otherwise
				// "2007-07-20T17:15:00" splits day 20 from "17:15:00".
				if (i == -1) {
					// day
					int d = Integer.parseInt(tmp);
					if(logger.isDebug())
					  logger.trace("Date("+dateStr+"): "+y+","+m+","+d);
					
					init(y, m, d, 0, 0, 0);
				} else {
					// day
					int d = Integer.parseInt(tmp.substring(0, i));
					// strip day
					tmp = tmp.substring(i + 1);

					//hour
					char div = ':';
					// Time fields are split by ':' or, failing that, by '-', which lets
					// saveString's "HH-mm-ss" text come back: "17-15-00" gives 17, 15, 00.
					i = tmp.indexOf(div);
					if (i == -1){
					  div = '-';
					  i=tmp.indexOf(div);
					}
					// A time part with neither divider is dropped with a warning and the date is
					// kept at midnight.
					if(i==-1){
					  logger.warn("couldn't parse this date: "+dateStr+", omitting time...");
            init(y, m, d, 0, 0, 0);
					}else{
  					int ho = Integer.parseInt(tmp.substring(0, i));
  					// strip hour
  					tmp = tmp.substring(i + 1);

  					//mins
  					String mi = null;
  					String se = null;
  					i=tmp.indexOf(div);
  					// Hours and minutes only: the remainder is taken as the minutes and seconds
  					// become 0; a zone suffix is not stripped on this path, so "17:15+02:00" fails
  					// in parseInt.
  					if(i==-1){
  					  mi=tmp.substring(0);
  					  se="0";
  					}else{
    					// After the minutes the rest is cut at '+', then at '-' for negative
    					// offsets, then at '.' for fractions; offsets are discarded, not applied,
    					// so "00.250+02:00" becomes "00" and 17:15:00 is stored as UTC.
    					mi = tmp.substring(0, i);
    					// strip mins
    					tmp = tmp.substring(i + 1);

    					//ignore time zone
    					if(tmp.indexOf('+')!=-1){
    	                      if(logger.isDebug())
    	                        logger.trace("ignoring time zone: "+tmp.substring(tmp.indexOf('+')));
                            
    					    tmp = tmp.substring(0,tmp.indexOf('+'));
    					}
    					if(tmp.indexOf('-')!=-1)
    					    tmp = tmp.substring(0,tmp.indexOf('-'));
    					if(tmp.indexOf(".")!=-1)
                          tmp = tmp.substring(0,tmp.indexOf("."));
    					//secs
    					se = tmp;
  					}

  					if(logger.isDebug())
                      logger.trace("Date("+dateStr+"): "+y+","+m+","+d+","+ho+","+Integer.parseInt(mi)+","+Integer.parseInt(se));
  					
					init(y, m, d, ho, Integer.parseInt(mi), Integer.parseInt(se));
					}
				}
			} else {
				// Dotted fields are read in the order year, month, day, hour, minute, second,
				// matching what toNavteqDate writes.
				if(dateStr.indexOf(".")!=-1){
				  //2007.07.20.17.15.00
				  MyList<String> dts = GenUtils.split(dateStr,".");
				  init(Integer.parseInt(dts.get(0)),Integer.parseInt(dts.get(1)),Integer.parseInt(dts.get(2)),Integer.parseInt(dts.get(3)),Integer.parseInt(dts.get(4)),Integer.parseInt(dts.get(5)));
				}else if(dateStr.indexOf("/")!=-1){
	                String tmp = dateStr;

	                // day
	                int i = tmp.indexOf('/');
	                int d = Integer.parseInt(tmp.substring(0, i));
	                // strip day
	                tmp = tmp.substring(i + 1);

	                // month
	                i = tmp.indexOf('/');
	                int m = Integer.parseInt(tmp.substring(0, i));

	                int y = Integer.parseInt(tmp.substring(i + 1));

	                if(logger.isDebug())
	                  logger.trace("Date("+dateStr+"): "+y+","+m+","+d);

	                init(y, m, d, 0, 0, 0);
	            }else{

	                // Fallback form such as "Fri 20 Jul 2007 17:15:00": the first word is ignored,
	                // the month must match a getMonthName abbreviation ignoring case, and the time
	                // needs all three colon fields.
	                int[] d = new int[6];
	                String[] args = dateStr.split(" ");
    				d[2] = Integer.parseInt(args[1]); //day
    				String month = args[2];
    				d[1] = parseMonthName(month);
    				if(d[1]<=0)
    				  throw new Exception("Couldn't parse month name: "+month);
    				d[0] = Integer.parseInt(args[3]); //year

    				String time = args[4];
    				String[] timeArgs = time.split(":");

    				d[3] = Integer.parseInt(timeArgs[0]);
    				d[4] = Integer.parseInt(timeArgs[1]);
    				d[5] = Integer.parseInt(timeArgs[2]);

    				if(logger.isDebug())
                      logger.trace("values("+Printer.printInline(d)+") args("+Printer.printInline(args)+") timeArgs("+Printer.printInline(timeArgs)+")");


                    	init(d[0], d[1], d[2], d[3], d[4], d[5]);
    			}
			}
		} catch (Exception e) {
			throw new RuntimeException("This date is invalid (" + dateStr + ")",e);
		}
	}

	/**
	 * Only instants after the epoch count, so 1970-01-01 00:00:00 UTC and anything earlier is
	 * reported invalid.
	 */
	public boolean isValid() {
	  if(logger.isDebug())
        logger.trace("Data.isValid, time("+getTime()+") toString: " + this);
      
      return getTime() > 0;
	}

	/**
	 * Starts from the current instant and sets only the date, so hour, minute, second and
	 * millisecond keep the clock's values; the calendar is lenient, so month 13 rolls into January
	 * of the next year.
	 */
	public void init(int year, int month, int day) {
		cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.set(Calendar.DAY_OF_MONTH, day);
    cal.set(Calendar.MONTH, month - 1);
    cal.set(Calendar.YEAR, year);
	}

	/**
	 * Sets every field and zeroes milliseconds, giving a whole-second UTC instant; out-of-range
	 * values roll over, so day 32 of month 1 becomes February 1.
	 */
	public void init(int year, int month, int day, int hour, int min, int sec) {
	  cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	  cal.set(Calendar.MILLISECOND, 0);
	  cal.set(Calendar.SECOND, sec);
	  cal.set(Calendar.MINUTE, min);
	  cal.set(Calendar.HOUR_OF_DAY, hour);
	  cal.set(Calendar.DAY_OF_MONTH, day);
	  cal.set(Calendar.MONTH, month - 1);
	  cal.set(Calendar.YEAR, year);
	}

	/**
	 * UTC text in "yyyy-MM-dd HH-mm-ss", which the '-' branch of loadString parses back to the
	 * same second; milliseconds are lost.
	 */
	public String saveString() {
		SimpleDateFormat f = new SimpleDateFormat(YYYY_MM_DD__HH_MM_SS);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(toUtilDate());
	}

	/**
	 * Zeroes the time in the calendar's own zone: UTC midnight normally, local midnight for a
	 * Date(true).
	 */
	public void stripTime() {
	    cal.set(Calendar.MILLISECOND,0);
	    cal.set(Calendar.SECOND,0);
	    cal.set(Calendar.MINUTE,0);
	    cal.set(Calendar.HOUR_OF_DAY,0);
	}

	public int getDay() {
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, the numbering getDayName and
	 * getShortDayName expect.
	 */
	public int getDayNum() {
	      return cal.get(Calendar.DAY_OF_WEEK);
	}

	public int getMonth() {
		return cal.get(Calendar.MONTH) + 1;
	}

	public int getYear() {
		return cal.get(Calendar.YEAR);
	}

	public String getMonthName() {
	    return getMonthName(getMonth());
	}
	/**
	 * English abbreviation for months 1 to 12 from the i18n table; any other number yields
	 * "Error(m)".
	 */
	public static String getMonthName(int m){
	    String s = "Error(" + m + ")";
	    switch (m) {
	    case 1:
	      s = i18n("date.jan");
	      break;
	    case 2:
	      s = i18n("date.feb");
	      break;
	    case 3:
	      s = i18n("date.mar");
	      break;
	    case 4:
	      s = i18n("date.apr");
	      break;
	    case 5:
	      s = i18n("date.may");
	      break;
	    case 6:
	      s = i18n("date.jun");
	      break;
	    case 7:
	      s = i18n("date.jul");
	      break;
	    case 8:
	      s = i18n("date.aug");
	      break;
	    case 9:
	      s = i18n("date.sep");
	      break;
	    case 10:
	      s = i18n("date.oct");
	      break;
	    case 11:
	      s = i18n("date.nov");
	      break;
	    case 12:
	      s = i18n("date.dec");
	      break;
	    }
	    return s;
	}

	/**
	 * Reverse of getMonthName ignoring case; returns -1 when nothing matches, e.g. a full name
	 * such as "July".
	 */
	public static int parseMonthName(String month) {
		int i=1;
		for(;i<=12;i++){
			String mo = getMonthName(i);
			if(mo.equalsIgnoreCase(month)){
				return i;
			}
		}
		return -1;
	}

	public String getDayName() {
		return getDayName(cal.get(Calendar.DAY_OF_WEEK));
	}
    /**
     * Same 1-7 numbering as getDayNum; other values give "Error(n)".
     */
    public static String getDayName(int dayNum){
        String s = "Error(" + dayNum + ")";
        switch (dayNum) {
        case 1:
            s = i18n("date.sun");
            break;
        case 2:
            s = i18n("date.mon");
            break;
        case 3:
            s = i18n("date.tue");
            break;
        case 4:
            s = i18n("date.wed");
            break;
        case 5:
            s = i18n("date.thu");
            break;
        case 6:
            s = i18n("date.fri");
            break;
        case 7:
            s = i18n("date.sat");
            break;
        }
        return s;
    }

    public String getShortDayName() {
        return getShortDayName(cal.get(Calendar.DAY_OF_WEEK));
    }
    public static String getShortDayName(int dayNum){
        String s = "Error(" + dayNum + ")";
        switch (dayNum) {
        case 1:
            s = i18n("date.su");
            break;
        case 2:
            s = i18n("date.mo");
            break;
        case 3:
            s = i18n("date.tu");
            break;
        case 4:
            s = i18n("date.we");
            break;
        case 5:
            s = i18n("date.th");
            break;
        case 6:
            s = i18n("date.fr");
            break;
        case 7:
            s = i18n("date.sa");
            break;
        }
        return s;
    }

    /**
     * getLang returns "en", so weeks run from Calendar.SUNDAY to Calendar.SATURDAY.
     */
    public static int getWeekStart() {
        return getLang().equals("en") ? Calendar.SUNDAY : Calendar.MONDAY;
    }
    public static int getWeekEnd() {
        return getLang().equals("en") ? Calendar.SATURDAY : Calendar.SUNDAY;
    }

    /**
     * The products are computed in int down to seconds, so more than about 24,855 days (2^31 /
     * 86,400) overflows before reaching rollSecs.
     */
    public Date rollDays(int num) {
        return rollHours(num * 24);
    }
    public Date rollHours(int num) {
        return rollMins(num * 60);
    }
    public Date rollMins(int num) {
        return rollSecs(num * 60);
    }

    /**
     * Shifts the instant by a fixed num * 1000 ms and mutates this object, so in a zone with
     * daylight saving a day roll can move the wall-clock hour; returns this for chaining.
     */
    public Date rollSecs(long num) {
        long currentMilis = getTime();
        currentMilis += (num * 1000);
        setTime(currentMilis);
        return this;
    }

    /**
     * Rolls a copy instead of this; the copy is UTC because new Date(long) is.
     */
    public Date getRolledDate(int numDays) {
        Date result = new Date(getTime());
        result.rollDays(numDays);
        return result;
    }

    public Date tomorrow() {
        return getRolledDate(1);
    }

    public Date yesterday() {
        return getRolledDate(-1);

    }

    /**
     * m is 1-based; February asks isLeapYear, and anything outside 1-12 throws RuntimeException.
     */
    public static int getDaysInMonth(int m, int y) {
        int i = 0;
        switch (m) {
        case 1:
        case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12:
          i = 31;
          break;
        case 2:
          i = isLeapYear(y) ? 29 : 28;
          break;
        case 4:
        case 6:
        case 9:
        case 11:
          i = 30;
          break;
        default:
          throw new RuntimeException("No info for this month type (" + m + ")");
        }
        return i;
    }

    /**
     * Gregorian rule: 2000 and 2024 are leap years, 1900 is not.
     */
    private static boolean isLeapYear(int year) {
        return (year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0));
    }

    /**
     * Compares instants, not days, unlike equals.
     */
    public boolean before(Date that){
        return toCalendar().before(that.toCalendar());
    }
    /**
     * True for the same calendar day or any earlier instant, so a later time on the same day still
     * counts.
     */
    public boolean onOrBefore(Date that){
        return equals(that) || before(that);
    }
    public boolean after(Date that){
        return toCalendar().after(that.toCalendar());
    }
    public boolean onOrAfter(Date that){
        return equals(that) || after(that);
    }

    /**
     * Compares with the UTC day of the current instant.
     */
    public boolean isToday() {
  	  return new Date().equals(this);
    }
    public boolean isPast(){
      return getTime() < System.currentTimeMillis();
    }
    public boolean isFuture(){
      return getTime() > System.currentTimeMillis();
    }

    /**
     * Matches on day, month and year only, each read in its own calendar's zone, and ignores the
     * time; a non-Date argument throws ClassCastException inside, which is printed and gives
     * false.
     */
    @Override
    public boolean equals(Object thatObj) {
    	boolean z = false;
    	try {
        if (thatObj != null) {
          Date that = (Date) thatObj;
          if (this.getDay() == that.getDay() && this.getMonth() == that.getMonth() && this.getYear() == that.getYear())
          	z = true;
        }
      } catch (Exception e) {
      	e.printStackTrace();
      }
      
      return z;
    }
		public boolean equalsTime(Object thatObj) {
    	return equalsTime(thatObj,false);
		}
		/**
		 * Requires the same day first, then compares toTime text, so equality is to the minute (or
		 * second) as rendered in the default zone.
		 */
		public boolean equalsTime(Object thatObj,boolean includeSeconds) {
      boolean z = false;
      try {
      	if(this.equals(thatObj)){
          Date that = (Date) thatObj;
          z=toTime(includeSeconds).equals(that.toTime(includeSeconds));
      	}
      } catch (Exception e) {
      	e.printStackTrace();
      }
      
      return z;
    }
    

    /**
     * Uses only the fields equals compares; for valid dates month*32+day lies in 33..415 and the
     * next year starts 433 higher, so distinct days get distinct codes.
     */
    @Override
    public int hashCode(){
        return getYear() * 400 + getMonth() * 32 + getDay();
    }

    /**
     * Returns date string without time; without years it may return
     * "Today", "Tomorrow" or "Yesterday" instead.
     */
    public String toStringDate(boolean years){
      try {
        if (!years) {
          Date now = new Date();
          if (this.equals(now)) {
            return i18n("date.to");
          } else {
            // now is UTC and is stepped +1 and then -2 days from today to test for tomorrow and
            // yesterday.
            now.rollDays(1);
            if (this.equals(now))
              return i18n("date.tm");
            else {
              now.rollDays(-2);
              if (this.equals(now))
                return i18n("date.ye");
            }
          }
        }

        // Gives e.g. "Fr, 20 Jul", or "Fr, 20 Jul 2007" with years.
        String s = getShortDayName() + ", " + getDay() + " " + getMonthName();
        if (years)
          s+= " " + getYear();

        return s;
      } catch (Exception e) {
        e.printStackTrace();
        logger.error("Error in toString " + getDay() + "/" + getMonth() + "/" + getYear() + ": " + e.getMessage(), e);
        return "Error";
      }
    }
    public String toString() {
        return toString(true);
    }
    public String toString(boolean years) {
        String result = toStringDate(years);

        // Time is appended only when hour, minute or second is non-zero in the calendar's zone.
        if (hasTime()) {
          result += " - " + toTime(false);
        }

        return result;
    }

    public String toString(String format,boolean doToday) {
        // The instant is copied into a calendar in the application's zone, so the today, tomorrow
        // and yesterday checks compare local days.
        Date then = new Date(true);
        then.getCal().setTimeInMillis(this.cal.getTimeInMillis());
        if(doToday){
          Date now = new Date(true);
          if(then.equals(now))
              return i18n("date.to") + " " + toTime(false);
          else{
              now.rollDays(1);
              if(then.equals(now))
                  return i18n("date.tm");
              else{
                  now.rollDays(-2);
                  if(then.equals(now))
                      return i18n("date.ye");
              }
          }
        }
        // No zone is set on the formatter, so the text uses the JVM default zone.
        SimpleDateFormat f = new SimpleDateFormat(format);
        return f.format(then.toUtilDate());
    }

    public java.util.Date toUtilDate(){
        return new java.util.Date(getTime());
    }
    public Calendar toCalendar(){
        return cal;
    }
    public Calendar getCal(){
        return cal;
    }

	/**
	 * Formats in the default zone, unlike saveString, which formats in UTC.
	 */
	public String toTimestamp() {
		return toString(YYYY_MM_DD__HH_MM_SS, false);
	}
	/**
	 * Builds yyyy-MM-dd HH:mm:ss.SSS from UTC fields and leaves out the time when hasTime is
	 * false, even if milliseconds are non-zero.
	 */
	public String toTimestampMS() {
	  StringBuffer result = new StringBuffer();
	  result.append(getYear());
	  result.append("-");
	  result.append(pad2(getMonth()));
	  result.append("-");
	  result.append(pad2(getDay()));

	  if(this.hasTime()){
  	  result.append(" ");
	    result.append(pad2(cal.get(Calendar.HOUR_OF_DAY)));
	    result.append(":");
	    result.append(pad2(cal.get(Calendar.MINUTE)));
	    result.append(":");
	    result.append(pad2(cal.get(Calendar.SECOND)));
	    result.append(".");
	    result.append(pad3(cal.get(Calendar.MILLISECOND)));
	  }
    return result.toString();
   }
	public String toTimestampT() {
    return toString(YYYY_MM_DDTHH_MM, false);
 }
	private String pad2(int num){
	  return pad(num,2);
	}
	private String pad3(int num){
    return pad(num,3);
  }
	/**
	 * Prefixes zeros up to width pad, up to 4: pad(5,3) gives "005" and pad(42,2) gives "42";
	 * wider numbers are not cut.
	 */
	private String pad(int num,int pad){
    String result = "";
    if(pad>=2 && num < 10)
      result += "0";
    if(pad>=3 && num < 100)
      result += "0";
    if(pad>=4 && num < 1000)
      result += "0";
    return result  + num;
   }

	public String toFileDate() {
		return toString(YYYY_MM_DD_HH_MM_SS_MS, false);
	}

    /**
     * Milliseconds are not checked.
     */
    public boolean hasTime() {
      return cal.get(Calendar.HOUR_OF_DAY) != 0 || cal.get(Calendar.MINUTE) != 0 || cal.get(Calendar.SECOND) != 0;
  }

  /**
   * getLang returns "en", so h24 is false and the result is 12-hour with am/pm.
   */
  public String toTime(boolean seconds) {
    return toTime(seconds, !"en".equals(getLang()),":");
  }

  /**
   * Renders in the JVM default zone, not this calendar's. In 12-hour mode 0 shows as 12 and 13-23
   * as 1-11, unpadded, with am/pm from the original hour: 17:05 gives "5:05pm" and 0:30 gives
   * "12:30am". In 24-hour mode the hour is padded, so 9:05 with sep "." gives "09.05".
   */
  public String toTime(boolean seconds,boolean h24,String sep) {
    StringBuffer result = new StringBuffer();

    Calendar localCal = Calendar.getInstance();
    localCal.setTimeInMillis(this.cal.getTimeInMillis());

    int hour = localCal.get(Calendar.HOUR_OF_DAY);
    if (!h24) {
      if (hour == 0)
        hour = 12;
      else if (hour > 12)
        hour -= 12;
    }else if(hour<10)
      result.append(0);


    result.append(hour);

    result.append(sep);

    int min = localCal.get(Calendar.MINUTE);

    if (min < 10)
      result.append(0);

    result.append(min);

    if(seconds){
      result.append(sep);

      int secs = localCal.get(Calendar.SECOND);

      if (secs < 10)
        result.append(0);

      result.append(localCal.get(Calendar.SECOND));
    }

    if (!h24) {
        if (localCal.get(Calendar.HOUR_OF_DAY) < 12)
            result.append("am");
        else
            result.append("pm");
    }
    
    return result.toString();
  }

  /**
   * Millisecond lengths used by getDaysAgo and getHoursAgo.
   */
  static long MS_IN_MINUTE = 60 * 1000;
  static long MS_IN_HOUR = MS_IN_MINUTE * 60;
  static long MS_IN_DAY = MS_IN_HOUR * 24;

  /**
   * Whole 24-hour periods since this instant, truncated toward zero and negative for future dates:
   * 47 hours ago gives 1.
   */
  public int getDaysAgo() {
    Date now = new Date();
    
    long msDiff = (now.getTime() - this.getTime());
    int result = (int) (msDiff / MS_IN_DAY);
    
    return result;
}

  public int getHoursAgo() {
    Date now = new Date();
    
    long msDiff = (now.getTime() - this.getTime());
    int result = (int) (msDiff / MS_IN_HOUR);
    
    return result;
}

  /**
   * Future instants show only the time. Otherwise now steps back a day at a time until it shares
   * this date's UTC day or is no longer after it, with d counting steps. A d of 0 gives minutes or
   * hours (todayAgo) or "Today at", 1 gives "Yesterday at", 2 to 6 gives "d days ago", and 7 or
   * more the full date.
   */
  public String getAgo(boolean todayAgo,boolean showYear) {
    
    Date now = new Date();
    
    String s;
    if(this.after(now)){
      s = toTime(false);
    }else{
      int d = 0;
      if(!now.equals(this)){
          while(now.after(this) && !now.equals(this)){
              now.rollDays(-1);
              d++;
          }
      }
      if(d==0){
        if(todayAgo){
            // now is unchanged when d is 0, so this is whole minutes elapsed: 135 gives h 2 and
            // "2h 15m ago", and 40 gives "40m ago".
            int diff  = (int)((now.cal.getTime().getTime()/60000) - (cal.getTime().getTime()/60000));
            if(logger.isDebug())
              logger.trace("diff("+diff+") now("+now+") this("+this+")");
            int h = diff/60;
            if(h==0)
                s = i18n("date.hagom", ""+diff);
            else
                s = i18n("date.hago", new String[] {""+h,""+(diff-(h*60))});
        }else
          s = i18n("date.tago", toTime(false));
      }
      else if(d==1)
          s = i18n("date.yago",toTime(false));
      else if(d < 7)
          s = i18n("date.dago", ""+d);
      else
          s = toString(showYear);
    }

    return s;
  }

  public long getTime(){
    return cal.getTime().getTime();
  }
  
  /**
   * Sets the instant and keeps the calendar's zone.
   */
  public void setTime(long milis){
    cal.setTime(new java.util.Date(milis));
  }

  /**
   * Sets the time component of this date to the time described by the argument.
   * @param colonDelimited h:m:s
   * @return this object to allow chaining
   */
  public Date setTime(String colonDelimited){
    Time time = new Time(colonDelimited);
    setTime(time.getHours(),time.getMinutes(),time.getSeconds());
    return this;
  }
  
  public Date setTime(int h, int m){
    return setTime(h,m,0);
  }
  /**
   * Sets fields in the calendar's zone and leaves milliseconds as they were.
   */
  public Date setTime(int h, int m, int s){
    cal.set(Calendar.HOUR_OF_DAY, h);
    cal.set(Calendar.MINUTE, m);
    cal.set(Calendar.SECOND, s);
    return this;
  }

  /************************************************
   * I18N
   */
  private static Hashtable<String, String> props;

  private static String i18n(String key) {
	  return getEnglish().get(key);
  }
  private static String i18n(String key,String arg) {
	  return TextUtils.replace(i18n(key),"{0}",arg);
  }
	/**
	 * Replaces {0}, {1}, ... in order with the matching args.
	 */
	private static String i18n(String key,String[] args) {
		String result = i18n(key);
		for(int i=0;i<args.length;i++){
			String arg = args[i];
			result = TextUtils.replace(result,"{"+i+"}",arg);
		}
		return result;
	}

  /**
   * Fixed to "en", which drives 12-hour time in toTime and a Sunday week start.
   */
  private static String getLang() {
      return "en";
  }
	
  public static String getDateString(String key) {
      return getEnglish().get(key);
  }
	
  /**
   * Fills the shared table on the first call only; every i18n lookup and getDateString reads from
   * it, so each key getMonthName, getDayName, getShortDayName and the ago texts ask for must exist
   * here.
   */
  private static Hashtable<String, String> getEnglish() {
    if (props == null) {
      props = new Hashtable<String,String>();

      props.put("date.tm", "Tomorrow");
      props.put("date.to", "Today");
      props.put("date.ye", "Yesterday");

    	props.put("date.tago", "Today at {0}");
    	props.put("date.yago", "Yesterday at {0}");
    	props.put("date.dago", "{0} days ago");
    	props.put("date.hago", "{0}h {1}m ago");
    	props.put("date.hagom", "{0}m ago");
    	props.put("date.hagos", "{0}s ago");

      props.put("date.sun", "Sunday");
      props.put("date.mon", "Monday");
      props.put("date.tue", "Tuesday");
      props.put("date.wed", "Wednesday");
      props.put("date.thu", "Thursday");
      props.put("date.fri", "Friday");
      props.put("date.sat", "Saturday");

      props.put("date.su", "Su");
      props.put("date.mo", "Mo");
      props.put("date.tu", "Tu");
      props.put("date.we", "We");
      props.put("date.th", "Th");
      props.put("date.fr", "Fr");
      props.put("date.sa", "Sa");

      props.put("date.jan", "Jan");
      props.put("date.feb", "Feb");
      props.put("date.mar", "Mar");
      props.put("date.apr", "Apr");
      props.put("date.may", "May");
      props.put("date.jun", "Jun");
      props.put("date.jul", "Jul");
      props.put("date.aug", "Aug");
      props.put("date.sep", "Sep");
      props.put("date.oct", "Oct");
      props.put("date.nov", "Nov");
      props.put("date.dec", "Dec");
    }
    return props;
  }

/**
 * Absolute gap, so the order of the two dates does not matter.
 */
public long msDiff(Date that) {
	long msDiff = Math.abs(getTime() - that.getTime());
	
	return msDiff;}
/**
 * Absolute difference rounded to the nearest unit: 90 seconds apart gives secsDiff 90 and minsDiff
 * round(1.5) = 2.
 */
public int secsDiff(Date that) {
	long msDiff = Math.abs(getTime() - that.getTime());
	
	return Math.round(msDiff / 1000f);
}
public int minsDiff(Date that) {
	long msDiff = Math.abs(getTime() - that.getTime());
	
	return Math.round(msDiff / (1000f*60f));
}
/**
 * Positive when that is later than this, negative when earlier.
 */
public int minsDiffSigned(Date that) {
	long msDiff = that.getTime() - getTime();
	
	return Math.round(msDiff / (1000f*60f));
}

public int hoursDiff(Date that) {
	long msDiff = Math.abs(getTime() - that.getTime());
	
	return Math.round(msDiff / (1000f*60f*60f));
}

}
