package com.jalrivo.recurring;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Static factory and persistence manager for objects
 * of type Schedule as well as associated GenericPayment subclasses.
 *
 * <p>Applications should use the static factory methods
 * within this class rather than construct Schedule objects manually.
 *
 * <p>The save(Schedule) and remove(String) methods
 * provide persistence for records of type Schedule.
 * Floating point types of the Schedule object and its associated GenericPayment object(s)
 * are inserted into the database using the PreparedStatement.setDouble(int, double)
 * method, so the scale of a BigDecimal is not stored.
 */
public class ScheduleManager {
	/**
	 * Primary logging facility for all things log4j.
	 * All methods for this class will log through this object.
	 */
	private static final Logger log = Logger.getLogger("com.jalrivo.recurring.ScheduleManager");
	
	/**
	 * Private constructor to prevent instantiation of this static utility class.
	 */
	private ScheduleManager() {
	}

	/**
	 * Create common Schedule
	 * @param paymentType
	 * @param paymentPrinciple
	 * @return the new schedule, without payments
	 */
	private static Schedule create(GenericPayment paymentType, BigDecimal paymentPrinciple) {
		// One id links the schedule row and its payment rows. It is also set on the type payment
		// so that copies of it carry the schedule id.
		String recurScheduleId = UUID.randomUUID().toString();
		paymentType.setRecurSchedulesId(recurScheduleId);

		Schedule schedule = new Schedule();
		schedule.setId(recurScheduleId);
		schedule.setContinuousFlag(false);
		schedule.setInactiveFlag(false);
		schedule.setType(paymentType);
		schedule.setPayments(new ArrayList<GenericPayment>());
		schedule.setDateCreated(new Date());
		schedule.setDateModified(new Date());
		schedule.setPaymentPrinciple(paymentPrinciple);
		
		return schedule;
	}

	/**
	 * Create new continuous billing Schedule based off an r pattern.
	 * 
	 * @param paymentType
	 * @param startDate
	 * @param interval
	 * @param frequency
	 * @param paymentAmount
	 * @return the new schedule
	 */
	public static Schedule createContinuousSchedule(GenericPayment paymentType, Date startDate, String interval, int frequency, BigDecimal paymentAmount) {
		RPattern input = new RPattern(startDate, interval, frequency, paymentAmount, null, null, 0, 1);
		input.setType(RPatternType.CONTINUOUS);
		
		Schedule schedule = create(paymentType, paymentAmount);
		input.recur(schedule);
		
		// create() always starts with this flag false, so it has to be set after create().
		// updateScheduleFlags then rolls only the first payment forward to each next date.
		schedule.setContinuousFlag(true);

		return schedule;
	}

	/**
	 * Create new schedule for given payment quantity.
	 *
	 * @param paymentType
	 * @param startDate
	 * @param interval
	 * @param frequency
	 * @param paymentPrinciple
	 * @param quantityOfPayments
	 * @return the new schedule
	 */
	public static Schedule createByNumberOfPayments(GenericPayment paymentType, Date startDate, String interval, int frequency, BigDecimal paymentPrinciple, int quantityOfPayments) {
		RPattern input = new RPattern(startDate, interval, frequency, paymentPrinciple, null, null, 0, quantityOfPayments);
		input.setType(RPatternType.PAYMENT);
		
		Schedule schedule = create(paymentType, paymentPrinciple);
		input.recur(schedule);

		return schedule;
	}
	
	/**
	 * Create a new schedule based off the payment amount
	 * 
	 * @param paymentType
	 * @param startDate
	 * @param interval
	 * @param frequency
	 * @param paymentPrinciple
	 * @param paymentAmount
	 * @return the new schedule
	 */
	public static Schedule createByPaymentAmount(GenericPayment paymentType, Date startDate, String interval, int frequency, BigDecimal paymentPrinciple, BigDecimal paymentAmount) {
		RPattern input = new RPattern(startDate, interval, frequency, paymentPrinciple, paymentAmount, null, 0, 0);
		input.setType(RPatternType.PAYMENT);
		
		Schedule schedule = create(paymentType, paymentPrinciple);
		input.recur(schedule);
		
		return schedule;
	}
	
	/**
	 * Create a new schedule based off a term and its length.
	 * @param paymentType
	 * @param startDate
	 * @param interval
	 * @param frequency
	 * @param paymentPrinciple
	 * @param term
	 * @param n length of the term
	 * @return the new schedule
	 */
	public static Schedule createByTerm(GenericPayment paymentType, Date startDate, String interval, int frequency, BigDecimal paymentPrinciple, String term, int n) {
		RPattern input = new RPattern(startDate, interval, frequency, paymentPrinciple, null, term, n, 0);
		input.setType(RPatternType.TERM);

		Schedule schedule = create(paymentType, paymentPrinciple);
		input.recur(schedule);
		
		return schedule;
	}

