package com.jalrivo.recurring;

/**
 * This enumeration represents the calendar units of a pattern, shared between
 * interval and term.
 */
enum RRange {
    /** A calendar day. */
    DAY,
    
    /** A calendar week. */
    WEEK,
    
    /** A calendar month. */
    MONTH,
    
    /** A calendar year. */
    YEAR
}
