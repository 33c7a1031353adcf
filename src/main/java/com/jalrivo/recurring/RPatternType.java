package com.jalrivo.recurring;

/**
 * This enumeration represents the types of recurring patterns which are
 * supported:
 * <ul>
 * <li><code>TERM</code> Payments spread over a term.
 * <li><code>CONTINUOUS</code> A given quantity of payments.
 * <li><code>PAYMENT</code> Payments of a fixed amount until the balance is paid.
 * <li><code>LEGACY</code> A placeholder pattern without schedule details.
 * </ul>
 */
enum RPatternType {
    /**
     * The names are written into pattern strings and read back by valueOf, so renaming one breaks
     * parsing.
     */
    TERM, CONTINUOUS, PAYMENT, LEGACY
}