	/**
	 * For each GenericPayment object found within this object's payments collection,
	 * save the internal state of this object to the database.
	 * 
	 * <p>This method automatically handles insert versus update. That is, the unique
	 * identifier of this object determines if this object is inserted new,
	 * or a previous record is overwritten.
	 * 
	 * @param s The schedule to save
	 * @return true if the schedule and all its payments were saved
	 * @throws RecurringException
	 */
	public static boolean save(Schedule s) throws RecurringException {
		boolean success;
		Connection conn = RUtil.getPDC4UDBConnection();
		
		try {
			// This runs before anything is written, so the saved rows already carry the advanced
			// payment date or the new inactive flag. It changes the caller's schedule in memory
			// whether or not the writes below succeed.
			updateScheduleFlags(s);
			
			// The schedule row and its payment rows are written in one transaction. Each false
			// return below rolls back, which also restores the payment rows deleted by saveACH or
			// saveCreditCard.
			conn.setAutoCommit(false);
			
			success = saveSchedule(s, conn);
			if (!success) {
				conn.rollback();
				return false;
			}
				
			// The payment table is chosen from the first payment, so the schedule needs at least
			// one payment; an empty list throws IndexOutOfBoundsException. With a payment of any
			// other type, only the schedule row is committed.
			GenericPayment type = s.getPayments().get(0);
			
			if (type instanceof ACHPayment) {
				success = saveACH(s, conn);
				if (!success) {
					conn.rollback();
					return false;
				}
			} else if (type instanceof CreditCardPayment) {
				success = saveCreditCard(s, conn);
				if (!success) {
					conn.rollback();
					return false;
				}
			}
			
			conn.commit();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new RecurringException(e.getMessage());
		} finally {
			RUtil.closePDC4UDBConnection(conn);
		}

		return true;
	}

	/**
	 * Writes the schedule row and returns false when no row was affected. The bind order below
	 * must match the placeholders in the query text.
	 */
	private static boolean saveSchedule(Schedule s, Connection c) throws SQLException {
		int param = 1;
		
		StringBuffer query = new StringBuffer();
		// REPLACE deletes any existing row with the same id and inserts a new one, which is how
		// save() handles insert versus update. Because the row is rewritten, date_created is bound
		// from the object each time.
		query.append("REPLACE INTO recur_schedules SET ");
		query.append("id=?,");
		query.append("continuous_flag=?,");
		query.append("inactive_flag=?,");
		// This stores the payment table's name. find() reads it back to choose the table to join,
		// and nextSchedule() to choose the payment subclass.
		query.append("payment_table=?,");
		query.append("pattern_string=?,");
		query.append("payment_principle=?,");
		query.append("payment_for_field=?,");
		query.append("recurrence_agreement_pdf=?,");
		query.append("customer_id=?,");
		query.append("account_set=?,");
		query.append("payor_account_number=?,");
		// Each AES_ENCRYPT takes two placeholders, value then key, so a name and the key fill
		// consecutive parameter slots.
		query.append("payor_first_name=AES_ENCRYPT(?, ?),");
		query.append("payor_last_name=AES_ENCRYPT(?, ?),");
		query.append("payor_address=?,");
		query.append("payor_city=?,");
		query.append("payor_state=?,");
		query.append("payor_zip=?,");
		query.append("payor_email=?,");
		query.append("date_modified=NOW(),");
		query.append("date_created=?");
		
		PreparedStatement statement = c.prepareStatement(query.toString());
		
		statement.setString(param++, s.getId());
		statement.setInt(param++, RUtil.parseTinyInt(s.isContinuousFlag()));
		statement.setInt(param++, RUtil.parseTinyInt(s.isInactiveFlag()));
		if (s.getType() instanceof ACHPayment) {
			statement.setString(param++, "recur_ach");
		} else if (s.getType() instanceof CreditCardPayment) {
			statement.setString(param++, "recur_creditcard");
		}
		statement.setString(param++, s.getPattern().toString());
		// The value is stored as a double, so its scale is lost: 12.50 is read back as 12.5.
		statement.setDouble(param++, s.getPaymentPrinciple().doubleValue());
		statement.setString(param++, s.getPaymentForField());
		statement.setBytes(param++, s.getRecurrenceAgreementPDF());
		statement.setString(param++, s.getCustomerId());
		statement.setString(param++, s.getAccountSet());
		statement.setString(param++, s.getPayorAccountNumber());
		statement.setString(param++, s.getPayorFirstName());
		statement.setString(param++, RUtil.getParameter("encryption.key"));
		statement.setString(param++, s.getPayorLastName());
		statement.setString(param++, RUtil.getParameter("encryption.key"));
		statement.setString(param++, s.getPayorAddress());
		statement.setString(param++, s.getPayorCity());
		statement.setString(param++, s.getPayorState());
		statement.setString(param++, s.getPayorZip());
		statement.setString(param++, s.getPayorEmail());
		statement.setDate(param++, RUtil.parseDate(s.getDateCreated()));
		
		return statement.executeUpdate() > 0;
	}

