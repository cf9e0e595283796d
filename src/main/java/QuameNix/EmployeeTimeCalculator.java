package QuameNix;

import MelneTro.BreakInfo;
import MelneTro.Employee;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class EmployeeTimeCalculator
{
    /**
     * Returns the paid, un-cancelled time entries and writes daily, weekly and pay-period totals
     * and overtime onto those same TimeDetail objects. Entries must be ordered by clock-in time,
     * because the day and week cycles only move forward.
     */
    public ArrayList getPaidTimeAndOvertime(Employee employee, PayPeriodInfo payPeriodInfo, ArrayList breaksList)
    {
        ArrayList paidTimes = new ArrayList();
        // For example, 14 days is 1,209,600,000 ms and 40 hours before overtime is 144,000,000 ms.
        long maxPeriodMillis = ((long)payPeriodInfo.periodDuration)*24*60*60*1000;
        long weeklyHoursMillis = ((long)payPeriodInfo.hoursBeforeOT)*60*60*1000;

        // This overwrites periodStart on the caller's PayPeriodInfo with periodEnd minus the
        // period length.
        payPeriodInfo.periodStart = new Timestamp(payPeriodInfo.periodEnd.getTime() - maxPeriodMillis);

        // Set up the day cycle, starting one day after the period start
        GregorianCalendar calendar = (GregorianCalendar)Calendar.getInstance();
        calendar.setTime(payPeriodInfo.periodStart);
        // Adding to DAY_OF_WEEK moves the date by whole days and rolls over into later weeks and
        // months.
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        Timestamp dayCycleStart = new Timestamp(calendar.getTime().getTime());

        // Convert the week end day to a number
        int weekEndDayNumber;
        // Numbers follow Calendar.DAY_OF_WEEK, from Sunday = 1 to Saturday = 7. A missing or
        // unrecognised name gives 0, so addDays becomes 8 - day.
        if (payPeriodInfo.weekEndDay != null && !payPeriodInfo.weekEndDay.isEmpty())
        {
            weekEndDayNumber = 0;
            if (payPeriodInfo.weekEndDay.equalsIgnoreCase("Sunday"))
                weekEndDayNumber = 1;
            else if (payPeriodInfo.weekEndDay.equalsIgnoreCase("Monday"))
                weekEndDayNumber = 2;
            else if (payPeriodInfo.weekEndDay.equalsIgnoreCase("Tuesday"))
                weekEndDayNumber = 3;
            else if (payPeriodInfo.weekEndDay.equalsIgnoreCase("Wednesday"))
                weekEndDayNumber = 4;
            else if (payPeriodInfo.weekEndDay.equalsIgnoreCase("Thursday"))
                weekEndDayNumber = 5;
            else if (payPeriodInfo.weekEndDay.equalsIgnoreCase("Friday"))
                weekEndDayNumber = 6;
            else if (payPeriodInfo.weekEndDay.equalsIgnoreCase("Saturday"))
                weekEndDayNumber = 7;
        }
        else
            weekEndDayNumber = 0;

        int addDays;
        // For example, a Monday start gives day = 3 (Tuesday); with a Friday week end (6), addDays
        // = 4, which lands on Friday.
        if (day < weekEndDayNumber)
            addDays = weekEndDayNumber - day + 1;
        else if (day > weekEndDayNumber)
            addDays = weekEndDayNumber + (7 - day) + 1;
        else  // we are equal
            addDays = 1;

        // Set up the week cycle, aligned to the configured week end day
        calendar.setTime(payPeriodInfo.periodStart);
        calendar.add(Calendar.DAY_OF_WEEK, addDays);
        Timestamp weekCycleStart = new Timestamp(calendar.getTime().getTime());

        // Only use the un-cancelled timecards for paid breaks
        int timesCount = employee.times.size();
        for (int n = 0; n < timesCount; n++)
        {
            TimeDetail time = (TimeDetail)employee.times.get(n);
            if (time.in == null || time.canceled)
                continue;
            boolean isPay = true;
            // A break type with no match in breaksList, or a null breaksList, leaves the entry
            // counted as paid.
            if (time.breakTypeId > 0 && breaksList != null)
            {
                int breaksCount = breaksList.size();
                for (int m = 0; m < breaksCount; m++)
                {
                    BreakInfo breakItem = (BreakInfo)breaksList.get(m);
                    if (breakItem.id == time.breakTypeId)
                    {
                        isPay = breakItem.isPaid;
                        break;
                    }
                }
            }

            // Only include paid breaks
            if (isPay)
                paidTimes.add(time);
        }

        // Now, loop through the recorded times and add them up
        int periodsCount = paidTimes.size();
        long periodRunningTotal = 0;
        long dayTotal = 0;
        boolean dayChange = false;
        long weektotal = 0L;
        boolean weekChange = false;
        long periodTotal = 0;
        boolean periodChange = false;

        for (int n = 0; n < periodsCount; n++)
        {
            TimeDetail time = (TimeDetail)paidTimes.get(n);

            // First see if we are over the day cycle and save off the day total
            while (time.in.getTime() > dayCycleStart.getTime())
            {
                // Advance the day cycle
                calendar.setTime(dayCycleStart);
                calendar.add(Calendar.DAY_OF_WEEK, 1);
                dayCycleStart = new Timestamp(calendar.getTime().getTime());
                // See if the day cycle start is after the week cycle end
                if (dayCycleStart.getTime() > weekCycleStart.getTime())
                {
                    // Advance the week cycle
                    calendar.setTime(weekCycleStart);
                    calendar.add(Calendar.DAY_OF_WEEK, 7);
                    weekCycleStart = new Timestamp(calendar.getTime().getTime());
                }
            }

            // If we get here, then this item has to be added in to the current cycle
            dayTotal += time.total;
            weektotal += time.total;
            periodRunningTotal += time.total;

            // See if we are at the end of a cycle
            if (n < periodsCount - 1)  // If we are not at the end
            {
                // If the next item belongs in the next cycle then we have to save the current totals
                TimeDetail nextTime = (TimeDetail)paidTimes.get(n+1);
                // Looking ahead at the next entry decides whether this entry closes the day or
                // week. The last entry closes the day, week and period.
                if (nextTime.in.getTime() > dayCycleStart.getTime())
                    dayChange = true;
                if (nextTime.in.getTime() > weekCycleStart.getTime())
                    weekChange = true;
            }
            else
            {
                dayChange = true;
                weekChange = true;
                periodChange = true;
            }

            // If this is a day change, then save the day totals and reset
            // for the next day
            if (dayChange)
            {
                // The day's totals are stored on the entry that closes the day.
                time.dailyTotal = dayTotal;

                // Save off the daily overtime
                if (employee.overtimeOver8 && dayTotal > 8*3600000)     // 8 hours in millis
                {
                    long dailyOTMillis = dayTotal - (8*3600000);
                    time.dailyOvertime = dailyOTMillis;
                    periodTotal += dailyOTMillis;
                }

                // Advance the day cycle to the next day
                calendar.setTime(dayCycleStart);
                calendar.add(Calendar.DAY_OF_WEEK, 1);
                dayCycleStart = new Timestamp(calendar.getTime().getTime());

                // Reset the tracking variables
                dayTotal = 0;
                dayChange = false;
            }

            // See if this is a week end
            if (weekChange)
            {
                time.weeklyTotal = weektotal;

                // Save off the weekly overtime if applicable
                if (!employee.overtimeOver8 && weektotal > weeklyHoursMillis)
                {
                    long weeklyOTMillis = weektotal - weeklyHoursMillis;
                    time.weeklyOvertime = weeklyOTMillis;
                    periodTotal += weeklyOTMillis;
                }

                // Advance the week cycle to the next week
                calendar.setTime(weekCycleStart);
                calendar.add(Calendar.DAY_OF_WEEK, 7);
                weekCycleStart = new Timestamp(calendar.getTime().getTime());

                // Reset the tracking variables
                weektotal = 0;
                weekChange = false;
            }

            // Save off the pay period running total
            if (periodChange)
            {
                // Only the last entry gets the period totals, because periodChange is set only
                // there.
                time.payPeriodTotal = periodRunningTotal;
                time.payPeriodOvertime = periodTotal;
            }
        }

        return paidTimes;
    }
}
