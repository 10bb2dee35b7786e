/*
 * Result of expanding one kit BOM, built by SCMCBomHelper.expandKitBOM once per requested BOM id,
 * in request order. The status says which of the message and the line list is filled.
 */
package kd.mpscmm.msbd.common.pojo;

import java.util.List;

/**
 * The result of expanding one kit BOM: status "SUCCESS" with the child lines, or "FAIL" with the
 * reason.
 */
public class SCMCBomExpandData {

    /**
     * Compare getResultStatus to these constants with equals. On SUCCESS resultMsg is null; on
     * FAIL entryDataList is null.
     */
    public static final String SUCCESS = "SUCCESS";
    public static final String FAIL = "FAIL";

    private Long bomId;
    private String resultStatus;
    private String resultMsg;
    private List<SCMCBomEntryData> entryDataList;

    public SCMCBomExpandData(Long bomId, String resultStatus, String resultMsg, List<SCMCBomEntryData> entryDataList) {
        this.bomId = bomId;
        this.resultStatus = resultStatus;
        this.resultMsg = resultMsg;
        this.entryDataList = entryDataList;
    }

    public Long getBomId() {
        return bomId;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public List<SCMCBomEntryData> getEntryDataList() {
        return entryDataList;
    }
}
