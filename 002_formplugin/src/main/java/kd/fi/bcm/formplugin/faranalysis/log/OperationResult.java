/*
 * Two outcomes, failure or success, that an operation can end with.
 */
package kd.fi.bcm.formplugin.faranalysis.log;

public enum OperationResult {
	FAILURE,
	SUCCESS

}
