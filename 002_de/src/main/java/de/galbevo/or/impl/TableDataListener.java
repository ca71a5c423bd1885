/*
 * Callbacks reporting progress through tables and rows, with optional collection of time stamps
 * and task ids, plus error reporting.
 */
package de.galbevo.or.impl;

public interface TableDataListener
{
	public void setCurrentTable(final String tableName);
	
	public void setTotalRows(final int totalRows);
	
	public void setCurrentRow(final int rowIndex);
	
	public boolean 	listenToTimeStamps();
	
	public void 	addTimeStamp(final long timeStamp);
	
	public boolean 	listenToTaskIds();
	
	public void 	addTaskId(final long taskId);
	
	public void 	logError(final Throwable error);
}
