// Stand-in for the host platform's kd.bos.lang.Lang: the languages, the current one from RequestContext.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang defaultLang() {
        return zh_CN;
    }

    public static Lang get() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getLang() == null ? defaultLang() : rc.getLang();
    }

    public String getLangTag() {
        return name().replace('_', '-');
    }
}
