package kd.fi.bcm.common.json;

public class JacksonUtils {

}
