// Stand-in for the host platform's kd.bos.form.field.FieldEdit: the editor of a field; must-input is recorded in the view.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        if (view instanceof FormView) {
            ((FormView) view).recordMustInput(key, mustInput);
        }
    }
}
