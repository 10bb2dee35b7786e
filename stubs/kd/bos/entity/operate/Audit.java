// Stand-in for the host platform's kd.bos.entity.operate.Audit: the audit operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.EntityOperate;

public class Audit extends EntityOperate {
}
