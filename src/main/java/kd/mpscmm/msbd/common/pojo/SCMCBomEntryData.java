/*
 * Carries one child line of an expanded kit BOM from the expansion helper to its callers. Values
 * are set once by the constructor and only read back through getters, since the class has no
 * setters. Material id, number and name are kept together so callers need not reload the material.
 */
package kd.mpscmm.msbd.common.pojo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One child line of an expanded kit BOM: the child's material master, its quantity per parent
 * quantity (numerator : denominator) and its validity dates (null = unbounded).
 */
public class SCMCBomEntryData {

    private Long entryMaterialId;
    private String entryMaterialNumber;
    private String entryMaterialName;
    /**
     * Child quantity for every entryQtyDenominator of parent quantity; e.g. 3 over 2 with a parent
     * quantity of 4 gives 4 × 3 / 2 = 6 children.
     */
    private BigDecimal entryQtyNumerator;
    private BigDecimal entryQtyDenominator;
    private Date entryValidDate;
    /**
     * Together with entryValidDate, this is the range that callers check against the expansion
     * date.
     */
    private Date entryInvalidDate;

    /**
     * Stores each argument as given, without null or zero checks.
     */
    public SCMCBomEntryData(Long entryMaterialId, String entryMaterialNumber, String entryMaterialName,
            BigDecimal entryQtyNumerator, BigDecimal entryQtyDenominator, Date entryValidDate, Date entryInvalidDate) {
        this.entryMaterialId = entryMaterialId;
        this.entryMaterialNumber = entryMaterialNumber;
        this.entryMaterialName = entryMaterialName;
        this.entryQtyNumerator = entryQtyNumerator;
        this.entryQtyDenominator = entryQtyDenominator;
        this.entryValidDate = entryValidDate;
        this.entryInvalidDate = entryInvalidDate;
    }

    public Long getEntryMaterialId() {
        return entryMaterialId;
    }

    public String getEntryMaterialNumber() {
        return entryMaterialNumber;
    }

    public String getEntryMaterialName() {
        return entryMaterialName;
    }

    public BigDecimal getEntryQtyNumerator() {
        return entryQtyNumerator;
    }

    public BigDecimal getEntryQtyDenominator() {
        return entryQtyDenominator;
    }

    public Date getEntryValidDate() {
        return entryValidDate;
    }

    public Date getEntryInvalidDate() {
        return entryInvalidDate;
    }
}
