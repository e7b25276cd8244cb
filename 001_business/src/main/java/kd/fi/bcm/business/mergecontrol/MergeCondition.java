package kd.fi.bcm.business.mergecontrol;

/**
 * The options of a merge or calculation run.
 */
public class MergeCondition {
}
