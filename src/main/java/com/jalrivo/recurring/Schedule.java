/*
 * Holds one recurring payment schedule: the customer and payor details, flags, dates, a principal
 * amount, an agreement document as raw bytes, and the list of payments made against it. Most
 * members are plain field accessors. The paid and remaining balances are not stored; they are
 * recomputed on each call from paymentPrinciple and the PAID entries in payments, so they follow
 * the list as it changes. setRemainingBalance and setPaidBalance ignore their argument. The
 * constructor sets an empty list and a zero principal so both balance methods can run before any
 * setter is called.
 */
package com.jalrivo.recurring;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * Data storage class for receiving and transmitting schedule data to the REST
 * server.
 * 
 * Processed REST messages are returned to clients in this format.
 */
public class Schedule implements Serializable {

	// Variables

	private String id;

	private String customerId;

	private String accountSet;

	private boolean continuousFlag;

	private String paymentForField;

	private String payorAccountNumber;

	private String payorFirstName;

	private String payorLastName;

	private String payorAddress;

	private String payorCity;

	private String payorState;

	private String payorZip;

	private String payorEmail;

	private Date dateModified;

	private BigDecimal paymentPrinciple;

	private boolean inactiveFlag;

	private Date dateCreated;

	private byte[] recurrenceAgreementPDF;

	/**
	 * As with every non-transient field here, Java serialization of a Schedule throws
	 * NotSerializableException if the object held is not Serializable.
	 */
	private GenericPayment type;

	private ArrayList<GenericPayment> payments;

	/**
	 * Reachable only from classes in com.jalrivo.recurring, since its accessors at the end of the
	 * class have package access.
	 */
	private RPattern pattern;

	/**
	 * Kept as text rather than a Date, and holds the literal "???" until setNextPaymentDate is
	 * called.
	 */
	private String nextPaymentDate;

	// Constructor

	public Schedule() {

		// Starting with an empty list makes getPaidBalance return 0.00 on a fresh object instead
		// of throwing on a null list.
		payments = new ArrayList<>();
		// This zero has scale 0; getRemainingBalance rescales its result, so a fresh schedule
		// still reports 0.00.
		paymentPrinciple = new BigDecimal(0.0);
		nextPaymentDate = "???";

	}

	// Some standard getters and setters

	public String getId() {

		return id;

	}

	public void setId(String id) {

		this.id = id;

	}

	public String getCustomerId() {

		return customerId;

	}

	public void setCustomerId(String customerId) {

		this.customerId = customerId;

	}

	public String getAccountSet() {

		return accountSet;

	}

	public void setAccountSet(String accountSet) {

		this.accountSet = accountSet;

	}

	public boolean isContinuousFlag() {

		return continuousFlag;

	}

	public void setContinuousFlag(boolean continuousFlag) {

		this.continuousFlag = continuousFlag;

	}

	public String getPaymentForField() {

		return paymentForField;

	}

	public void setPaymentForField(String paymentForField) {

		this.paymentForField = paymentForField;

	}

	public String getPayorAccountNumber() {

		return payorAccountNumber;

	}

	public void setPayorAccountNumber(String payorAccountNumber) {

		this.payorAccountNumber = payorAccountNumber;

	}

	public String getPayorFirstName() {

		return payorFirstName;

	}

	public void setPayorFirstName(String payorFirstName) {

		this.payorFirstName = payorFirstName;

	}

	public String getPayorLastName() {

		return payorLastName;

	}

	public void setPayorLastName(String payorLastName) {

		this.payorLastName = payorLastName;

	}

	public String getPayorAddress() {

		return payorAddress;

	}

	public void setPayorAddress(String payorAddress) {

		this.payorAddress = payorAddress;

	}

	public String getPayorCity() {

		return payorCity;

	}

	public void setPayorCity(String payorCity) {

		this.payorCity = payorCity;

	}

	public String getPayorState() {

		return payorState;

	}

	public void setPayorState(String payorState) {

		this.payorState = payorState;

	}

