package kd.fi.bcm.common.adjust;

public class AdjustBuilder {

}
