package kd.fi.bcm.common.adjust;

public interface IAdjustHead {

}