	/**
	 * Replaces every recur_ach row of the schedule: one delete, then one insert per payment. It
	 * returns false at the first insert that affects no row and leaves the rollback to the caller.
	 */
	private static boolean saveACH(Schedule s, Connection c) throws SQLException {
		int param = 1;
		
		//we must delete all previous instances of this schedule from our
		//recur_ach table so that we don't get any duplicates upon saving
		//these next few statements.
		PreparedStatement statement = c.prepareStatement("DELETE FROM recur_ach WHERE recur_schedules_id=?");
		statement.setString(param++, s.getId());
		statement.executeUpdate();
		
		StringBuffer query = new StringBuffer();
		query.append("INSERT INTO recur_ach SET ");
		query.append("recur_schedules_id=?,");
		query.append("payment_amount=?,");
		query.append("payment_fee=?,");
		query.append("remaining_balance=?,");
		query.append("check_number=?,");
		query.append("check_date=?,");
		query.append("bank_account_number=AES_ENCRYPT(?, ?),");
		query.append("bank_route_number=?,");
		query.append("ach_entry_code=?,");
		query.append("payment_date=?,");
		query.append("process_date=?,");
		query.append("process_status=?,");
		query.append("memo=?");

		statement = c.prepareStatement(query.toString());
		param = 1;
			
		ACHPayment check = null;
		for (GenericPayment gp : s.getPayments()) {
			// Every payment of the schedule must be an ACHPayment; any other subclass throws
			// ClassCastException partway through the loop.
			check = (ACHPayment) gp;
			
			// The schedule id is taken from each payment, not from s. Payments built by
			// nextSchedule carry it through the master they were cloned from, and create() sets it
			// on the type payment.
			statement.setString(param++, check.getRecurSchedulesId());
			statement.setDouble(param++, check.getPaymentAmount().doubleValue());
			statement.setDouble(param++, check.getPaymentFee().doubleValue());
			statement.setDouble(param++, check.getRemainingBalance().doubleValue());
			statement.setString(param++, check.getCheckNumber());
			statement.setString(param++, check.getCheckDate());
			statement.setString(param++, check.getBankAccountNumber());
			statement.setString(param++, RUtil.getParameter("encryption.key"));
			statement.setString(param++, check.getBankRouteNumber());
			statement.setString(param++, check.getAchEntryCode());
			statement.setDate(param++, RUtil.parseDate(check.getPaymentDate()));
			statement.setDate(param++, RUtil.parseDate(check.getProcessDate()));
			statement.setString(param++, check.getProcessStatus());
			statement.setString(param++, check.getMemo());

			if (statement.executeUpdate() < 1) {
				return false;
			}
			
			// One statement is reused for every payment, so the index restarts at 1 before the
			// next row is bound.
			param = 1;
		}
	
		return true;
	}

	/**
	 * Replaces every recur_creditcard row of the schedule in the same delete-then-insert way as
	 * saveACH.
	 */
	private static boolean saveCreditCard(Schedule s, Connection c) throws SQLException {
		int param = 1;

		//we must delete all previous instances of this schedule from our
		//creditcard table so that we don't get any duplicates upon saving
		//these next few statements.
		PreparedStatement statement = c.prepareStatement("DELETE FROM recur_creditcard WHERE recur_schedules_id=?");
		statement.setString(param++, s.getId());
		statement.executeUpdate();
		
		StringBuffer query = new StringBuffer();
		query.append("INSERT INTO recur_creditcard SET  ");
		query.append("recur_schedules_id=?,");
		query.append("payment_amount=?,");
		query.append("payment_fee=?,");
		query.append("remaining_balance=?,");
		query.append("card_number=AES_ENCRYPT(?, ?),");
		query.append("card_expiration_month=?,");
		query.append("card_expiration_year=?,");
		query.append("payment_date=?,");
		query.append("process_date=?,");
		query.append("process_status=?,");
		query.append("memo=?");

		statement = c.prepareStatement(query.toString());
		param = 1;
			
		CreditCardPayment card = null;
		for (GenericPayment gp : s.getPayments()) {
			// Every payment of the schedule must be a CreditCardPayment; any other subclass throws
			// ClassCastException.
			card = (CreditCardPayment) gp;
			
			statement.setString(param++, card.getRecurSchedulesId());
			statement.setDouble(param++, card.getPaymentAmount().doubleValue());
			statement.setDouble(param++, card.getPaymentFee().doubleValue());
			statement.setDouble(param++, card.getRemainingBalance().doubleValue());
			statement.setString(param++, card.getCardNumber());
			statement.setString(param++, RUtil.getParameter("encryption.key"));
			statement.setString(param++, card.getCardExpirationMonth());
			statement.setString(param++, card.getCardExpirationYear());
			statement.setDate(param++, RUtil.parseDate(card.getPaymentDate()));
			statement.setDate(param++, RUtil.parseDate(card.getProcessDate()));
			statement.setString(param++, card.getProcessStatus());
			statement.setString(param++, card.getMemo());

			if (statement.executeUpdate() < 1) {
				return false;
			}
			
			param = 1;
		}

		return true;
	}

