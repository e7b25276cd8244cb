// Stand-in for the host platform's kd.bos.ext.form.control.CustomControl: a custom (front-end) control; keeps the data
// sent to it.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
