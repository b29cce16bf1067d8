/*
 * Static Gregorian helpers: month lengths with a February leap rule, the weekday of a month's
 * first day, a console month grid, and java.util.Calendar lookups for a week or for a date shifted
 * by some days. getStartDay builds on getDays, and its result is the nStartDay that printMonth
 * expects.
 */
package com.android.calendarcommon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Sun
{
    static int[] nDaysList = new int[] {31,28,31,30,31,30,31,31,30,31,30,31};    
    
    /**
     * m is 1-based; outside February it must be 1 to 12 to index nDaysList.
     */
    public static int getDays(int y, int m)
    {
        if(m == 2)
        {
            if(((y%4==0)&&(y%100!=0))||(y%400==0))
                return 29;
            else
                return 28;
        }
        else
            return nDaysList[m-1];
    }
    
    /**
     * y * 365 plus the leap years before y equals the days before year y plus 365, and 365 % 7 is
     * 1. So the result is the weekday of day 1 of month m, with 0 for Sunday through 6 for
     * Saturday. For example, y = 1, m = 1 gives 1, a Monday.
     */
    public static int getStartDay(int y, int m)
    {
        int nDays = 0;
        
        nDays += y * 365;
        nDays += (y-1)/4;
        nDays -= (y-1)/100;
        nDays += (y-1)/400;
        
        for (int i=1; i<m; i++)
        {
            nDays += getDays(y, i);
        }
        
        return (nDays %7);
    }
    
    /**
     * x counts the columns written, and a line ends after the seventh. The width of each cell is
     * fixed at four characters.
     */
    static void printMonth(int y, int m, int nDays, int nStartDay)
    {
        int x=0;
        
        for(int i=0; i<nStartDay; i++)
        {
            System.out.print("    ");
            x++;
        }
        
        for(int n=1;n<=nDays;n++, x++)
        {
            if (n<10)
                System.out.print("  "+n+" ");
            else
                System.out.print(" "+n+" ");               
            
            if(x==6)
            {
                System.out.println();
                // Set to -1 because the loop's x++ runs next, so the new row starts at column 0.
                x=-1;
            }
        }
    }

    // the seven days, Sunday first, of the week containing the given date
    public static List<List<Integer>> week_days(int year,int month,int day)
        {

            // Uses the default time zone and locale, and set leaves the time of day unchanged.
            // month-1 converts to Calendar's zero-based months.
            Calendar cal = Calendar.getInstance();

            cal.set(year, month-1, day);

            List<Integer> years = new ArrayList<Integer>();
            List<Integer> months= new ArrayList<Integer>();
            List<Integer> days= new ArrayList<Integer>();
            List<Integer> weeks= new ArrayList<Integer>();

            // Steps back DAY_OF_WEEK minus 1 days so that cal sits on the week's Sunday.
            switch (cal.get(Calendar.DAY_OF_WEEK))
            {
                case Calendar.SUNDAY:
                    cal.add(Calendar.DATE,0);
                    break;
                case Calendar.MONDAY:
                    cal.add(Calendar.DATE,-1);
                    break;
                case Calendar.TUESDAY:
                    cal.add(Calendar.DATE,-2);
                    break;
                case Calendar.WEDNESDAY:
                    cal.add(Calendar.DATE,-3);
                    break;
                case Calendar.THURSDAY:
                    cal.add(Calendar.DATE,-4);
                    break;
                case Calendar.FRIDAY:
                    cal.add(Calendar.DATE,-5);
                    break;
                case Calendar.SATURDAY:
                    cal.add(Calendar.DATE,-6);
                    break;
            }

            for(int i=0;i<7;i++)
            {

                years.add(cal.get(Calendar.YEAR));
                months.add(cal.get(Calendar.MONTH)+1);
                days.add(cal.get(Calendar.DAY_OF_MONTH));
                weeks.add(cal.get(Calendar.WEEK_OF_MONTH));
                cal.add(Calendar.DATE, 1);
            }
            // Holds four parallel lists of seven entries: years, 1-based months, days and
            // WEEK_OF_MONTH values. The last depends on the default locale's week rules.
            List<List<Integer>> result = new ArrayList<List<Integer>>();
            result.add(years);
            result.add(months);
            result.add(days);
            result.add(weeks);
            return result;

        }

    //add the next date
    public static List<Integer> getnextday(int year,int month,int day,int date)
    {
        Calendar cal = Calendar.getInstance();

        cal.set(year, month-1, day);

        // add carries into month and year, so month 1 day 31 plus 1 gives month 2 day 1; a
        // negative date steps backwards.
        cal.add(Calendar.DATE,date);

        List<Integer> result = new ArrayList<Integer>();

        result.add(cal.get(Calendar.YEAR));

        result.add(cal.get(Calendar.MONTH)+1);

        result.add(cal.get(Calendar.DAY_OF_MONTH));

        return result;
    }

    //add the pre date
    public static List<Integer> getpreday(int year,int month,int day,int date)
    {
        Calendar cal = Calendar.getInstance();

        cal.set(year, month-1, day);

        cal.add(Calendar.DATE,-date);

        List<Integer> result = new ArrayList<Integer>();

        result.add(cal.get(Calendar.YEAR));

        result.add(cal.get(Calendar.MONTH)+1);

        result.add(cal.get(Calendar.DAY_OF_MONTH));

        return result;

    }
    

}
