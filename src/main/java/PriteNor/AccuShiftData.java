/*
 * Declares the operations a data store must provide for employees, breaks, clock-in and clock-out
 * state, recorded times, pay types, the password, the pay period, company information and exports.
 * Employees pass as Employee objects. Lists pass as raw ArrayLists whose element types the
 * interface does not fix. Every method except setCommand and shutDown declares throws Exception,
 * so callers must handle failures from nearly every call.
 */
package PriteNor;

import MelneTro.CompanyInfo;
import MelneTro.Employee;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;

import QuasaLix.POSDataContainer;

import java.sql.Timestamp;
import java.util.ArrayList;

public interface AccuShiftData
{
	void setCommand(String cmd);
	
	public long getEmployeePayPeriodTime(String employeeID) throws Exception;
	
	public void removeEmployeeData() throws Exception;
	public void removeTimesData() throws Exception;
	
	public ArrayList getEmployees() throws Exception;
	public void removeEmployee(String id) throws Exception;
	public void updateEmployee(Employee e) throws Exception;
	public Employee getEmployeeInfo(String employeeID) throws Exception;
	public ArrayList getBreaks() throws Exception;
	
	public void updatePayTypeNames(String names) throws Exception;
	
	public void updateEmployees(ArrayList emps, boolean overwrite) throws Exception;
	
	public void removeBreak(int breakID) throws Exception;
	public void updateBreaks(ArrayList bks) throws Exception;
	/**
	 * payLevel is an int, while Employee stores pay levels as strings; Employee.getPayLevelNumber
	 * converts a name to a slot number from 1 to 20, or -1.
	 */
	public boolean setEmployeeClockIn(String employeeID, int payLevel, int breakID) throws Exception;
	public boolean setEmployeeClockOut(String employeeID) throws Exception;
	public Timestamp getClockInTime(String employeeID, int payLevel) throws Exception;
	public int getClockInPayLevel(String employeeID) throws Exception;
	public boolean isClockedIntoBreak(String employeeID) throws Exception;
	
	public Employee getEmployeePeriodDetailFromTimeRange(Employee e, Timestamp fromDate, Timestamp toDate) throws Exception;
	/**
	 * Returns nothing, so any detail it produces can reach the caller only through e or through
	 * the store.
	 */
	public void getEmployeePeriodDetail(Employee e) throws Exception;
	
	public ArrayList getEmployeesWithOpenDetail() throws Exception;
	public ArrayList getEmployeesWithOpenDetail(boolean includeAll) throws Exception;
	
	public ArrayList getEmployeeTimesSent(ArrayList emps) throws Exception;
	public ArrayList getEmployeesWithOpenDetailFromTimeRange(Timestamp fromDate, Timestamp toDate) throws Exception;
	public ArrayList getEmployeesTimeFromDateRange(Timestamp fromDate, Timestamp toDate) throws Exception;
	
	public String[] getPaytypes() throws Exception;
	public String getPassword() throws Exception;
	public PayPeriodInfo getPayPeriodInfo() throws Exception;
	
	public void savePayTypes(String[] payTypes) throws Exception;
	
	public void updatePassword(String password) throws Exception;
	public void savePayPeriod(PayPeriodInfo ppi) throws Exception;
	public void advancePeriodEnd() throws Exception;
	
	public void shutDown();
	

	/**
	 * Overload of getEmployeeTimesSent that takes one Employee and returns nothing, unlike the
	 * list form that returns an ArrayList.
	 */
	public void getEmployeeTimesSent(Employee e) throws Exception;
	
	POSDataContainer getTimesExports() throws Exception;
	
	public ArrayList getTimesSent() throws Exception;
	
	/**
	 * Overload of getEmployeeInfo with a flag that says whether inactive employees are also
	 * searched.
	 */
	public Employee getEmployeeInfo(String id, boolean lookInactive) throws Exception;
	
	public String getTCControlXml() throws Exception;
	public String getSiteName() throws Exception;
	
	public void saveCompanyInformation(CompanyInfo ci) throws Exception;
	public CompanyInfo getCompanyInformation() throws Exception;
	
	public void getCurrentPeriodCompletedDetail(Employee e) throws Exception;
	public void deleteEmployeeTime(long timeId) throws Exception;
	public void updateEmployeeTime(String employeeId, TimeDetail time) throws Exception;
}
