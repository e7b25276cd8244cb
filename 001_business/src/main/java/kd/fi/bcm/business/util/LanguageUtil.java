package kd.fi.bcm.business.util;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class LanguageUtil {

    private LanguageUtil() {
    }

    /**
     * A multi-language name: the given text for the current language, plus the translations.
     */
    public static LocaleString getName(String name, Map<Lang, String> translations) {
        LocaleString result = new LocaleString(name);
        if (translations != null) {
            // Keys are Lang.toString(). A null map gives the name alone.
            translations.forEach((lang, text) -> result.put(lang.toString(), text));
        }
        return result;
    }
}
