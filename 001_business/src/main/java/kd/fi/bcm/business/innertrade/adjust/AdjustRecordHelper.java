package kd.fi.bcm.business.innertrade.adjust;

public class AdjustRecordHelper {
}
