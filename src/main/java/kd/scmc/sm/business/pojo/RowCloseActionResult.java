package kd.scmc.sm.business.pojo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Outcome of the check (and then of the run) of a row close or unclose on several bills: the bills
 * that pass with the entry ids to act on, and the error of each bill that fails.
 */
public class RowCloseActionResult {
    private final Set<Long> successBillID = new LinkedHashSet<>();
    private final Map<Long, List<Long>> successEntryIDs = new LinkedHashMap<>();
    private final Map<Long, String> errorReslt = new LinkedHashMap<>();

    public Set<Long> getSuccessBillID() {
        return successBillID;
    }

    /**
     * Error message by bill id.
     */
    public Map<Long, String> getErrorReslt() {
        return errorReslt;
    }

    /**
     * The errors of all failed bills, one a line.
     */
    public String getErrorMsg() {
        return String.join("\n", errorReslt.values());
    }

    /**
     * The entry ids of a passing bill to act on; empty for a bill that did not pass.
     */
    public List<Long> getSuccessEntryIDs(Long billId) {
        return successEntryIDs.getOrDefault(billId, new ArrayList<>());
    }

    public void addSuccess(Long billId, List<Long> entryIds) {
        successBillID.add(billId);
        successEntryIDs.put(billId, entryIds);
        errorReslt.remove(billId);
    }

    public void addError(Long billId, String msg) {
        successBillID.remove(billId);
        successEntryIDs.remove(billId);
        errorReslt.put(billId, msg);
    }

    @Override
    public String toString() {
        return "success " + successEntryIDs + ", errors " + errorReslt;
    }
}
