/*
 * Checks that ScheduleManager stores schedules with ACH or credit card payments, reads them back,
 * finds them by customer or account number, and deactivates them. The tables are emptied before
 * each test, and saved() builds and stores a three-payment monthly schedule of 1000.00 for a given
 * customer. Removing a schedule, or processing its last payment, keeps the row but sets its
 * inactive flag. After that, find(id) returns null while find(id, false) still returns the
 * schedule. Saving a paid continuous schedule moves its single payment on to the next date.
 */
package com.jalrivo.recurring;

import static com.jalrivo.recurring.ScheduleCreateTest.assertPayments;
import static com.jalrivo.recurring.ScheduleCreateTest.date;
import static com.jalrivo.recurring.ScheduleCreateTest.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

public class ScheduleManagerPersistenceTest {

    /**
     * Status the found payments carry when none was set before saving.
     */
    private static final String WAITING = RProcessStatus.WAITING.toString();

    @Before
    public void emptyTables() throws Exception {
        TestDb.clear();
    }

    private static Schedule saved(GenericPayment type, String customerId) throws Exception {
        Schedule s = ScheduleManager.createByNumberOfPayments(type, date("2027-01-15"), "MONTH", 1, new BigDecimal("1000.00"), 3);
        s.setCustomerId(customerId);
        s.setPayorFirstName("Jane");
        s.setPayorLastName("Doe");
        assertTrue(ScheduleManager.save(s));
        return s;
    }

    private static ACHPayment ach(String account) {
        // Only the account number varies; the other arguments stay fixed in every test.
        return new ACHPayment("1001", "2027-01-10", account, "021000021", "PPD");
    }

    private static String ids(ArrayList<Schedule> schedules) {
        ArrayList<String> ids = new ArrayList<String>();
        for (Schedule s : schedules) {
            ids.add(s.getId());
        }
        // Sorted so that results compare as text without depending on the order in which the
        // database returns rows.
        ids.sort(null);
        return ids.toString();
    }

    private static String ids(Schedule... schedules) {
        return ids(new ArrayList<Schedule>(Arrays.asList(schedules)));
    }

    @Test
    public void savesAndFindsAnAchSchedule() throws Exception {
        Schedule s = saved(ach("123456789"), "C1");
        Schedule found = ScheduleManager.find(s.getId());
        assertPayments(found, "1 2027-01-15 333.33 666.67", "2 2027-02-15 333.33 333.34", "3 2027-03-15 333.34 0.00");
        assertEquals("Jane Doe C1", found.getPayorFirstName() + " " + found.getPayorLastName() + " " + found.getCustomerId());
        ACHPayment p = (ACHPayment) found.getPayments().get(2);
        assertEquals("123456789 021000021 " + WAITING, p.getBankAccountNumber() + " " + p.getBankRouteNumber() + " " + p.getProcessStatus());
        // Comparing the pattern strings checks that the stored pattern matches the one the
        // schedule was created with.
        assertEquals(s.getPattern().toString(), found.getPattern().toString());
    }

    @Test
    public void savesAndFindsACreditCardScheduleAndOverwritesIt() throws Exception {
        Schedule s = saved(new CreditCardPayment("4111111111111111", "12", "2030"), "C1");
        s.getPayments().get(0).setMemo("first");
        // A second save of the same schedule replaces what was stored, so the memo set in between
        // shows up on find.
        assertTrue(ScheduleManager.save(s));
        Schedule found = ScheduleManager.find(s.getId());
        assertPayments(found, "1 2027-01-15 333.33 666.67", "2 2027-02-15 333.33 333.34", "3 2027-03-15 333.34 0.00");
        assertEquals("Jane Doe", found.getPayorFirstName() + " " + found.getPayorLastName());
        CreditCardPayment p = (CreditCardPayment) found.getPayments().get(0);
        assertEquals("4111111111111111 12/2030 first " + WAITING,
                p.getCardNumber() + " " + p.getCardExpirationMonth() + "/" + p.getCardExpirationYear() + " " + p.getMemo() + " " + p.getProcessStatus());
    }

