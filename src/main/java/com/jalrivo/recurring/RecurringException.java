package com.jalrivo.recurring;

/**
 * Errors that occur while working with recurring payment schedules extend from this general class.
 */
public class RecurringException extends Exception
{
   /**
    * Checked, so callers must catch or declare it.
    */
   public RecurringException()
   {
   }

   public RecurringException(String message)
   {
      super(message);
   }
}
