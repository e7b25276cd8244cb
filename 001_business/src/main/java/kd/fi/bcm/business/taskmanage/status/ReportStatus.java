package kd.fi.bcm.business.taskmanage.status;

/**
 * Status of activities that work on reports.
 */
public class ReportStatus extends AbstractStatus {
}
