// Stand-in for the host's parameter of a batch permission check: a row's dimension orgs.
package kd.bos.permission.model;

public class CheckDimObjParam {
    private Object id;
    private Long dimensionOrg;
    private Long assistDimensionOrg;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Long getDimensionOrg() {
        return dimensionOrg;
    }

    public void setDimensionOrg(Long dimensionOrg) {
        this.dimensionOrg = dimensionOrg;
    }

    public Long getAssistDimensionOrg() {
        return assistDimensionOrg;
    }

    public void setAssistDimensionOrg(Long assistDimensionOrg) {
        this.assistDimensionOrg = assistDimensionOrg;
    }
}
