/*
 * Mutable carrier that groups a carga's state and release objects with four boxed Integer counters
 * for usage and price. Callers fill it through the setters and read it back through the getters.
 * toString gives a line-per-field text dump.
 */
package com.cymevan.fazmais.dto;

import com.cymevan.fazmais.vo.CargaReleaseVO;
import com.cymevan.fazmais.vo.CargaStateVO;

public class CargaDTO {
    private CargaStateVO cargaStateVO;
    private CargaReleaseVO cargaReleaseVO;
    /**
     * These counters are boxed Integers, so each stays null until set, and unboxing one that was
     * never set throws NullPointerException.
     */
    private Integer qtyUsed;
    private Integer qtyToAllowUsage;
    private Integer priceToAllowPartially;
    private Integer priceToAllowTotally;

    public CargaStateVO getCargaStateVO() {
        return cargaStateVO;
    }

    public void setCargaStateVO(CargaStateVO cargaStateVO) {
        this.cargaStateVO = cargaStateVO;
    }

    public CargaReleaseVO getCargaReleaseVO() {
        return cargaReleaseVO;
    }

    public void setCargaReleaseVO(CargaReleaseVO cargaReleaseVO) {
        this.cargaReleaseVO = cargaReleaseVO;
    }

    public Integer getQtyUsed() {
        return qtyUsed;
    }

    public void setQtyUsed(Integer qtyUsed) {
        this.qtyUsed = qtyUsed;
    }

    public Integer getQtyToAllowUsage() {
        return qtyToAllowUsage;
    }

    public void setQtyToAllowUsage(Integer qtyToAllowUsage) {
        this.qtyToAllowUsage = qtyToAllowUsage;
    }

    public Integer getPriceToAllowPartially() {
        return priceToAllowPartially;
    }

    public void setPriceToAllowPartially(Integer priceToAllowPartially) {
        this.priceToAllowPartially = priceToAllowPartially;
    }

    public Integer getPriceToAllowTotally() {
        return priceToAllowTotally;
    }

    public void setPriceToAllowTotally(Integer priceToAllowTotally) {
        this.priceToAllowTotally = priceToAllowTotally;
    }

    @Override
    public String toString() {
        // Each entry ends with a newline, and unset fields print as "null". cargaStateVO is not
        // part of this text, so two objects that differ only in state print the same.
        return "ReleaseVO: " + getCargaReleaseVO() + "\n" +
                "qtyUsed: " + getQtyUsed() + "\n" +
                "qtyToAllowUsage: " + getQtyToAllowUsage() + "\n" +
                "priceToAllowPartially: " + getPriceToAllowPartially() + "\n" +
                "priceToAllowTotally: " + getPriceToAllowTotally() + "\n";
    }
}
