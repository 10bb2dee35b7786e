// Stand-in for the host platform's kd.bos.entity.operate.Save: the save operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.EntityOperate;

public class Save extends EntityOperate {
}