	/**
	 * Determine if a schedule with the given id exists in the database
	 * regardless to the state of the inactive flag.
	 * A failing query is logged and reported as not existing.
	 * @param id	unique identifier of the schedule
	 * @return true if exists in database
	 * @throws RecurringException for generic exception
	 */
	public static boolean exists(String id) throws RecurringException {
		boolean exists = false;

		Connection conn = RUtil.getPDC4UDBConnection();
		PreparedStatement statement = null;
		
		try {
			statement = conn.prepareStatement("SELECT id FROM recur_schedules WHERE id = ? LIMIT 1");
			statement.setString(1, id);
			ResultSet result = statement.executeQuery();
			exists = result.next();
			result.close();
			statement.close();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new RecurringException(RUtil.getParameter("errors.query"));
		} finally {
			RUtil.closePDC4UDBConnection(conn);
			// A return inside finally discards any exception in flight. The RecurringException
			// thrown above therefore never reaches the caller, and a failing query yields false.
			return exists;
		}
	}

	/**
	 * Given a schedule id, fetch the pertinent payment table
	 * @param recurScheduleId
	 * @param conn
	 * @return the full name of the payment table
	 */
	private static String fetchPaymentTable(String recurScheduleId, Connection conn) throws SQLException {
		// Returns null when no schedule row has this id, whatever its inactive flag.
		PreparedStatement searchStatement = conn.prepareStatement("SELECT payment_table FROM recur_schedules WHERE id=? LIMIT 1");
		searchStatement.setString(1, recurScheduleId);
		ResultSet result = searchStatement.executeQuery();
		
		if (!result.first()) {
			return null;
		}
		
		String paymentTable = result.getString("payment_table");

		result.close();
		searchStatement.close();
		
		return paymentTable;
	}
	
	/**
	 * Update a schedule's inactive state. Once inactive, a schedule
	 * will not be found by the find methods searching for active records.
	 * This effectively removes a Schedule from existance without actually
	 * deleting the record from the database.
	 * 
	 * @param recurScheduleId	unique identifier of the schedule
	 * @throws RecurringException for generic exceptions
	 */
	public static void remove(String recurScheduleId) throws RecurringException {
		Connection conn = null;
		
		try {
			conn = RUtil.getPDC4UDBConnection();
			PreparedStatement statement;
			
			statement = conn.prepareStatement("SELECT id FROM recur_schedules WHERE id = ? LIMIT 1");
			statement.setString(1, recurScheduleId);
			// The existence check comes first so that an unknown id raises errors.remove-schedule
			// instead of running an update that touches no row. Being a RecurringException, it
			// bypasses the SQLException handler below.
			boolean exists = statement.executeQuery().next();
			if (!exists) {
				throw new RecurringException(RUtil.getParameter("errors.remove-schedule"));
			}

			// A schedule that is already inactive passes the check and is simply set inactive
			// again.
			statement = conn.prepareStatement("UPDATE recur_schedules SET inactive_flag = 1 WHERE id = ? LIMIT 1");
			statement.setString(1, recurScheduleId);
			statement.execute();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new RecurringException(RUtil.getParameter("errors.query"));
		} finally {
			RUtil.closePDC4UDBConnection(conn);
		}
	}
	
	/**
	 * Search for a single active schedule with the given id.
	 * Exclude all inactive schedules.
	 * 
	 * @param recurScheduleId
	 * @return the schedule, or null if none was found
	 * @throws RecurringException
	 */
	public static Schedule find(String recurScheduleId) throws RecurringException {
		return find(recurScheduleId, true);
	}
	
