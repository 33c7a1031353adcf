package com.jalrivo.recurring;

/**
 * This enumeration represents the processing status for a single recurring
 * payment.
 */
public enum RProcessStatus {
    /** Payment has not been processed. */
    WAITING, 
    
    /** Payment was processed and paid. */
    PAID, 
    
    /** Payment was not approved. */
    DECLINED, 
    
    /** Payment did not process properly. */
    ERROR
}
