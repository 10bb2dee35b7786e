// Stand-in for the host platform's kd.bos.entity.datamodel.events.ImportDataEventArgs: a row was imported into the model; may cancel with messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class ImportDataEventArgs extends EventObject {
    private boolean cancel;
    private final List<String> cancelMessages = new ArrayList<>();

    public ImportDataEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setCancelMessages(int row, int col, List<?> messages) {
        if (messages != null) {
            for (Object m : messages) {
                cancelMessages.add(String.valueOf(m));
            }
        }
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
