/*
 * Tests the time clock on a new US test database, reached through a ServerCore proxy that passes
 * on the database's connection and path and collects whatever the clock raises. Each test builds a
 * clock with openClock and, where times are kept, moves the stored pay period end to a day from
 * now first. The tests then clock an employee in and out, save employees that carry time cards, or
 * save one card with a sent stamp, and read the results back. Every test ends by asserting that
 * nothing was raised.
 */
package ElbeVel;

import static org.junit.Assert.*;

import DraneRel.POSDataSQLite;
import DraneRel.TestDatabase;
import MelneTro.Employee;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;
import MilaRa.ServerCore;

import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The time clock on the SQLite driver, on the tables the POS database creates for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ElbeVelSQLiteTest {

    /** The time clock on a new US database; what it raises goes into raised. */
    static ElbeVel openClock(Vector<Object> raised) throws Exception {
        POSDataSQLite data = TestDatabase.open("US");
        // The proxy answers only three methods by name; every other call returns false if its
        // return type is boolean and null otherwise.
        ServerCore core = (ServerCore) Proxy.newProxyInstance(ServerCore.class.getClassLoader(),
                new Class[] { ServerCore.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDatabaseConnection": return data.getDatabaseConnection();
                        case "getDatabasePath": return data.getDatabasePath();
                        // The first argument of each raiseException call is kept so that a test
                        // can assert the vector is still empty, printing its contents if it is
                        // not.
                        case "raiseException": raised.add(args[0]); return null;
                    }
                    return method.getReturnType() == boolean.class ? (Object) false : null;
                });
        ElbeVel clock = new ElbeVel();
        Hashtable settings = new Hashtable();
        settings.put("path", "");
        settings.put("dbDriver", "SQLite");
        // The clock is handed the proxy as its core, along with an empty path and the SQLite
        // driver name.
        clock.initialize(core, settings);
        return clock;
    }

    @Test
    public void clocksAnEmployeeInAndOut() throws Exception {
        Vector<Object> raised = new Vector<Object>();
        ElbeVel clock = openClock(raised);

        Employee employee = new Employee();
        employee.id = "E1";
        employee.accountingId = "E1";
        employee.name = "Ann";
        employee.payLevel1 = "Regular";
        clock.updateEmployee(employee);
        PayPeriodInfo period = clock.getPayPeriodInfo();
        // A new database starts with a pay period ending on 2015-01-01 and lasting 14.
        assertTrue(period.periodEnd.toString().startsWith("2015-01-01"));
        assertEquals(14, period.periodDuration);
        // 86400000 ms is 24 hours, so the saved period now ends a day from now.
        period.periodEnd = new Timestamp(System.currentTimeMillis() + 86400000L);
        clock.savePayPeriod(period);

        // The lower bound is set a minute back so that the clock-in stamp made by the next call is
        // strictly after it.
        Timestamp before = new Timestamp(System.currentTimeMillis() - 60000);
        assertTrue(clock.setEmployeeClockIn("E1", 1, 0));
        assertTrue(clock.getEmployeeInfo("E1").isClockedIn);
        Timestamp in = clock.getClockInTime("E1", 1);
        assertTrue(in.after(before));
        // getEmployeePeriodDetail fills employee.times, and its first card must start at the
        // stored clock-in time.
        clock.getEmployeePeriodDetail(employee);
        assertEquals(in, ((TimeDetail) employee.times.get(0)).in);

        assertTrue(clock.setEmployeeClockOut("E1"));
        assertFalse(clock.getEmployeeInfo("E1").isClockedIn);
        // Once the employee is clocked out, no clock-in time is returned.
        assertNull(clock.getClockInTime("E1", 1));
        // The range runs from a minute before the clock-in to a minute from now, so it takes in
        // the whole card.
        ArrayList worked = clock.getEmployeesTimeFromDateRange(before, new Timestamp(System.currentTimeMillis() + 60000));
        TimeDetail card = (TimeDetail) ((Employee) worked.get(0)).times.get(0);
        assertEquals(in, card.in);
        // The out stamp may equal the in stamp when both fall in the same millisecond.
        assertFalse(card.out.before(in));
        assertTrue(raised.toString(), raised.isEmpty());
        // The test database keeps its own list of raised items, which must also stay empty.
        assertTrue(TestDatabase.raised.isEmpty());
    }

    @Test
    public void countsTheCardsSavedWithAnEmployeeUnderItsAccountingId() throws Exception {
        Vector<Object> raised = new Vector<Object>();
        ElbeVel clock = openClock(raised);
        PayPeriodInfo period = clock.getPayPeriodInfo();
        period.periodEnd = new Timestamp(System.currentTimeMillis() + 86400000L);
        clock.savePayPeriod(period);

        long hour = 3600000L;
        long now = System.currentTimeMillis();
        // One employee with an accounting id of its own, one with none (the id stands in).
        String[][] employees = { { "E1", "A1" }, { "E2", "" } };
        for (String[] ids : employees) {
            Employee employee = new Employee();
            employee.id = ids[0];
            employee.accountingId = ids[1];
            employee.name = "Ann";
            employee.payLevel1 = "Regular";
            employee.times = new ArrayList();
            // Each card runs from three hours ago to one hour ago, with a duration of 2 * 3600000
            // = 7200000 ms.
            employee.times.add(new TimeDetail(0, 1, new Timestamp(now - 3 * hour), new Timestamp(now - hour), 2 * hour, null));
            clock.updateEmployee(employee);
        }

        // Both employees show the card's 7200000 ms: E1 with accounting id A1 and E2 with an empty
        // one.
        assertEquals(2 * hour, clock.getEmployeeInfo("E1").currentHours);
        assertEquals(2 * hour, clock.getEmployeeInfo("E2").currentHours);
        assertTrue(raised.toString(), raised.isEmpty());
    }

    @Test
    public void listsTheSentStampsOfTheExportedTimeCards() throws Exception {
        Vector<Object> raised = new Vector<Object>();
        ElbeVel clock = openClock(raised);
        long hour = 3600000L;
        long now = System.currentTimeMillis();
        Timestamp sent = new Timestamp(now - hour);
        // A one-hour card with a sent stamp an hour old is saved directly, without a saved
        // employee or pay period.
        clock.updateEmployeeTime("E1", new TimeDetail(0, 1, new Timestamp(now - 3 * hour), new Timestamp(now - 2 * hour), hour, sent));

        // The single card with a sent stamp gives exactly one entry in the export list.
        assertEquals(1, clock.getTimesExports().size());
        assertTrue(raised.toString(), raised.isEmpty());
    }
}
