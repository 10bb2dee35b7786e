// Stand-in for the host platform's kd.bos.form.field.BasedataEdit: the editor of a base-data field, with its F7 select listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormView;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!beforeF7SelectListeners.contains(listener)) {
            beforeF7SelectListeners.add(listener);
        }
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    // Opens the selector of the field on the header or the focused row of its entry.
    public void click() {
        if (view instanceof FormView) {
            ((FormView) view).openF7(key, -1);
        }
    }
}
