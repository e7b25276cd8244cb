// Stand-in for the host platform's kd.bos.form.control.Button: a button; clicking it tells its click listeners.
package kd.bos.form.control;

public class Button extends Control {
}
