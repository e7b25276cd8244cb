package kd.fi.bcm.common.config;

public class SceneSettingVo {

}
