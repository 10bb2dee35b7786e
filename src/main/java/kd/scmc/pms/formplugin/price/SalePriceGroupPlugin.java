/*
 * Carries the chosen parent group over to a newly created group. Before every operation the
 * current parent's primary key is saved as a string in the page cache. After the "new" operation
 * that key is written back into the parent field, so beforeDoOperation must have run first.
 */
package kd.scmc.pms.formplugin.price;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class SalePriceGroupPlugin extends AbstractBasePlugIn {

	private static String PARENT = "parent";

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		DynamicObject parent = (DynamicObject) this.getModel().getValue(PARENT);
		if (parent != null) {
			this.getPageCache().put(PARENT, parent.getPkValue().toString());
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		if ("new".equals(e.getOperateKey())) {
			String parent = this.getPageCache().get(PARENT);
			// Nothing is cached while the parent field is empty, so in that case the new record is
			// left without a parent.
			if (parent != null) {
				this.getModel().setValue(PARENT, parent);
			}
		}
	}

}
