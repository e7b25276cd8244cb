package kd.fi.bcm.common.util;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;

public class LanguageTranslateUtil {
    private LanguageTranslateUtil() {
    }

    /** The text of a resource in every language; a language with no translation keeps the given text. */
    public static Map<Lang, String> getTranslate(String description, String resourceId, String systemType) {
        Map<Lang, String> texts = new EnumMap<>(Lang.class);
        LocaleString localeTexts = ResManager.getLocaleString(description, resourceId, systemType);
        for (Lang lang : Lang.values()) {
            texts.put(lang, localeTexts.getOrDefault(lang.name(), description));
        }
        return texts;
    }
}
