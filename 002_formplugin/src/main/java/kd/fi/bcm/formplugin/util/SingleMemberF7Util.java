package kd.fi.bcm.formplugin.util;

public class SingleMemberF7Util {

}
