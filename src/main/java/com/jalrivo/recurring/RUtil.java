package com.jalrivo.recurring;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility class.
 *
 */
class RUtil
{
   private static Connection connInstance = null;
   private static ResourceBundle bundleInstance = null;

   /**
    * Do not allow this class to be instantiated.
    */
   private RUtil()
   {
   }

   /**
    * Create the JDBC database connection.
    */
   public static Connection getPDC4UDBConnection()
   {
      // Unlike connect(), this opens a new connection on every call. The caller owns it and must
      // pass it to closePDC4UDBConnection.
      Connection dbConn = null;

      try
      {
            // Load the database Driver.
            Class.forName("com.mysql.jdbc.Driver").newInstance();

            // Obtain a new database connection.
            dbConn = DriverManager.getConnection(getParameter("database.dsn"), getParameter("database.user"), getParameter("database.password"));
      }
      catch (ClassNotFoundException ex)
      {
         System.out.println(ex.getMessage());
      }
      catch (IllegalAccessException ex)
      {
         System.out.println(ex.getMessage());
      }
      catch (InstantiationException ex)
      {
         System.out.println(ex.getMessage());
      }
      catch (Exception ex)
      {
         System.out.println(ex.getMessage());
      }
      catch (Throwable e)
      {
      }

      return dbConn;
   }

   /**
    * Tear down the JDBC database connection.
    */
   public static void closePDC4UDBConnection(Connection dbConn)
   {
      try
      {
            // Close the database connection.
            if (!dbConn.isClosed())
               dbConn.close();
      }
      catch (SQLException ex)
      {
            System.out.println(ex.getMessage());
      }
      catch (Exception ex)
      {
         System.out.println(ex.getMessage());
      }
   }

   /**
    * Instructs the application to connect to database and return a handle to the connection. The connection
    * is tracked with a static variable.
    */
   public static Connection connect() throws RecurringException
   {
      System.out.println("Entering RUtil.connect method");

      // If we don't already have a connection, then make one.
      if (connInstance == null)
      {
         boolean error = false;

         try
         {
            // Load the JDBC Driver to use for the database connection.
            System.out.println("Loading Driver: com.mysql.jdbc.Driver");
            Class.forName("com.mysql.jdbc.Driver").newInstance();

            // Obtain a new database connection.
            System.out.println("Obtaining New Database Connection");
            connInstance = DriverManager.getConnection(getParameter("database.dsn"), getParameter("database.user"), getParameter("database.password"));
            System.out.println("Successfully Obtaining New Database Connection");
         }
         catch (ClassNotFoundException e)
         {
            System.out.println("RUtil.connect->ClassNotFoundException");
            error = true;
         }
         catch (InstantiationException e)
         {
            System.out.println("RUtil.connect->InstantiationException");
            error = true;
         }
         catch (IllegalAccessException e)
         {
            System.out.println("RUtil.connect->IllegalAccessException");
            error = true;
         }
         catch (SQLException e)
         {
            System.out.println("RUtil.connect->SQLException");
            error = true;
         }
         catch (Exception e)
         {
            System.out.println("RUtil.connect->Exception");
            error = true;
         }
         finally
         {
            System.out.println("RUtil.connect->finally");
            // Throwing from finally reports every failure as RecurringException. Its message is
            // null if the parameter bundle is missing.
            if (error)
               // The connection could not be made.
               throw new RecurringException(RUtil.getParameter("errors.connect"));
         }
      }
      else
      {
         System.out.println("Returning Existing Database Connection");
      }

      return connInstance;
   }

   /**
    * Disconnects from the database connection. If the connection cannot be closed
    * then an error will be generated.
    */
   public static void disconnect() throws RecurringException
   {
      try
      {
         if (connInstance != null && !connInstance.isClosed())
         {
            connInstance.close();
            // Cleared only after a successful close, so the next connect() opens a new connection.
            connInstance = null;
         }
      }
      catch (SQLException e)
      {
         throw new RecurringException(RUtil.getParameter("errors.disconnect"));
      }
   }

   /**
    * Tests if a string is empty.
    */
   public static boolean isEmpty(String value)
   {
      return value == null || value.trim().length() == 0;
   }

   public static BigDecimal parseBigDecimal(double amount)
   {
      // The double is taken at its exact binary value before rounding, e.g. 2.675 becomes 2.67
      // because it is stored slightly below 2.675.
      BigDecimal bd = new BigDecimal(amount);

      return bd.setScale(2, BigDecimal.ROUND_HALF_EVEN);
   }

   public static BigDecimal parseBigDecimal(String amount)
   {
      // The decimal text is taken exactly, e.g. "2.675" becomes 2.68 under half-even. Text that is
      // not a number throws NumberFormatException.
      return new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_EVEN);
   }

   /**
    * Looks up a recurrence range by name, or returns null if it is unknown.
    */
   public static RRange parseRRange(String value)
   {
      try
      {
         // The name must match a constant exactly, case included. A null value throws
         // NullPointerException, which is not caught here.
         return RRange.valueOf(value);
      }
      catch (IllegalArgumentException e)
      {
         return null;
      }
   }

   /**
    * Converts a boolean to a tiny int value.
    */
   public static int parseTinyInt(boolean value)
   {
      return value ? 1 : 0;
   }

   /**
    * Converts a tiny int value to a boolean.
    */
   public static boolean parseBoolean(int value)
   {
      // Only 1 maps to true; any other value, e.g. 2, is false.
      return value == 1;
   }

   /**
    * Converts a SQL date to a java Date.
    */
   public static Date parseDate(java.sql.Date date)
   {
      if (date != null)
         return new Date(date.getTime());

      return null;
   }

   /**
    * Converts a Java date to a SQL date.
    */
   public static java.sql.Date parseDate(Date date)
   {
      if (date != null)
         return new java.sql.Date(date.getTime());

      return null;
   }

   /**
    * Easy access to parameters from external properties file.
    */
   public static String getParameter(String key)
   {
      // The bundle is loaded once and cached. If it is missing, null is returned and the load is
      // tried again on the next call.
      if (bundleInstance == null)
      {
         try
         {
            bundleInstance = ResourceBundle.getBundle("com.jalrivo.recurring.parameters");
         }
         catch (MissingResourceException e)
         {
            System.out.println("ERROR: MissingResourceException. Details: " + e.getMessage());
            return null;
         }
      }

      // A key absent from the bundle throws MissingResourceException.
      return bundleInstance.getString(key);
   }
   
   /**
    * Copies by serializing and reading back, so every object reached must be Serializable.
    * Otherwise the IOException path returns null.
    */
   public static <T> T deepCopy(T object)
   {
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       ObjectOutputStream out;
       ObjectInputStream in;

       try
       {
           out = new ObjectOutputStream(baos) ;
           out.writeObject(object) ;
           in = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));
           return (T)in.readObject() ;
       }
       catch(IOException e)
       {
           return null;
       }
       catch(ClassNotFoundException e)
       {
           return null;
       }
   }
}