	/**
	 * Search for a single schedule with the given id, together with all of its payments.
	 * Either active or inactive records are searched, depending on the active flag.
	 * 
	 * <p>A return of null indicates that no schedule with the given id and state
	 * was found, or that its payment table is unknown.
	 * 
	 * @param recurScheduleId  
	 * @param active
	 * @return the schedule, or null if none was found
	 * @throws RecurringException
	 */
	public static Schedule find(String recurScheduleId, boolean active) throws RecurringException {
		Schedule schedule = null;
		StringBuffer query = null;
		Connection conn = RUtil.getPDC4UDBConnection();
		
		try {
			PreparedStatement searchStatement = null;
			ResultSet result;
			
			String paymentTable = fetchPaymentTable(recurScheduleId, conn);
			
			if (null == paymentTable) {
				//no payment table is known for this id so
				//return null as to indicate no discovered record.
				return null;
			}
			
			query = new StringBuffer();
			
			if ((paymentTable != null) && paymentTable.equals("recur_ach")) {
				query.append("SELECT ");
				query.append(" AES_DECRYPT(s.payor_first_name, ?) AS payor_first_name,");
				query.append(" AES_DECRYPT(s.payor_last_name, ?) AS payor_last_name,");
				query.append(" AES_DECRYPT(p.bank_account_number, ?) AS bank_account_number,");
				// The decrypted aliases must stay ahead of s.* and p.*, which bring in the
				// encrypted columns under the same names. ResultSet.getString(label) returns the
				// first column whose label matches, so moving these after the wildcards would
				// return ciphertext.
				query.append(" s.*,");
				query.append(" p.*");
				query.append(" FROM recur_schedules s JOIN recur_ach p ON s.id = p.recur_schedules_id");
				query.append(" WHERE s.inactive_flag = ? AND s.id = ? ");
			} else if ((paymentTable != null) && paymentTable.equals("recur_creditcard")) {
				query.append("SELECT ");
				query.append(" AES_DECRYPT(s.payor_first_name, ?) AS payor_first_name,");
				query.append(" AES_DECRYPT(s.payor_last_name, ?) AS payor_last_name,");
				query.append(" AES_DECRYPT(p.card_number, ?) AS card_number,");
				query.append(" s.*,");
				query.append(" p.*");
				query.append(" FROM recur_schedules s JOIN recur_creditcard p ON s.id = p.recur_schedules_id");
				query.append(" WHERE s.inactive_flag = ? AND s.id = ? ");
			} else {
				return null;
			}
			
			// Ordering by p.id fixes the order of the payments, and nextSchedule numbers them 1,
			// 2, 3 in that order.
			query.append("ORDER BY p.id");
			
			int param = 1;
			
			searchStatement = conn.prepareStatement(query.toString());
			String encryptionKey = RUtil.getParameter("encryption.key"); 
			searchStatement.setString(param++, encryptionKey);
			searchStatement.setString(param++, encryptionKey);
			searchStatement.setString(param++, encryptionKey);
			// The flag is bound inverted: active=true matches inactive_flag 0, and false matches
			// 1.
			searchStatement.setInt(param++, (active ? 0 : 1));
			searchStatement.setString(param++, recurScheduleId);
			result = searchStatement.executeQuery();
			
			// No joined row, whether from the other active state or from a schedule without
			// payment rows, is reported as not found.
			if (!result.first()) {
				return null;
			}

			schedule = nextSchedule(result);
			
			result.close();
			searchStatement.close();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new RecurringException(RUtil.getParameter("errors.query"));
		} finally {
			RUtil.closePDC4UDBConnection(conn);
		}

		return schedule;
	}
	
	/**
	 * Find all active schedules of the given payment type belonging to a customer.
	 * 
	 * @param paymentType The class instance used for determining which type of GenericPayment
	 * @param recurCustomerId
	 * @return the schedules found, possibly empty
	 * @throws RecurringException
	 */
	public static ArrayList<Schedule> findMultiple(GenericPayment paymentType, String recurCustomerId) throws RecurringException {
		return findMultiple(paymentType, recurCustomerId, true);
	}
	
