/*
 * Abstract serializable base for every payment on a schedule, holding ids, a status string, a
 * memo, amount, fee, remaining balance, and payment and process dates. Subclasses add their own
 * method-specific fields and must supply clone. A new payment starts with its status set to the
 * string form of RProcessStatus.WAITING and its fee set to 0.00; the other fields stay null until
 * set.
 */
package com.jalrivo.recurring;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Base class of the payments placed on a schedule.
 */
public abstract class GenericPayment implements Serializable {
    private String id;
    /**
     * Ties the payment to its schedule by id; it is set apart from the payment's own id.
     */
    private String recurSchedulesId;
    /**
     * The status is kept as a plain string, and its setter accepts any value without checking it
     * against RProcessStatus.
     */
    private String processStatus = RProcessStatus.WAITING.toString();
    private String memo;
    private BigDecimal paymentAmount;
    /**
     * The fee defaults to zero at scale two, while the amount and remaining balance have no
     * default and stay null.
     */
    private BigDecimal paymentFee = new BigDecimal("0.00");
    private BigDecimal remainingBalance;
    private Date paymentDate;
    private Date processDate;

    @Override
    public abstract GenericPayment clone();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRecurSchedulesId() {
        return recurSchedulesId;
    }

    public void setRecurSchedulesId(String recurSchedulesId) {
        this.recurSchedulesId = recurSchedulesId;
    }

    public String getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(String processStatus) {
        this.processStatus = processStatus;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public BigDecimal getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(BigDecimal paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public BigDecimal getPaymentFee() {
        return paymentFee;
    }

    public void setPaymentFee(BigDecimal paymentFee) {
        this.paymentFee = paymentFee;
    }

    public BigDecimal getRemainingBalance() {
        return remainingBalance;
    }

    public void setRemainingBalance(BigDecimal remainingBalance) {
        this.remainingBalance = remainingBalance;
    }

    /**
     * The stored Date is returned as it is, so a caller who changes it also changes this payment.
     */
    public Date getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }

    public Date getProcessDate() {
        return processDate;
    }

    public void setProcessDate(Date processDate) {
        this.processDate = processDate;
    }
}
