/*
 * Holds the check and bank details of an ACH payment as five plain string fields on top of the
 * shared GenericPayment data. Values are stored exactly as given, with no parsing or validation,
 * and copying is handed to RUtil.deepCopy.
 */
package com.jalrivo.recurring;

public class ACHPayment extends GenericPayment {
    private String checkNumber;
    private String checkDate;
    private String bankAccountNumber;
    private String bankRouteNumber;
    private String achEntryCode;

    /**
     * Leaves all five ACH fields null until their setters are called.
     */
    public ACHPayment() {
    }

    /**
     * Assigns through the setters rather than the fields directly, so a subclass that overrides a
     * setter also sees constructor values.
     */
    public ACHPayment(String checkNumber, String checkDate, String bankAccountNumber, String bankRouteNumber, String achEntryCode) {
        setCheckNumber(checkNumber);
        setCheckDate(checkDate);
        setBankAccountNumber(bankAccountNumber);
        setBankRouteNumber(bankRouteNumber);
        setAchEntryCode(achEntryCode);
    }

    /**
     * RPattern.recur calls clone on the schedule's master payment once per generated payment, so
     * each scheduled ACH payment gets its copy from RUtil.deepCopy.
     */
    @Override
    public ACHPayment clone() {
        return RUtil.deepCopy(this);
    }

    public String getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    public String getCheckDate() {
        return checkDate;
    }

    public void setCheckDate(String checkDate) {
        this.checkDate = checkDate;
    }

    public String getBankAccountNumber() {
        return bankAccountNumber;
    }

    public void setBankAccountNumber(String bankAccountNumber) {
        this.bankAccountNumber = bankAccountNumber;
    }

    public String getBankRouteNumber() {
        return bankRouteNumber;
    }

    public void setBankRouteNumber(String bankRouteNumber) {
        this.bankRouteNumber = bankRouteNumber;
    }

    public String getAchEntryCode() {
        return achEntryCode;
    }

    public void setAchEntryCode(String achEntryCode) {
        this.achEntryCode = achEntryCode;
    }
}
