package com.jalrivo.recurring;

/**
 * Recurrence pattern segments are parsed on the fly. Exceptions involving incorrect syntax of the
 * recurrence rule pattern will extend from this class.
 */
public class RecurringPatternFormatException extends RuntimeException
{
   /**
    * Unchecked, so parsing methods need not declare it; it propagates until caught.
    */
   public RecurringPatternFormatException(String message)
   {
      super(message);
   }
} // class RecurringPatternFormatException