	public String getPayorZip() {

		return payorZip;

	}

	public void setPayorZip(String payorZip) {

		this.payorZip = payorZip;

	}

	public String getPayorEmail() {

		return payorEmail;

	}

	public void setPayorEmail(String payorEmail) {

		this.payorEmail = payorEmail;

	}

	public Date getDateModified() {

		return dateModified;

	}

	public void setDateModified(Date dateModified) {

		this.dateModified = dateModified;

	}

	public BigDecimal getPaymentPrinciple() {

		return paymentPrinciple;

	}

	public void setPaymentPrinciple(BigDecimal paymentPrinciple) {

		this.paymentPrinciple = paymentPrinciple;

	}

	public boolean isInactiveFlag() {

		return inactiveFlag;

	}

	public void setInactiveFlag(boolean inactiveFlag) {

		this.inactiveFlag = inactiveFlag;

	}

	public Date getDateCreated() {

		return dateCreated;

	}

	public void setDateCreated(Date dateCreated) {

		this.dateCreated = dateCreated;

	}

	public byte[] getRecurrenceAgreementPDF() {

		return recurrenceAgreementPDF;

	}

	public void setRecurrenceAgreementPDF(byte[] recurrenceAgreementPDF) {

		this.recurrenceAgreementPDF = recurrenceAgreementPDF;

	}

	public GenericPayment getType() {

		return type;

	}

	public void setType(GenericPayment type) {

		this.type = type;

	}

	public ArrayList<GenericPayment> getPayments() {

		// Returns the stored list itself, so payments a caller adds or removes through it change
		// both computed balances.
		return payments;

	}

	public void setPayments(ArrayList<GenericPayment> payments) {

		this.payments = payments;

	}

	/**
	 * Calculate the remaining balance: the payment principle minus the paid
	 * balance.
	 * 
	 * @return A BigDecimal showing the remaining balance, scaled to two
	 *         decimal places.
	 */
	public BigDecimal getRemainingBalance() {

		// Subtracts the already-rounded paid sum. Example: principle 100 and paid payments of
		// 30.00 and 20.005 give a paid balance of 50.00, so the result is 50.00.
		BigDecimal rb = paymentPrinciple.subtract(getPaidBalance());

		// Half-even rounding sends an exact midpoint to the even neighbour, so 12.345 becomes
		// 12.34 and 12.355 becomes 12.36.
		return rb.setScale(2, BigDecimal.ROUND_HALF_EVEN);

	}

	public void setRemainingBalance(BigDecimal remainingBalance) {

		// The remaining balance is always calculated, never stored.
	}

	/**
	 * Calculate paid balance from the payments collection.
	 * 
	 * Schedule object doesn't keep the paid balance around in memory - so
	 * <em>never set it!</em>
	 * 
	 * @return A BigDecimal showing how much has been paid so far.
	 */
	public BigDecimal getPaidBalance() {

		BigDecimal sum = new BigDecimal("0.00");
		// Statuses are compared as text against the PAID constant's toString form, so payments
		// with any other status add nothing.
		String paid = RProcessStatus.PAID.toString();

		for (GenericPayment payment : payments) {

			// A payment whose status is null throws NullPointerException here, as does a null
			// payments list in the loop above.
			if (payment.getProcessStatus().equals(paid)) {

				sum = sum.add(payment.getPaymentAmount());

			}

		}

		// Rounding happens only once, after the full sum, so fractional cents are added exactly
		// before the sum is cut to two places.
		return sum.setScale(2, BigDecimal.ROUND_HALF_EVEN);

	}

	public void setPaidBalance(BigDecimal paidBalance) {

		// Schedule won't keep the paid balance around in memory!
	}

	RPattern getPattern() {
		return pattern;
	}

	void setPattern(RPattern pattern) {
		this.pattern = pattern;
	}

	public String getNextPaymentDate() {
		return nextPaymentDate;
	}

	public void setNextPaymentDate(String nextPaymentDate) {
		this.nextPaymentDate = nextPaymentDate;
	}

}
