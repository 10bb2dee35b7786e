// Stand-in for the host platform's kd.bos.form.field.AmountEdit: the editor of a decimal field.
package kd.bos.form.field;

public class AmountEdit extends FieldEdit {
}
