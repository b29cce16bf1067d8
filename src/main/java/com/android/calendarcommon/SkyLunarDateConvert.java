/*
 * Converts a SkyLunarDate between its solar (Gregorian) fields and its lunar fields through one
 * running day count. getPassedSolarDays counts solar days from the start of 1601, where the first
 * day of that year is day 1. The lunar count starts at BASE_PASSED, adds the g_daysAccm entry of
 * the previous year offset, then adds month lengths from SkyLunarTable configurations, counting
 * both twins of a month that has a leap twin. convertDate picks the direction, and the chosen
 * converter writes its result into the same object. Checks made through junit Assert throw
 * AssertionFailedError instead of returning false.
 */
package com.android.calendarcommon;

import android.util.Log;

import junit.framework.Assert;

/**
 * This class make more complatable with the class, Calendar.
 * But this not intended to make extended class of calendar
 */

public class SkyLunarDateConvert
{
	final static int SOLAR_BASE_YEAR = 1601;
	final static int SOLAR_MAX_YEAR = 4600;

	/**
	 * Offset between the two counts: convert_SolarToLunar subtracts it and convert_LunarToSolar
	 * starts from it.
	 */
	final static int BASE_PASSED = 87680;

	private static byte solarDays[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31,
			30, 31 };

	// Defined Variable
	static private int g_daysAccm[] = { 383, 737, 1121, 1476, 1830, 2214,
			2569, 2923, 3307, 3661, 4045, 4399, 4754, 5138, 5492, 5847, 6231,
			6585, 6939, 7323, 7677, 8061, 8416, 8770, 9154, 9509, 9863, 10246,
			10600, 10984, 11339, 11694, 12078, 12432, 12786, 13170, 13524,
			13878, 14262, 14617, 15001, 15356, 15710, 16094, 16448, 16802,
			17186, 17540, 17895, 18279, 18634, 19018, 19372, 19726, 20109,
			20464, 20818, 21202, 21557, 21941, 22295, 22650, 23033, 23387,
			23742, 24126, 24480, 24835, 25219, 25573, 25957, 26311, 26665,
			27049, 27404, 27758, 28142, 28497, 28881, 29235, 29589, 29973,
			30327, 30681, 31066, 31420, 31775, 32159, 32513, 32896, 33250,
			33605, 33989, 34344, 34698, 35082, 35436, 35820, 36174, 36528,
			36912, 37267, 37622, 38006, 38360, 38714, 39098, 39452, 39836,
			40190, 40545, 40929, 41284, 41638, 42022, 42376, 42760, 43114,
			43468, 43852, 44207, 44561, 44945, 45300, 45653, 46037, 46392,
			46776, 47130, 47485, 47869, 48223, 48577, 48961, 49315, 49699,
			50053, 50408, 50792, 51147, 51501, 51885, 52239, 52623, 52977,
			53331, 53716, 54070, 54425, 54809, 55163, 55517, 55900, 56255,
			56639, 56994, 57348, 57732, 58086, 58440, 58824, 59178, 59533,
			59917, 60271, 60656, 61010, 61364, 61748, 62102, 62456, 62840,
			63195, 63579, 63933, 64288, 64672, 65026, 65380, 65764, 66118,
			66473, 66857, 67211, 67595, 67950, 68304, 68687, 69042, 69396,
			69780, 70135, 70519, 70873, 71227, 71611, 71965, 72319, 72703,
			73058, 73413, 73797, 74151, 74535, 74889, 75243, 75627, 75981,
			76336, 76720, 77075, 77459, 77813, 78167, 78550, 78905, 79259,
			79643, 79998, 80353, 80736, 81090, 81474, 81828, 82183, 82567,
			82921, 83276, 83660, 84014, 84398, 84752, 85106, 85490, 85845,
			86199, 86583, 86938, 87292, 87676, 88030, 88414, 88768, 89123,
			89507, 89861, 90216, 90600, 90953, 91337, 91691, 92046, 92430,
			92785, 93139, 93523, 93877, 94231, 94615 };

