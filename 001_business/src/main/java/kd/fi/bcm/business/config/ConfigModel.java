package kd.fi.bcm.business.config;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;

/**
 * A model parameter as stored in bcm_configsetting (model, number, name, config value).
 */
public class ConfigModel {

    private final ConfigEnum config;

    public ConfigModel(ConfigEnum config) {
        this.config = config;
    }

    public String getNumber() {
        return config.getNumber();
    }

    /** The preset value. */
    public boolean isConfig() {
        return config.isConfig();
    }

    /** Whether the parameter has settings per adjustment business type (bcm_adjustbiztypeconfig). */
    public boolean hasChildConfig() {
        // Business type settings exist exactly when the parameter's enum has text values.
        return !config.getTextConfig().isEmpty();
    }

    public BatchConfigModel getBatchConfigModel() {
        return new BatchConfigModel(config);
    }

    /** The parameter row of the model and, when it has them, its business type settings. */
    public DynamicObject[] toDy(Long modelId) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_configsetting");
        dy.set("model", modelId);
        dy.set("number", config.getNumber());
        dy.set("name", new LocaleString(config.getName()));
        // The config value is stored as the text "true" or "false".
        dy.set("config", String.valueOf(config.isConfig()));
        dy.set("isexceptorg", config.isExceptOrg());
        // Without business type settings, only the parameter row is returned.
        if (!hasChildConfig()) {
            return new DynamicObject[]{dy};
        }
        // The settings row always comes second, after the parameter row. Callers that save should
        // take both rows.
        return new DynamicObject[]{dy, getBatchConfigModel().toDy(modelId)[0]};
    }

    /** Names by language: the stored name, in the current language. */
    public static Map<Lang, String> getLanguageTranslate(String name, String number) {
        // Only the current language (Lang.get()) gets an entry, and it holds the given name.
        Map<Lang, String> result = new EnumMap<>(Lang.class);
        result.put(Lang.get(), name);
        return result;
    }

    public static Map<Lang, String> getLanguageTranslateDesc(String description, String number) {
        return getLanguageTranslate(description, number);
    }
}
