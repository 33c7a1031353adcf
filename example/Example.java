/*
 * Builds a monthly ACH payment schedule, fills in the payor's name and address, then appends the
 * recurrence agreement and writes its PDF bytes to the path given as the first argument. It saves
 * the schedule, looks it up again by its id, and prints each payment's id, date, amount and
 * remaining balance, and whether the schedule exists.
 */
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import com.jalrivo.recurring.ACHPayment;
import com.jalrivo.recurring.GenericPayment;
import com.jalrivo.recurring.Schedule;
import com.jalrivo.recurring.ScheduleManager;

/**
 * Builds a year of monthly ACH payments for customer DEMO, writes its agreement PDF
 * to the file named on the command line, saves the schedule and reads it back.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // One format serves both to parse the start date and to print each payment's date, so the
        // two read alike.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        ACHPayment ach = new ACHPayment("1001", "2027-01-10", "123456789", "021000021", "PPD");
        Schedule schedule = ScheduleManager.createByTerm(ach, day.parse("2027-01-15"), "MONTH", 1, new BigDecimal("1200.00"), "YEAR", 1);
        schedule.setCustomerId("DEMO");
        schedule.setPayorFirstName("Jane");
        schedule.setPayorLastName("Doe");
        schedule.setPayorAddress("9 Elm St");
        schedule.setPayorCity("Dayton");
        schedule.setPayorState("OH");
        schedule.setPayorZip("45402");

        // The agreement is appended here, before its PDF bytes are read on the next lines.
        ScheduleManager.appendRecurrenceAgreement(schedule);
        // Without a command-line argument, args[0] throws ArrayIndexOutOfBoundsException before
        // anything is saved; try-with-resources closes the stream even if the write fails.
        try (FileOutputStream out = new FileOutputStream(args[0])) {
            out.write(schedule.getRecurrenceAgreementPDF());
        }
        ScheduleManager.save(schedule);

        // The lookup uses the id the schedule holds after save.
        Schedule found = ScheduleManager.find(schedule.getId());
        System.out.println("Schedule " + found.getId() + " for " + found.getPayorFirstName() + " " + found.getPayorLastName());
        for (GenericPayment p : found.getPayments()) {
            System.out.println(p.getId() + "  " + day.format(p.getPaymentDate()) + "  " + p.getPaymentAmount() + "  remaining " + p.getRemainingBalance());
        }
        System.out.println("exists: " + ScheduleManager.exists(found.getId()));
    }
}
