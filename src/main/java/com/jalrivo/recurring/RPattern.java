package com.jalrivo.recurring;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * This class represents a pattern for placing payments on a schedule.
 */
class RPattern implements Serializable {
    /**
     * The constructor never sets type; parseRPattern assigns it afterwards, and toString depends
     * on it.
     */
    private RPatternType type;
    private BigDecimal payment, balance;
    private Date startDate;
    private RRange interval;
    private int frequency;
    private RRange term;
    private int termLength;
    private int quantity;

    public RPattern() {
    }

    /**
     * Method to create a recurring pattern object. There are three variations of
     * this signature:
     * <ul>
     * <li>To create a terminating pattern, provide the values for the start date,
     * interval, frequency, balance, term, and term length.
     * <li>To create a continuous pattern, provide the values for the start date,
     * interval, frequency, balance, and quantity.
     * <li>To create a balloon payment pattern, provide the values for the start
     * date, interval, frequency, balance, and payment.
     * </ul>
     * NOTE: When providing values, ensure all values are provided that are within
     * the scope of the desired pattern type.
     * 
     * @param startDate
     *          the date the schedule should start
     * @param interval
     *          the (calendar) interval between payments
     * @param frequency
     *          the number of intervals between payments
     * @param balance
     *          the total to be paid
     * @param payment
     *          the dollar value of each payment
     * @param term
     *          the (calendar) interval for the term
     * @param termLength
     *          the length of the term
     * @param quantity
     *          the number of payments
     */
    public RPattern(Date startDate, String interval, int frequency, BigDecimal balance, BigDecimal payment,
            String term, int termLength, int quantity) {
        // A missing start date defaults to the current moment.
        if (startDate == null)
            startDate = new Date();
        setStartDate(startDate);
        // Frequency is at least 1, so each step of calculateNextDate moves forward and the
        // term-counting loop in recur ends.
        setFrequency(Math.max(1, frequency));
        setTermLength(Math.max(0, termLength));
        setQuantity(Math.max(0, quantity));
        setInterval(RUtil.parseRRange(interval));
        if (term != null) {
            setTerm(RUtil.parseRRange(term));
            // When a term is given, its length is raised to at least 1, overriding the 0 floor set
            // above.
            setTermLength(Math.max(1, termLength));
        }
        setBalance(balance);
        setPayment(payment);
    }

