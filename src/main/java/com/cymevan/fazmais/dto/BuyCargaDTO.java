/*
 * Mutable holder that returns a buying result together with the balance after the purchase. Both
 * fields start as null until their setters run.
 */
package com.cymevan.fazmais.dto;

import com.cymevan.fazmais.vo.BuyingResultVO;

public class BuyCargaDTO {
    private BuyingResultVO buyingResultVO;
    private Integer newBalance;

    public BuyingResultVO getBuyingResultVO() {
        return buyingResultVO;
    }

    public void setBuyingResultVO(BuyingResultVO buyingResultVO) {
        this.buyingResultVO = buyingResultVO;
    }

    public Integer getNewBalance() {
        return newBalance;
    }

    public void setNewBalance(Integer newBalance) {
        this.newBalance = newBalance;
    }
}
