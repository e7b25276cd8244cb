package kd.fi.bcm.business.taskmanage.status;

/**
 * Status of a task activity; activities whose work has its own status have their own subclass.
 */
public abstract class AbstractStatus {
}
