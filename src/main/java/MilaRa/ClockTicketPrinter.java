/*
 * Printer contract that builds clock-in and clock-out tickets for an employee, where the clock-out
 * form also takes the shift id.
 */
package MilaRa;

import MelneTro.Employee;

import java.sql.Timestamp;

public interface ClockTicketPrinter {

    public String getName();

    public String clockInTicket(Employee employee,int ticketCount, Timestamp clockInTime);

    public String clockOutTicket(Employee employee, int ticketCount, Timestamp clockOutTime, long shiftID);
    
}