    /**
     * Calculates the next date for an event based on the date and pattern
     * provided.
     * 
     * @param date
     *          the current date
     * @param interval
     *          the calendar interval
     * @param frequency
     *          the number of intervals
     * @return the date the next event should occur
     */
    public static Date calculateNextDate(Date date, RRange interval, int frequency) {
        // Calendar.add clamps to the end of a shorter month, so day 31 plus one MONTH lands on
        // that month's last day, and later steps build on the clamped date.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        switch (interval) {
        case DAY:
            cal.add(Calendar.DAY_OF_YEAR, frequency);
            break;
        case WEEK:
            cal.add(Calendar.WEEK_OF_YEAR, frequency);
            break;
        case MONTH:
            cal.add(Calendar.MONTH, frequency);
            break;
        case YEAR:
            cal.add(Calendar.YEAR, frequency);
            break;
        }
        return cal.getTime();
    }

    /**
     * Generates payments for the schedule. This method fills the payments
     * ArrayList with GenericPayment objects.
     * 
     * @param schedule
     *          a reference to the recurring schedule that the payments will be
     *          added to
     */
    public void recur(Schedule schedule) {
        // Copied so the first payment's date is not the pattern's own startDate object.
        Date current = new Date(startDate.getTime());
        BigDecimal remainder = new BigDecimal(balance.toString());
        GenericPayment master = schedule.getType();
        GenericPayment p = null;
        int qty = quantity;
        double margin = 1.00;

        // With no quantity, the count comes from the payment size or from the term.
        if (qty == 0) {
            if (payment != null && balance != null) {
                // Example: balance 1100.00 and payment 300 give 3 payments; margin 0.49 then
                // decides what happens to the 200.00 left.
                qty = balance.divide(payment, BigDecimal.ROUND_HALF_DOWN).intValue();
                margin = 0.49;
            } else if (term != null && termLength > 0) {
                // Counts payment dates strictly before the term's end. Example: a MONTH term of 12
                // with interval MONTH and frequency 1 gives 12 payments.
                Date last = calculateNextDate(startDate, term, termLength);
                Date d = new Date(startDate.getTime());
                while (d.before(last)) {
                    qty++;
                    d = calculateNextDate(d, interval, frequency);
                }
            }
        }

        // Now let's populate payments
        // First calculate payment if missing
        if (payment == null) {
            // Example: 1000.00 over 3 gives 333.33, and the 0.01 left is folded into the last
            // payment below. The computed amount stays on the pattern after recur returns.
            payment = balance.divide(new BigDecimal(qty), BigDecimal.ROUND_HALF_EVEN).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        }

        // clear payments
        schedule.setPayments(new ArrayList<GenericPayment>());

        // Payments are rebuilt from scratch on every call, with ids starting at 1.
        for (int i = 0; i < qty; i++) {
            p = master.clone();
            p.setId(Integer.toString(i + 1));
            p.setRecurSchedulesId(schedule.getId());
            p.setPaymentAmount(payment);
            p.setPaymentDate(current);

            // Running balance after this payment, kept at two decimals.
            remainder = remainder.subtract(payment).setScale(2, BigDecimal.ROUND_HALF_EVEN);
            p.setRemainingBalance(remainder);
            schedule.getPayments().add(p);
            current = calculateNextDate(current, interval, frequency);
        }

        // Calculate if there should be a balloon payment
        BigDecimal m = payment.multiply(new BigDecimal(margin));
        // A leftover above margin times one payment becomes an extra payment; a smaller nonzero
        // leftover is added to the last payment. Example: payment 300 and margin 0.49 give 147, so
        // 200.00 left adds a fourth payment, while 100.00 left makes the last payment 400.00.
        if (remainder.compareTo(m) > 0) { // If remainder > m
            // Add additional payment for remainder
            p = master.clone();
            p.setId(Integer.toString(qty + 1));
            p.setRecurSchedulesId(schedule.getId());
            p.setPaymentAmount(remainder);
            p.setPaymentDate(current);
            p.setRemainingBalance(new BigDecimal(0.00));
            schedule.getPayments().add(p);
        } else if (!remainder.equals(new BigDecimal(0))) {
            // Add remainder to last payment
            BigDecimal balloon = p.getPaymentAmount().add(remainder).setScale(2, BigDecimal.ROUND_HALF_EVEN);
            p.setPaymentAmount(balloon);
            p.setRemainingBalance(new BigDecimal(0.00));
        }

        schedule.getPayments().trimToSize();
        // The schedule keeps this pattern, including any payment amount filled in above.
        schedule.setPattern(this);
    }

    public RPatternType getType() {
        return type;
    }

    public void setType(RPatternType type) {
        this.type = type;
    }

    public RRange getInterval() {
        return interval;
    }

    public void setInterval(RRange interval) {
        this.interval = interval;
    }

    public RRange getTerm() {
        return term;
    }

    public void setTerm(RRange term) {
        this.term = term;
    }

    public BigDecimal getPayment() {
        return payment;
    }

    public void setPayment(BigDecimal payment) {
        this.payment = payment;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getTermLength() {
        return termLength;
    }

    public void setTermLength(int termLength) {
        this.termLength = termLength;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        // LEGACY carries no schedule details, so only a marker is written; parseRPattern maps it
        // back.
        if (type == RPatternType.LEGACY)
            return "LEGACY_PATTERN";

        // The field order must match parseRPattern: type|startMillis|interval|frequency, then
        // balance|quantity, balance|payment or balance|term|termLength depending on type. Amounts
        // are written at two decimals.
        StringBuffer s = new StringBuffer();
        s.append(type);
        s.append('|');
        s.append(startDate.getTime());
        s.append('|');
        s.append(interval);
        s.append('|');
        s.append(frequency);
        s.append('|');
        switch (type) {
        case CONTINUOUS:
            s.append(balance.setScale(2, BigDecimal.ROUND_HALF_EVEN));
            s.append('|');
            s.append(quantity);
            break;
        case PAYMENT:
            s.append(balance.setScale(2, BigDecimal.ROUND_HALF_EVEN));
            s.append('|');
            s.append(payment.setScale(2, BigDecimal.ROUND_HALF_EVEN));
            break;
        case TERM:
            s.append(balance.setScale(2, BigDecimal.ROUND_HALF_EVEN));
            s.append('|');
            s.append(term);
            s.append('|');
            s.append(termLength);
            break;
        }
        return s.toString();
    }

    public static RPattern parseRPattern(String value) {
        String error = "Invalid recurring pattern format.";
        RPattern pattern = null;
        if (value == null)
            throw new RecurringPatternFormatException(error);

        // A LEGACY pattern holds only its type and a start date of now.
        if (value.equals("LEGACY_PATTERN")) {
            pattern = new RPattern();
            pattern.setStartDate(new Date());
            pattern.setType(RPatternType.LEGACY);
        } else if (value.contains("|")) {
            // The pipe is escaped because split takes a regular expression.
            String[] parts = value.split("\\|");
            try {
                RPatternType type = RPatternType.valueOf(parts[0]);
                Date start = new Date(Long.parseLong(parts[1]));
                int frequency = Integer.parseInt(parts[3]);
                switch (type) {
                case CONTINUOUS:
                    pattern = new RPattern(start, parts[2], frequency, RUtil.parseBigDecimal(parts[4]), null, null, 0,
                            parts.length > 5 ? Integer.parseInt(parts[5]) : 1);
                    break;
                case PAYMENT:
                    pattern = new RPattern(start, parts[2], frequency, RUtil.parseBigDecimal(parts[4]),
                            RUtil.parseBigDecimal(parts[5]), null, 0, 0);
                    break;
                case TERM:
                    pattern = new RPattern(start, parts[2], frequency, RUtil.parseBigDecimal(parts[4]), null,
                            parts[5], Integer.parseInt(parts[6]), 0);
                    break;
                }
                // The constructor does not set the type, so it is assigned here.
                pattern.setType(type);
            } catch (Exception e) {
                throw new RecurringPatternFormatException(error);
            }
        } else
            throw new RecurringPatternFormatException(error);

        return pattern;
    }
}
