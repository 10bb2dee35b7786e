// Stand-in for the host platform's kd.bos.entity.property.ItemClassProp: base data whose entity is the value of a type field of the
// same row (e.g. "owner" by "ownertype": bos_org, bd_supplier, bd_customer); the base entity when that value is blank or no row is at hand.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.runner.EntityMeta;

public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String name, String baseEntityId, String typePropName) {
        super(name, baseEntityId);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }

    @Override
    public DynamicObjectType getComplexType(DynamicObject row) {
        String entity = row == null ? null : row.getString(typePropName);
        return EntityMeta.type(entity == null || entity.trim().isEmpty() ? getBaseEntityId() : entity);
    }

    /** A pk loads the record of the entity the row's type field names. */
    public Object convert(DynamicObject row, Object value) {
        return load(getComplexType(row).getName(), value);
    }
}
