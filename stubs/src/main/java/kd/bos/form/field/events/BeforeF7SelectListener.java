// Stand-in for the host platform's kd.bos.form.field.events.BeforeF7SelectListener: told before an F7 lookup opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    default void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
