package kd.fi.bcm.business.taskmanage.enums;

/**
 * Operations a task activity can be tied to (none, submitting merge data in entity or parent
 * currency, archiving the merge, submitting reports).
 */
public enum TaskRelaOperEnum {
    /**
     * NULL is a constant meaning no operation is tied; it is not a Java null.
     */
    NULL, MergeEcSubmit, MergePcSubmit, MergeArchive, ReportSubmit
}
