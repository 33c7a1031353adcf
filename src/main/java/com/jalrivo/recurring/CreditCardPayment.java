/*
 * Adds the card number and expiration month and year, all held as strings, to the fields of
 * GenericPayment. The three-argument constructor sets them through the setters, and clone
 * delegates to RUtil.deepCopy.
 */
package com.jalrivo.recurring;

public class CreditCardPayment extends GenericPayment {
    private String cardNumber;
    private String cardExpirationMonth;
    private String cardExpirationYear;

    /**
     * The no-argument constructor leaves all three card fields null until the setters are called.
     */
    public CreditCardPayment() {
    }

    public CreditCardPayment(String cardNumber, String cardExpirationMonth, String cardExpirationYear) {
        setCardNumber(cardNumber);
        setCardExpirationMonth(cardExpirationMonth);
        setCardExpirationYear(cardExpirationYear);
    }

    /**
     * The return type is narrowed to CreditCardPayment, so callers get the subclass back without a
     * cast.
     */
    @Override
    public CreditCardPayment clone() {
        return RUtil.deepCopy(this);
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardExpirationMonth() {
        return cardExpirationMonth;
    }

    public void setCardExpirationMonth(String cardExpirationMonth) {
        this.cardExpirationMonth = cardExpirationMonth;
    }

    public String getCardExpirationYear() {
        return cardExpirationYear;
    }

    public void setCardExpirationYear(String cardExpirationYear) {
        this.cardExpirationYear = cardExpirationYear;
    }
}
