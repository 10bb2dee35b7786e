// Stand-in for the host platform's kd.bos.form.MessageBoxResult: the button a user pressed in a confirm box.
package kd.bos.form;

public enum MessageBoxResult {
    OK(1), Cancel(2), Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
