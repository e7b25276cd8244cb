// Stand-in for the host platform's kd.bos.form.events.PreOpenFormEventArgs: a form is about to open with these
// parameters.
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {
    public PreOpenFormEventArgs(FormShowParameter source) {
        super(source);
    }
}