	/**
	 * Logs and returns false for years outside the lunar table range. Solar input is also rejected
	 * in January of the base year before day 23, while lunar input is checked by year only.
	 */
	private static boolean checkValidToConvert(short nYear, byte nMonth,
			byte nDay, boolean isSolar)
	{
		boolean ret = false;

		if (isSolar)
		{
			if (nYear < SkyLunarDate.LUNAR_BASE_YEAR
					|| nYear > SkyLunarDate.LUNAR_MAX_YEAR)
			{
				Log.e("XLunarDate", "Input date" + nYear + "/" + nMonth + "/"
						+ nDay);
				Log.e("XLunarDate",
						"The valid date : 1841/1/23 ~ 2099/12/31");
				return ret;
			}
			else if (nYear == SkyLunarDate.LUNAR_BASE_YEAR && nMonth == 1
					&& nDay < 23)
			{
				Log.e("XLunarDate", "Input date" + nYear + "/" + nMonth + "/"
						+ nDay);
				Log.e("XLunarDate",
						"less than the valid Date : 1841/1/23 ~ 2099/12/31");
				return ret;
			}
		}
		else
		{
			if (nYear < SkyLunarDate.LUNAR_BASE_YEAR
					|| nYear > SkyLunarDate.LUNAR_MAX_YEAR)
			{
				Log.e("XLunarDate", "Input date" + nYear + "/" + nMonth + "/"
						+ nDay);
				Log.e("XLunarDate",
						"The valid date : 1841/1/23 ~ 2099/12/31");
				return ret;
			}
		}

		return true;
	}

	/**
	 * isValidDay
	 *
	 * @param year
	 *            Year
	 * @param month
	 *            Month
	 * @param day
	 *            Day
	 * @param isSolar
	 *            Solar or Lunar
	 *
	 * @return true or false
	 *
	 **/
	static boolean isValidDay(short year, byte month, byte day,
			boolean isSolar, boolean isLeapMonth)
	{
		Assert.assertTrue("Invalid Year(1601 ~ 4600) : " + year,
				year > SOLAR_BASE_YEAR && year < SOLAR_MAX_YEAR);
		Assert.assertTrue("Invalid Month(1 ~ 12) : " + month, month > 0
				&& month < 13);
		Assert.assertTrue("Invalid Day(1~31) : " + day,
				day > 0 && day < 32);

		// A length of 0, which a leap request on a configuration getDaysOfMonth does not map
		// yields, makes every day invalid.
		int dayOfMonth = getDaysOfMonth(year, month, isSolar, isLeapMonth);

		if (dayOfMonth == 0)
			return false;

		return (day <= dayOfMonth) ? true : false;
	}

	/**
	 *
	 * Returns the days of month
	 *
	 * @param year
	 *            Year
	 * @param month
	 *            Month
	 * @param isSolar
	 *            Solar or Lunar
	 *
	 * @return Day Count
	 *
	 **/
	private static byte getDaysOfMonth(short year, byte month,
			boolean isSolar, boolean isLeapMonth)
	{
		byte ret = 0;

		Assert.assertTrue("Invalid Year(1601 ~ 4600) : " + year, year >= SOLAR_BASE_YEAR
				&& year <= SOLAR_MAX_YEAR);
		Assert.assertTrue("Invalid Month(1 ~ 12) : " + month, month > 0
				&& month < 13);

		if (isSolar)
		{
			ret = solarDays[month - 1];
			if (month == 2)
			{
				if ((year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0)))
					ret++;
			}
		}
		else
		{
			Assert.assertTrue("Invalid Lunar Year(1841 ~ 2099) : " + year,
					year >= SkyLunarDate.LUNAR_BASE_YEAR
							&& year <= SkyLunarDate.LUNAR_MAX_YEAR);
			byte config = 0;
			// The row is the year offset from LUNAR_BASE_YEAR and the column is the zero-based
			// month, so year 1841 month 1 reads row 0, column 0.
			config = SkyLunarTable.getLunarTable(
					(short) (year - SkyLunarDate.LUNAR_BASE_YEAR),
					(byte) (month - 1));
			if (isLeapMonth && (config <= 2))
				Assert.assertTrue("That is not LeapMonth year/month : " + year
						+ "/" + month, false);

			// Normal twin: configs 1, 3 and 4 give 29 days, and any other value gives 30.
			if (!(isLeapMonth)) // if is not a leap month
			{
				switch (config)
				{
					case 1:
					case 3:
					case 4:
						ret = 29;
						break;
					default:
						ret = 30;
						break;
				}
			}
			else
			{
				// Leap twin: configs 3 and 5 give 29 days, and 4 and 6 give 30. The assert above
				// has already thrown for configs up to 2, and any larger unmapped value leaves 0.
				switch (config)
				{
					case 3:
					case 5:
						ret = 29;
						break;
					case 4:
					case 6:
						ret = 30;
						break;
				}
			}
		}

