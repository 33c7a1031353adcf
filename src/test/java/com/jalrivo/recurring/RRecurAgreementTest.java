/*
 * Checks the recurrence agreement PDF that ScheduleManager.appendRecurrenceAgreement builds from a
 * schedule, its payor fields and the customer rows in 4ucust and recur_customer_agreements. Before
 * each test, customers() seeds two customers. Each test then reads the PDF back with PdfReader and
 * PdfTextExtractor and checks the page count and the text on each page. The first test also saves
 * the schedule and finds it again, to check that the stored PDF bytes come back unchanged.
 */
package com.jalrivo.recurring;

import static com.jalrivo.recurring.ScheduleCreateTest.date;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

public class RRecurAgreementTest {

    @Before
    public void customers() throws Exception {
        TestDb.clear();
        // Customer TWO has both agreement flags set to 1 and ONE has both at 0; the tests expect
        // TWO to produce a second terms page and ONE to produce none.
        TestDb.execute("INSERT INTO 4ucust VALUES ('TWO', 'Acme Lending', '1 Main St', 'Springfield', 'IL', '62701'),"
                + " ('ONE', 'Solo Finance', '2 Side St', 'Salem', 'OR', '97301')",
                "INSERT INTO recur_customer_agreements VALUES ('TWO', 'Payment Terms', 'You agree to pay.', 1, 1),"
                + " ('ONE', 'Unused', 'Unused', 0, 0)");
    }

    private static Schedule agreement(String customerId) throws Exception {
        return agreement(ScheduleManager.createByNumberOfPayments(new ACHPayment(), date("2027-01-15"), "MONTH", 1, new BigDecimal("1000.00"), 3), customerId);
    }

    /**
     * Fills in every payor field the PDF prints, then asserts the agreement was attached; taking a
     * Schedule lets a continuous or reloaded schedule be used as well.
     */
    private static Schedule agreement(Schedule s, String customerId) throws Exception {
        s.setCustomerId(customerId);
        s.setPayorFirstName("Jane");
        s.setPayorLastName("Doe");
        s.setPayorAddress("9 Elm St");
        s.setPayorCity("Dayton");
        s.setPayorState("OH");
        s.setPayorZip("45402");
        assertTrue(ScheduleManager.appendRecurrenceAgreement(s));
        return s;
    }

    @Test
    public void writesTheAgreementPdfAndSavesIt() throws Exception {
        Schedule s = agreement("TWO");
        PdfReader reader = new PdfReader(s.getRecurrenceAgreementPDF());
        assertEquals(2, reader.getNumberOfPages());
        String page1 = new PdfTextExtractor(reader).getTextFromPage(1);
        // $333.34 is the last of three payments of 1000.00, which takes the leftover cent (333.33
        // + 333.33 + 333.34); "Page 1" is the footer text drawn at the end of each page.
        for (String text : new String[] { "Acme Lending", "Jane Doe", "withdrawn from your checking account", "$333.34", "Page 1" }) {
            assertTrue(text, page1.contains(text));
        }
        String page2 = new PdfTextExtractor(reader).getTextFromPage(2);
        assertTrue(page2.contains("Payment Terms") && page2.contains("Witness Signature:") && page2.contains("Page 2"));

        ScheduleManager.save(s);
        assertArrayEquals(s.getRecurrenceAgreementPDF(), ScheduleManager.find(s.getId()).getRecurrenceAgreementPDF());
    }

    @Test
    public void agreementPageFollowsTheCustomerFlags() throws Exception {
        Schedule continuous = ScheduleManager.createContinuousSchedule(new CreditCardPayment(), date("2027-01-15"), "WEEK", 2, new BigDecimal("50.00"));
        PdfReader reader = new PdfReader(agreement(continuous, "ONE").getRecurrenceAgreementPDF());
        assertEquals(1, reader.getNumberOfPages());
        String page1 = new PdfTextExtractor(reader).getTextFromPage(1);
        // A credit card payment switches the wording from withdrawal to charge, and a continuous
        // schedule states its amount and interval instead of a payment count.
        assertTrue(page1, page1.contains("charged to your credit card") && page1.contains("Continuous payments of $50.00 will recur every 2 Weeks"));

        ScheduleManager.save(continuous);
        // Rebuilding the agreement from the found copy shows that the continuous pattern survives
        // save and find.
        reader = new PdfReader(agreement(ScheduleManager.find(continuous.getId()), "ONE").getRecurrenceAgreementPDF());
        assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("Continuous payments of $50.00"));

        Schedule none = ScheduleManager.createByNumberOfPayments(new ACHPayment(), date("2027-01-15"), "MONTH", 1, new BigDecimal("1000.00"), 3);
        // No customer row has the id NONE, so no agreement is built, the call returns false and
        // the PDF stays null.
        none.setCustomerId("NONE");
        assertFalse(ScheduleManager.appendRecurrenceAgreement(none));
        assertNull(none.getRecurrenceAgreementPDF());
    }
}
