// Stand-in for the host platform's kd.bos.servicehelper.org.model.OrgViewTypeEnum: org view types ("03" sales, as the callers pass it).
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_SALE("03");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
