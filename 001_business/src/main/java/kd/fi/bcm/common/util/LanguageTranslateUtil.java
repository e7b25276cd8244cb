package kd.fi.bcm.common.util;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;

public class LanguageTranslateUtil {
    private LanguageTranslateUtil() {
    }

    /** The text of a resource in every language. */
    public static Map<Lang, String> getTranslate(String description, String resourceId, String systemType) {
        // An EnumMap keeps the languages in their declaration order.
        Map<Lang, String> texts = new EnumMap<>(Lang.class);
        for (Lang lang : Lang.values()) {
            // Every language gets the result of the same call, because no language is passed in.
            texts.put(lang, ResManager.loadKDString(description, resourceId, systemType));
        }
        return texts;
    }
}
