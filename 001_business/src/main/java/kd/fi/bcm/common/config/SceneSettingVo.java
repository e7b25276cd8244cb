/*
 * Serializable bean that carries one scenario's number, setting and type for a parameter kept per
 * scenario. All three fields start null and are filled through the setters.
 */
package kd.fi.bcm.common.config;

import java.io.Serializable;

/** One scenario row of a parameter kept per scenario (read from the parameter's JSON). */
public class SceneSettingVo implements Serializable {
    /**
     * A fixed version id lets serialized rows be read back as long as the fields stay the same.
     */
    private static final long serialVersionUID = 1L;
    private String sceneNumber;
    private String setting;
    private String type;

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
