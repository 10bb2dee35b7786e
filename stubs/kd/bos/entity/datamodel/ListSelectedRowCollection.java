// Stand-in for the host platform's kd.bos.entity.datamodel.ListSelectedRowCollection: the selected rows of a list or selector.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;
}
