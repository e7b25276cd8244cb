// Stand-in for the host platform's kd.bos.form.field.ComboItem: one option (caption and value) of a combo field.
package kd.bos.form.field;

import java.io.Serializable;
import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements Serializable {
    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