    @Test
    public void existsAndRemove() throws Exception {
        Schedule s = saved(ach("123456789"), "C1");
        assertTrue(ScheduleManager.exists(s.getId()));
        assertFalse(ScheduleManager.exists("no-such-id"));

        ScheduleManager.remove(s.getId());
        assertNull(ScheduleManager.find(s.getId()));
        // The default find skips inactive schedules, while passing false returns the schedule with
        // its flag set.
        assertTrue(ScheduleManager.find(s.getId(), false).isInactiveFlag());
        try {
            ScheduleManager.remove("no-such-id");
            throw new AssertionError("removing an unknown schedule must fail");
        } catch (RecurringException expected) {
            // Removing an unknown id throws RecurringException, whose message is the
            // errors.remove-schedule parameter.
            assertEquals(RUtil.getParameter("errors.remove-schedule"), expected.getMessage());
        }
    }

    @Test
    public void findsByCustomerByNumberAndListsCustomers() throws Exception {
        Schedule a = saved(ach("111"), "C1");
        Schedule b = saved(ach("222"), "C1");
        Schedule c = saved(ach("111"), "C2");
        Schedule card = saved(new CreditCardPayment("4111111111111111", "12", "2030"), "C3");

        ArrayList<Schedule> mine = ScheduleManager.findMultiple(new ACHPayment(), "C1");
        assertEquals(ids(a, b), ids(mine));
        assertEquals(3, mine.get(0).getPayments().size());
        assertEquals(3, mine.get(1).getPayments().size());

        // C1 and C2 both have a schedule on account 111, and the three-argument form narrows the
        // search to customer C2.
        assertEquals(ids(a, c), ids(ScheduleManager.findNumber(new ACHPayment(), "111")));
        assertEquals(ids(c), ids(ScheduleManager.findNumber(new ACHPayment(), "111", "C2")));
        assertEquals(ids(card), ids(ScheduleManager.findNumber(new CreditCardPayment(), "4111111111111111")));

        // Each customer is listed once per payment type, C1 before C2; C3 appears only under
        // credit card.
        assertEquals("[C1, C2]", ScheduleManager.findCustomers(new ACHPayment(), true).toString());
        assertEquals("[C3]", ScheduleManager.findCustomers(new CreditCardPayment(), true).toString());

        ScheduleManager.remove(b.getId());
        assertEquals(ids(a), ids(ScheduleManager.findMultiple(new ACHPayment(), "C1")));
        // After b is removed, the default search skips it, and the false form returns only the
        // inactive schedule b.
        assertEquals(ids(b), ids(ScheduleManager.findMultiple(new ACHPayment(), "C1", false)));
    }

    @Test
    public void processedContinuousPaymentRollsOnFromItsOwnDate() throws Exception {
        Schedule s = ScheduleManager.createContinuousSchedule(ach("123456789"), date("2027-01-15"), "MONTH", 1, new BigDecimal("50.00"));
        for (String next : new String[] { "2027-02-15", "2027-03-15" }) {
            GenericPayment p = s.getPayments().get(0);
            // Marking the single payment paid and saving moves it one month on from its own date,
            // back to WAITING with no process date; the second pass shows the next date counts
            // from the rolled date, not the start.
            p.setProcessDate(new Date());
            p.setProcessStatus(RProcessStatus.PAID.toString());
            ScheduleManager.save(s);
            s = ScheduleManager.find(s.getId());
            p = s.getPayments().get(0);
            assertEquals(next + " " + WAITING, day(p.getPaymentDate()) + " " + p.getProcessStatus());
            assertNull(p.getProcessDate());
        }
    }

    @Test
    public void scheduleTurnsInactiveOnceItsLastPaymentIsProcessed() throws Exception {
        Schedule s = saved(ach("123456789"), "C1");
        // Processing the second payment leaves the schedule active; processing the third payment
        // deactivates it even though the first was never processed.
        s.getPayments().get(1).setProcessDate(new Date());
        ScheduleManager.save(s);
        assertNotNull(ScheduleManager.find(s.getId()));

        s.getPayments().get(2).setProcessDate(new Date());
        ScheduleManager.save(s);
        assertNull(ScheduleManager.find(s.getId()));
        assertTrue(ScheduleManager.find(s.getId(), false).isInactiveFlag());
    }
}
