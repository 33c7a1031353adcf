/*
 * Checks how ScheduleManager's create methods lay out payments for each pattern type, how the paid
 * and remaining balances follow payment status, and how an RPattern turns into a pipe-separated
 * string and back. The static helpers date, day, amount and assertPayments are shared with the
 * other tests, so schedules are compared as plain text rather than as Date and BigDecimal values.
 */
package com.jalrivo.recurring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class ScheduleCreateTest {

    /**
     * Parses in the default time zone with no time part; day formats back the same way, so a date
     * round trips to the same text.
     */
    static Date date(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(day);
    }

    static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    static String amount(BigDecimal value) {
        // Forces two decimals with half-even rounding so amounts of any scale compare as text, for
        // example 400 prints as 400.00.
        return value.setScale(2, BigDecimal.ROUND_HALF_EVEN).toString();
    }

    /** Checks each payment as "number date amount remaining". */
    static void assertPayments(Schedule schedule, String... expected) {
        List<GenericPayment> payments = schedule.getPayments();
        assertEquals(expected.length, payments.size());
        for (int i = 0; i < expected.length; i++) {
            GenericPayment p = payments.get(i);
            // Payment ids are numbered from 1 within the schedule, and the remaining balance is
            // what is left after that payment.
            assertEquals(expected[i], p.getId() + " " + day(p.getPaymentDate()) + " " + amount(p.getPaymentAmount())
                    + " " + amount(p.getRemainingBalance()));
        }
    }

    @Test
    public void continuousScheduleHasOnePaymentAndTheFlag() throws Exception {
        Schedule s = ScheduleManager.createContinuousSchedule(new ACHPayment(), date("2027-01-15"), "MONTH", 1, new BigDecimal("50.00"));
        assertTrue(s.isContinuousFlag());
        assertPayments(s, "1 2027-01-15 50.00 0.00");
    }

    @Test
    public void numberOfPaymentsFoldsTheCentsIntoTheLastPayment() throws Exception {
        Schedule s = ScheduleManager.createByNumberOfPayments(new ACHPayment(), date("2027-01-15"), "WEEK", 2, new BigDecimal("1000.00"), 3);
        // 1000.00 / 3 gives 333.33 twice, and the last payment takes 1000.00 − 666.66 = 333.34;
        // every 2 weeks from 2027-01-15 gives 01-29 and 02-12.
        assertPayments(s, "1 2027-01-15 333.33 666.67", "2 2027-01-29 333.33 333.34", "3 2027-02-12 333.34 0.00");
    }

    @Test
    public void paymentAmountAddsASmallRemainderToTheLastPayment() throws Exception {
        Schedule s = ScheduleManager.createByPaymentAmount(new ACHPayment(), date("2027-01-15"), "MONTH", 1, new BigDecimal("1000.00"), new BigDecimal("300.00"));
        // Two payments of 300.00 leave 100.00, which is added to the last payment as 400.00 rather
        // than paid as a fourth payment.
        assertPayments(s, "1 2027-01-15 300.00 700.00", "2 2027-02-15 300.00 400.00", "3 2027-03-15 400.00 0.00");
    }

    @Test
    public void paymentAmountPaysALargeRemainderAsANumberedBalloonPayment() throws Exception {
        Schedule s = ScheduleManager.createByPaymentAmount(new ACHPayment(), date("2027-01-15"), "WEEK", 2, new BigDecimal("1000.00"), new BigDecimal("400.00"));
        // Two payments of 400.00 leave 200.00, which is paid as its own third payment rather than
        // folded into the second.
        assertPayments(s, "1 2027-01-15 400.00 600.00", "2 2027-01-29 400.00 200.00", "3 2027-02-12 200.00 0.00");
    }

    @Test
    public void termSpreadsThePrincipleOverTheTerm() throws Exception {
        Schedule s = ScheduleManager.createByTerm(new ACHPayment(), date("2027-01-15"), "MONTH", 1, new BigDecimal("1000.00"), "YEAR", 1);
        assertEquals(12, s.getPayments().size());
        for (int i = 0; i < 11; i++) {
            GenericPayment p = s.getPayments().get(i);
            assertEquals(String.format("2027-%02d-15", i + 1), day(p.getPaymentDate()));
            assertEquals("83.33", amount(p.getPaymentAmount()));
        }
        GenericPayment last = s.getPayments().get(11);
        // Eleven payments of 83.33 total 916.63, so the twelfth payment takes the remaining 83.37.
        assertEquals("2027-12-15 83.37 0.00", day(last.getPaymentDate()) + " " + amount(last.getPaymentAmount()) + " " + amount(last.getRemainingBalance()));
    }

    @Test
    public void paidAndRemainingBalanceFollowThePaidPayments() throws Exception {
        Schedule s = ScheduleManager.createByNumberOfPayments(new CreditCardPayment(), date("2027-01-15"), "MONTH", 1, new BigDecimal("1000.00"), 3);
        assertEquals("0.00", amount(s.getPaidBalance()));
        // Only the paid payment counts: 333.33 paid, leaving 1000.00 − 333.33 = 666.67.
        s.getPayments().get(0).setProcessStatus(RProcessStatus.PAID.toString());
        assertEquals("333.33", amount(s.getPaidBalance()));
        assertEquals("666.67", amount(s.getRemainingBalance()));
    }

    @Test
    public void patternStringRoundTrips() throws Exception {
        Schedule s = ScheduleManager.createByTerm(new ACHPayment(), date("2027-01-15"), "MONTH", 1, new BigDecimal("1000.00"), "YEAR", 1);
        String text = s.getPattern().toString();
        // The fields follow the createByTerm arguments in order, with the start date written as
        // epoch milliseconds.
        assertEquals("TERM|" + date("2027-01-15").getTime() + "|MONTH|1|1000.00|YEAR|1", text);
        assertEquals(text, RPattern.parseRPattern(text).toString());

        RPattern continuous = new RPattern(date("2027-01-15"), "MONTH", 1, new BigDecimal("150.00"), null, null, 0, 3);
        continuous.setType(RPatternType.CONTINUOUS);
        // A continuous pattern keeps its quantity of 3 through the string form.
        assertEquals(3, RPattern.parseRPattern(continuous.toString()).getQuantity());
    }

    @Test(expected = RecurringPatternFormatException.class)
    public void malformedPatternStringIsRejected() {
        // The start date field must be a number, so "tomorrow" fails to parse and the format
        // exception is thrown.
        RPattern.parseRPattern("TERM|tomorrow|MONTH|1|1000.00|YEAR|1");
    }
}
