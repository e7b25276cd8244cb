package kd.fi.bcm.business.convert.ctx;

public class SimpleVo {
}