		return ret;
	}

	/**
	*
	* checkValidDate
	*
	*
	* @param year
	*            Year
	* @param month
	*            Month
	* @param day
	*            Day
	* @param isSolar
	*            Solar or Lunar
	*
	* @return true or false
	*
	**/
	private static boolean checkValidDate(short year, byte month, byte day,
			boolean isSolar, boolean isLeapMonth)
	{
		boolean bRet = false;

		// Check valid Date range
		if (!checkValidToConvert(year, month, day, isSolar))
		{
			// A failed check throws here, so callers see an exception rather than false.
			Assert.assertTrue(false);
			return bRet;
		}

		// Check valid date for leap month
		if (!isValidDay(year, month, day, isSolar, isLeapMonth))
		{
			Assert.assertTrue(false);
			return bRet;
		}

		bRet = true;
		return bRet;
	}

	/**
	 *
	 * getPassedSolarDays
	 * Days passed since the start of 1601
	 *
	 * @param year
	 *            Year
	 * @param month
	 *            Month
	 * @param day
	 *            Day
	 *
	 * @return Days passed since 1601, or -1 for an invalid day
	 *
	 **/
	private static int getPassedSolarDays(short year, byte month, byte day)
	{
		int ret = -1;

		Assert.assertTrue("Invalid Year(1601 ~ 4600) : " + year, year >= SOLAR_BASE_YEAR
				&& year <= SOLAR_MAX_YEAR);

		if (!isValidDay(year, month, day, true, false))
			return ret;

		// Days in the whole years since 1601, plus one per leap year among them, counted from 1601
		// so that 1604 is the first. For example, year 1602, month 1, day 1 gives 365 + 0 + 1 =
		// 366.
		ret = (year - SOLAR_BASE_YEAR) * 365 + ((year - SOLAR_BASE_YEAR) / 4)
				- ((year - SOLAR_BASE_YEAR) / 100)
				+ ((year - SOLAR_BASE_YEAR) / 400);

		for (byte i = 1; i < month; i++)
			ret += getDaysOfMonth(year, i, true, false);

		ret += day;

		return ret;
	}

	/**
	 *
	 * convert_SolarToLunar
	 * Solar to Lunar
	 *
	 * @param date
	 *            Solar Data
	 *
	 * @return Success or Failure
	 *
	 **/
	private static boolean convert_SolarToLunar(SkyLunarDate date)
	{
		boolean result = false;

		if (!checkValidDate(date.solarYear, date.solarMonth, date.solarDay,
				true, false))
			return result;

		// get the passed solar days
		int passed = getPassedSolarDays(date.solarYear, date.solarMonth,
				date.solarDay);

		if (passed == -1)
			return result;

		// From here passed is on the same scale that convert_LunarToSolar builds up from
		// BASE_PASSED.
		passed = passed - BASE_PASSED; // 87680.
		// Searches down from the highest year offset for the last g_daysAccm entry below passed
		// and subtracts it, which leaves the days into that year. If no entry is below passed,
		// lyear ends at 0 and passed is unchanged.
		short lyear = 259;
		for (; lyear != 0; lyear--)
		{
			if (passed > g_daysAccm[lyear - 1])
			{
				passed -= g_daysAccm[lyear - 1];
				break;
			}
		}

		byte i = 0;
		byte lday = 0;
		byte lunarConfig = 0;
		// isToggleLeap is true while on a month's normal twin. After the normal twin of a month
		// configured above 2 it turns false and i is decremented, so the next pass reads the same
		// month as its leap twin. For example, config 4 spends 29 days on the normal pass and 30
		// on the leap pass.
		boolean isToggleLeap = true;
		boolean leap = false;
		// a month with a leap month is visited twice: first normal, then leap
		for (i = 0; ; i++)
		{
			lunarConfig = SkyLunarTable.getLunarTable(lyear, i);
			lday = getDaysOfMonth((short) (lyear + SkyLunarDate.LUNAR_BASE_YEAR),
					(byte) (i + 1), false, !isToggleLeap);

			if ((!isToggleLeap) && (lunarConfig > 2))
				leap = true;
			else
				leap = false;

			if (passed <= lday)
			{
				lday = (byte) (passed);
				date.lunarYear = (short) (lyear + SkyLunarDate.LUNAR_BASE_YEAR);
				date.lunarMonth = (byte) (i + 1);
				date.lunarDay = lday;
				date.isLeapMonth = leap;
				break;
			}

			passed -= lday;

			if ((lunarConfig > 2) && (isToggleLeap))
			{
				isToggleLeap = false;
				i--;
			}
			else
				isToggleLeap = true;
		}

		return true;
	}

	/**
	 *
	 * Lunar to Solar
	 *
	 * @brief Convert Lunar to Solar
	 *
	 * @param date
	 *            Lunar Data
	 *
	 * @return Success or Failure
	 *
	 */
	private static boolean convert_LunarToSolar(SkyLunarDate date)
	{
		boolean result = true;

		// check passed days from year 0 in Lunar
		short lyear = (short) (date.lunarYear - SkyLunarDate.LUNAR_BASE_YEAR);
		byte i = 0;
		byte lday = 0;
		byte lsm = 0;
		byte lunarConfig = 0;
		// Start of this lunar year's count: BASE_PASSED, plus the g_daysAccm entry of the previous
		// offset unless this is the first year.
		int passed = BASE_PASSED;
		int temp = 0;
		if (lyear != 0)
			passed += g_daysAccm[lyear - 1];

		for (i = 0; i < date.lunarMonth - 1; i++)
		{
			lunarConfig = SkyLunarTable.getLunarTable(lyear, i);
			// Months before lunarMonth. Configs 3 to 6 add both twins, so config 4 adds 29 + 30 =
			// 59, and an unmapped value adds nothing.
			switch (lunarConfig)
			{
				case 1:
					passed += 29;
					break;
				case 2:
					passed += 30;
					break;
				case 3:
					passed += 58;
					break;
				case 4:
				case 5:
					passed += 59;
					break;
				case 6:
					passed += 60;
					break;
				default:
					break;
			}
		}

		// check if is leap month
		lsm = (byte) (date.lunarMonth - 1);
		// A leap-twin date follows the normal twin of the same number, so that twin's length is
		// added, matching getDaysOfMonth.
		if (date.isLeapMonth)
		{
			switch (SkyLunarTable.getLunarTable(lyear, lsm))
			{
				case 3:
				case 4:
					passed += 29;
					break;
				case 5:
				case 6:
					passed += 30;
					break;
				default:
					break;
			}
		}

		// Add the lunar date, and get the solar date(roughly)
		passed += date.lunarDay;

		// The estimate is only a start. The loop moves lyear one year at a time until passed falls
		// inside it, then reduces passed to the day of that year. For example, passed 366 first
		// gives 1603. The end of 1603 (1095) and the start of 1603 (731) both lie after 366, so
		// lyear drops to 1602. Its first day is 366, and subtracting 365 for 1601 leaves day 1.
		lyear = (short) ((passed / 365) + SOLAR_BASE_YEAR + 1);

		while (true)
		{
			Assert.assertTrue(lyear >= SOLAR_BASE_YEAR && lyear <= SOLAR_MAX_YEAR);
			temp = getPassedSolarDays(lyear, (byte) 12, (byte) 31);

			if (passed == temp)
			{
				Assert.assertTrue((lyear - 1) >= SOLAR_BASE_YEAR && (lyear - 1) <= SOLAR_MAX_YEAR);
				passed -= getPassedSolarDays((short) (lyear - 1), (byte) 12,
						(byte) 31);
				break;
			}
			else if (passed > temp)
			{
				// passed lies past the end of lyear, and it belongs to the next year when the
				// excess is at most that year's length.
				int days_of_year = 365;
				lyear++;
				if ((lyear % 4 == 0) && ((lyear % 100 != 0) || (lyear % 400 == 0)))
					days_of_year = 366;
				if (passed - temp > days_of_year)
					continue;
				else
				{
					Assert.assertTrue((lyear - 1) >= SOLAR_BASE_YEAR
							&& (lyear - 1) <= SOLAR_MAX_YEAR);
					passed -= getPassedSolarDays((short) (lyear - 1),
							(byte) 12, (byte) 31);
					break;
				}
			}
			else
			{
				Assert.assertTrue(lyear >= SOLAR_BASE_YEAR && lyear <= SOLAR_MAX_YEAR);

				temp = getPassedSolarDays(lyear, (byte) 1, (byte) 1);

				if (temp > passed)
				{
					lyear--;
					continue;
				}
				else
				{
					Assert.assertTrue((lyear - 1) >= SOLAR_BASE_YEAR
							&& (lyear - 1) <= SOLAR_MAX_YEAR);
					passed -= getPassedSolarDays((short) (lyear - 1),
							(byte) 12, (byte) 31);
					break;
				}
			}
		}

		lday = 0;
		// Subtracts solar month lengths until the remainder fits, which leaves i as the month and
		// lday as the day.
		for (i = 1; i <= 12; i++)
		{
			lday = getDaysOfMonth(lyear, i, true, false);

			if (passed <= lday)
			{
				lday = (byte) (passed);
				break;
			}
			else
				passed -= lday;
		}
		lsm = i;

		// The solar fields are written only for a real day; otherwise they keep their old values
		// and false is returned.
		if (!isValidDay(lyear, lsm, lday, true, false))
		{
			result = false;
		}
		else
		{
			date.solarYear = lyear;
			date.solarMonth = lsm;
			date.solarDay = lday;
		}

		return result;
	}

	/**
	 * True reads the solar fields and fills the lunar ones, and false does the reverse; returns
	 * the converter's success flag.
	 */
	public static boolean convertDate(SkyLunarDate date, boolean toLunar) {
		//if flag is set, convert s to l
		//else, convert l to s
		boolean result = false;
		if(toLunar)
			result = convert_SolarToLunar(date);
		else
			result = convert_LunarToSolar(date);
		return result;
	}
}
