// Stand-in for the host platform's kd.bos.form.operate.EntityOperate: an operation on the form's entity.
package kd.bos.form.operate;

public class EntityOperate extends FormOperate {
}
