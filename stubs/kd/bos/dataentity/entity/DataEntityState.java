// Stand-in for the host platform's kd.bos.dataentity.entity.DataEntityState: change flags of a data entity by property ordinal.
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {
    private final Set<Integer> bizChanged = new HashSet<>();

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.contains(ordinal);
    }
}