	/**
	 * Search for and return a list of schedules of the given payment type belonging to a customer.
	 * Either active or inactive records are searched, depending on the active flag.
	 *
	 * @param paymentType The class instance used for determining which type of GenericPayment
	 * @param recurCustomerId
	 * @param active
	 * @return the schedules found, possibly empty
	 * @throws RecurringException if the payment type is not supported or the query fails
	 */
	public static ArrayList<Schedule> findMultiple(GenericPayment paymentType, String recurCustomerId, boolean active) throws RecurringException {
		int param = 1;
		Connection conn = RUtil.getPDC4UDBConnection();
		PreparedStatement searchStatement = null;
		ResultSet result = null;
		StringBuffer query = new StringBuffer();
		ArrayList<Schedule> found = new ArrayList<Schedule>();
		
		try {
			if ((paymentType != null) && (paymentType instanceof ACHPayment)) {
				query.append("SELECT ");
				query.append(" AES_DECRYPT(s.payor_first_name, ?) AS payor_first_name,");
				query.append(" AES_DECRYPT(s.payor_last_name, ?) AS payor_last_name,");
				query.append(" AES_DECRYPT(p.bank_account_number, ?) AS bank_account_number,");
				query.append(" s.*,");
				query.append(" p.*");
				query.append(" FROM recur_schedules s JOIN recur_ach p ON s.id = p.recur_schedules_id");
				query.append(" WHERE s.inactive_flag = ? AND s.customer_id = ? ");
			} else if ((paymentType != null) && (paymentType instanceof CreditCardPayment)) {
				query.append("SELECT ");
				query.append(" AES_DECRYPT(s.payor_first_name, ?) AS payor_first_name,");
				query.append(" AES_DECRYPT(s.payor_last_name, ?) AS payor_last_name,");
				query.append(" AES_DECRYPT(p.card_number, ?) AS card_number,");
				query.append(" s.*,");
				query.append(" p.*");
				query.append(" FROM recur_schedules s JOIN recur_creditcard p ON s.id = p.recur_schedules_id");
				query.append(" WHERE s.inactive_flag = ? AND s.customer_id = ? ");
			} else {
				throw new RecurringException(RUtil.getParameter("errors.invalid-payment-type"));
			}
			
			// Sorting by s.id keeps each schedule's rows consecutive, as nextSchedule requires;
			// p.id then orders the payments within a schedule.
			query.append("ORDER BY s.id, p.id");
			
			searchStatement = conn.prepareStatement(query.toString());
			String encryptionKey = RUtil.getParameter("encryption.key"); 
			searchStatement.setString(param++, encryptionKey);
			searchStatement.setString(param++, encryptionKey);
			searchStatement.setString(param++, encryptionKey);
			searchStatement.setInt(param++, (active ? 0 : 1));
			searchStatement.setString(param++, recurCustomerId);
			result = searchStatement.executeQuery();
			
			// first() places the cursor on the first row for nextSchedule. With no rows, the empty
			// list is returned.
			if (!result.first()) {
				return found;
			}

			Schedule s;
			while (null != (s = nextSchedule(result))) {
				found.add(s);
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new RecurringException(RUtil.getParameter("errors.query"));
		} finally {
			RUtil.closePDC4UDBConnection(conn);
		}
		
		return found;
	}
	
	/**
	 * Find all active schedules whose bank account number or card number,
	 * depending on the payment type, matches the given number.
	 * 
	 * @param paymentType
	 * @param number bank account number or card number
	 * @return the schedules found, possibly empty
	 * @throws RecurringException
	 */
	public static ArrayList<Schedule> findNumber(GenericPayment paymentType, String number) throws RecurringException {
		return findNumber(paymentType, number, null, true);
	}

	/**
	 * Find all active schedules of a customer whose bank account number or card number,
	 * depending on the payment type, matches the given number.
	 * 
	 * @param paymentType
	 * @param number bank account number or card number
	 * @param customerId
	 * @return the schedules found, possibly empty
	 * @throws RecurringException
	 */
	public static ArrayList<Schedule> findNumber(GenericPayment paymentType, String number, String customerId) throws RecurringException {
		return findNumber(paymentType, number, customerId, true);
	}
	
	/**
	 * Find all schedules whose bank account number or card number,
	 * depending on the payment type, matches the given number.
	 * 
	 * @param paymentType
	 * @param number bank account number or card number
	 * @param customerId	optional customer filter, ignored when null
	 * @param active	flag describing if active or inactive records should be fetched
	 * @return the schedules found, possibly empty
	 * @throws RecurringException
	 */
	public static ArrayList<Schedule> findNumber(GenericPayment paymentType, String number, String customerId, boolean active) throws RecurringException {
		int param = 1;
		Connection conn = RUtil.getPDC4UDBConnection();
		PreparedStatement searchStatement = null;
		ResultSet result = null;
		StringBuffer query = new StringBuffer();
		ArrayList<Schedule> results = new ArrayList<Schedule>();
		
		try {
			if ((paymentType != null) && (paymentType instanceof ACHPayment)) {
				query.append("SELECT ");
				query.append(" AES_DECRYPT(s.payor_first_name, ?) AS payor_first_name,");
				query.append(" AES_DECRYPT(s.payor_last_name, ?) AS payor_last_name,");
				query.append(" AES_DECRYPT(p.bank_account_number, ?) AS bank_account_number,");
				query.append(" s.*,");
				query.append(" p.*");
				query.append(" FROM recur_schedules s JOIN recur_ach p ON s.id = p.recur_schedules_id");
				// Matching compares ciphertexts: the given number is encrypted with the same key
				// and compared to the stored bytes. It only finds rows whose stored value
				// AES_ENCRYPT produced from the same input and key.
				query.append(" WHERE p.bank_account_number = AES_ENCRYPT(?, ?)");
			} else if ((paymentType != null) && (paymentType instanceof CreditCardPayment)) {
				query.append("SELECT ");
				query.append(" AES_DECRYPT(s.payor_first_name, ?) AS payor_first_name,");
				query.append(" AES_DECRYPT(s.payor_last_name, ?) AS payor_last_name,");
				query.append(" AES_DECRYPT(p.card_number, ?) AS card_number,");
				query.append(" s.*,");
				query.append(" p.*");
				query.append(" FROM recur_schedules s JOIN recur_creditcard p ON s.id = p.recur_schedules_id");
				query.append(" WHERE p.card_number = AES_ENCRYPT(?, ?)");
			} else {
				throw new RecurringException(RUtil.getParameter("errors.invalid-payment-type"));
			}
			
			if (customerId != null) {
				query.append(" AND s.customer_id = ?");
			}
			
			query.append(" AND s.inactive_flag = ?");			
			query.append(" ORDER BY s.id, p.id");
			
			searchStatement = conn.prepareStatement(query.toString());
			String encryptionKey = RUtil.getParameter("encryption.key");
			searchStatement.setString(param++, encryptionKey);
			searchStatement.setString(param++, encryptionKey);
			searchStatement.setString(param++, encryptionKey);
			// The binding order must mirror the SQL text. First come three keys for the decrypted
			// columns, then the number and its key for the WHERE clause, then the optional
			// customer id, and the inactive flag last.
			searchStatement.setString(param++, number);
			searchStatement.setString(param++, encryptionKey);
			
			if (customerId != null) {
				searchStatement.setString(param++, customerId);
			}
			
			searchStatement.setInt(param++, (active ? 0 : 1));
			
			result = searchStatement.executeQuery();
			
			if (!result.first()) {
				return results;
			}

			Schedule s;
			while (null != (s = nextSchedule(result))) {
				results.add(s);
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new RecurringException(RUtil.getParameter("errors.query"));
		} finally {
			RUtil.closePDC4UDBConnection(conn);
		}
		
		return results;
	}
	
	/**
	 * Build one schedule from the current row on, consuming all consecutive rows
	 * that belong to the same schedule.
	 */
	private static Schedule nextSchedule(ResultSet result) throws SQLException {
		// Callers must first place the cursor on a row with result.first(). Null here is the
		// end-of-rows signal the find loops depend on.
		if (result.isAfterLast()) {
			return null;
		}
		
		Schedule s = new Schedule();
		// recur_schedules_id comes from the payment row and equals s.id through the join
		// condition. The row loop below compares against this same value.
		s.setId(result.getString("recur_schedules_id"));
		
		s.setAccountSet(result.getString("account_set"));
		s.setContinuousFlag(RUtil.parseBoolean(result.getInt("continuous_flag")));
		s.setInactiveFlag(RUtil.parseBoolean(result.getInt("inactive_flag")));
		s.setDateCreated(RUtil.parseDate(result.getDate("date_created")));
		s.setDateModified(RUtil.parseDate(result.getDate("date_modified")));
		s.setPaymentForField(result.getString("payment_for_field"));
		// getDouble returns 0 for SQL NULL, so a missing amount reads as zero.
		s.setPaymentPrinciple(RUtil.parseBigDecimal(result.getDouble("payment_principle")));
		s.setRecurrenceAgreementPDF(result.getBytes("recurrence_agreement_pdf"));
		
		s.setCustomerId(result.getString("customer_id"));
		s.setPayorAccountNumber(result.getString("payor_account_number"));
		s.setPayorFirstName(result.getString("payor_first_name"));
		s.setPayorLastName(result.getString("payor_last_name"));
		s.setPayorAddress(result.getString("payor_address"));
		s.setPayorCity(result.getString("payor_city"));
		s.setPayorState(result.getString("payor_state"));
		s.setPayorZip(result.getString("payor_zip"));
		s.setPayorEmail(result.getString("payor_email"));

		s.setPattern(RPattern.parseRPattern(result.getString("pattern_string")));
			
		///////////////////////////
		//Fetch payments

		GenericPayment master = null, 	//will be cloned for other actual payments
					   clone = null;
		
		ArrayList<GenericPayment> payments = new ArrayList<GenericPayment>();

		// Payment ids are positions within the schedule (1, 2, …), not the database p.id.
		int localId = 1;

		// payment_table must hold one of these two names; otherwise master stays null and the
		// setRecurSchedulesId call below throws NullPointerException.
		if (result.getString("payment_table").equals("recur_ach")) {
			ACHPayment check = new ACHPayment();
			check.setAchEntryCode(result.getString("ach_entry_code"));
			check.setBankAccountNumber(result.getString("bank_account_number"));
			check.setBankRouteNumber(result.getString("bank_route_number"));
			check.setCheckDate(result.getString("check_date"));
			check.setCheckNumber(result.getString("check_number"));
			
			master = check;
		} else if (result.getString("payment_table").equals("recur_creditcard")) {
			CreditCardPayment card = new CreditCardPayment();
			card.setCardNumber(result.getString("card_number"));
			card.setCardExpirationMonth(result.getString("card_expiration_month"));
			card.setCardExpirationYear(result.getString("card_expiration_year"));
			
			master = card;
		}
		
		master.setRecurSchedulesId(s.getId());
		
		// This loop relies on rows being grouped by schedule id, which callers ensure by ordering
		// by s.id. It stops when the cursor reaches a row of another schedule and leaves the
		// cursor there, so the next call starts exactly on that schedule's first row.
		while (result.getString("recur_schedules_id").equals(s.getId())) {
			// Each payment starts as a copy of master, so every payment shares the account or card
			// fields read from the schedule's first row. Only the fields set below come from the
			// current row.
			clone = master.clone();
			clone.setId(Integer.toString(localId++));
			
			clone.setPaymentDate(RUtil.parseDate(result.getDate("payment_date")));
			clone.setProcessDate(RUtil.parseDate(result.getDate("process_date")));
			clone.setPaymentAmount(RUtil.parseBigDecimal(result.getDouble("payment_amount")));
			clone.setPaymentFee(RUtil.parseBigDecimal(result.getDouble("payment_fee")));
			clone.setRemainingBalance(RUtil.parseBigDecimal(result.getDouble("remaining_balance")));
			clone.setProcessStatus(result.getString("process_status"));
			clone.setMemo(result.getString("memo"));
			
			payments.add(clone);
			
			// On the final row next() returns false and moves the cursor past the last row. The
			// following call then returns null, which ends the callers' loops.
			if (!result.next()) {
				break;
			}
		}
		///////////////////////////
		
		s.setPayments(payments);
		
		s.setType(master);
		
		return s;
	}

	/**
	 * Append the recurrence agreement to a given schedule.
	 * 
	 * @param schedule The schedule to append the recurrence agreement to
	 * @return true if the schedule has a pattern and the agreement was written
	 */
	public static boolean appendRecurrenceAgreement(Schedule schedule) {
		if (schedule.getPattern() != null) {
			RRecurAgreement agreement = new RRecurAgreement(schedule.getPattern());
			return agreement.write(schedule);
		}

		return false;
	}

	/**
	 * Fetch the distinct customer ids of either active or inactive schedules
	 * of the given payment type, ordered by customer id.
	 * A failing query is logged and yields the customers collected so far.
	 * @return the customer ids found
	 * @throws RecurringException if closing the resources fails
	 */
	public static ArrayList<String> findCustomers(GenericPayment type, boolean active) throws RecurringException {
		Connection conn = RUtil.getPDC4UDBConnection();
		PreparedStatement statement = null;
		ResultSet result = null;
		ArrayList<String> list = new ArrayList<String>();
		
		try {
			// The payment type is bound as "recur_ach" or "recur_creditcard", the same table names
			// saveSchedule writes into payment_table.
			statement = conn.prepareStatement("SELECT DISTINCT customer_id FROM recur_schedules WHERE payment_table = ? AND inactive_flag = ? ORDER BY customer_id");
			int param = 1;
			if (type instanceof ACHPayment) {
				statement.setString(param++, "recur_ach");
			} else if (type instanceof CreditCardPayment) {
				statement.setString(param++, "recur_creditcard");
			}
			statement.setInt(param++, (active ? 0 : 1));
			result = statement.executeQuery();
			while (result.next()) {
				list.add(result.getString("customer_id"));
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new RecurringException(e.getMessage());
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
				if (result != null) {
					result.close();
				}
				RUtil.closePDC4UDBConnection(conn);
				// As in exists(), returning from finally drops the RecurringException thrown by
				// the outer catch. Only a failure while closing escapes, through the inner catch.
				return list;
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
				throw new RecurringException(e.getMessage());
			}
		}
	}
	
	/**
	 * Logic for handling the updating of schedule flags based upon the internal
	 * state of the schedule that will be saved. A schedule that is not continuous
	 * is set inactive once its last payment has been processed; a continuous
	 * schedule gets its processed payment moved to the next date.
	 * 
	 * @param schedule
	 */
	private static void updateScheduleFlags(Schedule schedule) {
	    // Schedules that are already inactive are left unchanged.
	    if (!schedule.isInactiveFlag()) {
		// If recurring, recalculate the next payment date once the payment was processed
		if (schedule.isContinuousFlag()) {
		    ArrayList<GenericPayment> paymentList = schedule.getPayments();
		    GenericPayment payment = paymentList.get(0);
		    // A set process date marks the payment as processed. It is then moved to the next date
		    // using the pattern's interval and frequency, its process date is cleared, and it is
		    // set to WAITING, so the same payment is saved again for the next run.
		    if (payment.getProcessDate() != null) {
			RPattern p = schedule.getPattern();
			Date next = RPattern.calculateNextDate(payment.getPaymentDate(), p.getInterval(), p.getFrequency());
			payment.setPaymentDate(next);
			payment.setProcessDate(null);
			payment.setProcessStatus(RProcessStatus.WAITING.toString());
		    }
		} else {
		    // If not recurring, inactivate when last payment charged
		    ArrayList<GenericPayment> paymentList = schedule.getPayments();
		    // Only the last payment decides: once it has a process date, the schedule becomes
		    // inactive even if earlier payments do not have one.
		    GenericPayment payment = paymentList.get(paymentList.size() - 1);
		    if (payment.getProcessDate() != null) {
			schedule.setInactiveFlag(true);
		    }
		}
	    }
	}
}
