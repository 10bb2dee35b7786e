// Stand-in for the host platform's kd.bos.entity.ExtendedDataEntitySet: bills and their entry rows, found by entity key
// (the main entity's name for the bills, the entry key for rows).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void Parse(DynamicObject[] dataEntities, MainEntityType type) {
        for (DynamicObject obj : dataEntities) {
            add(type.getName(), obj);
        }
    }

    private void add(String key, DynamicObject obj) {
        byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(new ExtendedDataEntity(obj));
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    add(p.getName(), row);
                }
            }
        }
    }

    public ExtendedDataEntity[] FindByEntityKey(String key) {
        return byKey.getOrDefault(key, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
