// Stand-in for the host platform's kd.bos.dataentity.metadata.IDataEntityProperty: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataEntityProperty {
    String getName();

    int getOrdinal();

    Object getValueFast(DynamicObject dataEntity);
}
