package kd.scmc.sm.business.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a push through a conversion rule: whether it worked, the target bills made (ids or
 * bills), and the reason when it did not.
 */
public class ReturnResultInfo {
    private boolean success;
    private List<Object> successList = new ArrayList<>();
    private String message;
    private String detailMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessList() {
        return successList;
    }

    public void setSuccessList(List<Object> successList) {
        this.successList = successList;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetailMessage() {
        return detailMessage;
    }
}
