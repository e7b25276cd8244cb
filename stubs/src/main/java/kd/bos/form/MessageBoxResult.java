// Stand-in for the host platform's kd.bos.form.MessageBoxResult: the button the user answered a confirm box with.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No;

    public int getValue() {
        return ordinal();
    }

    public static MessageBoxResult valueOf(int value) {
        return values()[value];
    }
}
