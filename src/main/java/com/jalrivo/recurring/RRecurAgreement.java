/*
 * Builds a recurring-payment schedule and agreement as a PDF in memory with the com.lowagie PDF
 * library, and stores the bytes on the schedule. write first calls configure, which keeps the
 * schedule and fills the config map from one database query joining customer and agreement
 * settings. The add methods read those fields, so they work only after configure has returned
 * true. Sections go in a fixed order: customer header, payor address, payment table, an optional
 * agreement page with signature lines, then a closing note. write returns false if configure fails
 * or a DocumentException occurs, and the PDF is not set in either case.
 */
package com.jalrivo.recurring;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * This class generates a PDF document for a recurring payment schedule.
 *
 */
public class RRecurAgreement
{
   final Font FONT_TIMES_ROMAN_12_CPI_NORMAL = new Font(Font.TIMES_ROMAN, 12, Font.NORMAL);
   final Font FONT_TIMES_ROMAN_12_CPI_BOLD = new Font(Font.TIMES_ROMAN, 12, Font.BOLD);
   final Font FONT_TIMES_ROMAN_12_CPI_ITALIC = new Font(Font.TIMES_ROMAN, 12, Font.ITALIC);
   final Font FONT_TIMES_ROMAN_12_CPI_BOLDITALIC = new Font(Font.TIMES_ROMAN, 12, Font.BOLDITALIC);
   final Font FONT_TIMES_ROMAN_15_CPI_BOLD = new Font(Font.TIMES_ROMAN, 15, Font.BOLD);
   /**
    * SPACE and COMMA_SPACE have no font of their own, so they render in the default font even
    * between bold chunks.
    */
   final Chunk SPACE = new Chunk(" ");
   final Chunk COMMA_SPACE = new Chunk(", ");
   
   /**
    * Replaced by a new map on each configure call; after a successful configure it holds seven
    * strings and two Boolean flags, which are later unboxed through casts.
    */
   HashMap config;
   /**
    * Set by configure rather than the constructor; the payor and payment-table sections read it.
    */
   Schedule schedule;
   /**
    * Fixed at construction; its type decides whether the table gets an opening balance row or a
    * continuous-payment summary row.
    */
   RPattern pattern;

   public RRecurAgreement(RPattern pattern)
   {
      this.pattern = pattern;
   }

   /**
    * Generates the agreement PDF and stores it on the schedule. Returns false if it could not.
    */
   public boolean write(Schedule schedule)
   {
      try
      {
         // configure must run before any section is built; when it fails, nothing is generated and
         // the schedule's PDF is left untouched.
         if (!(configure(schedule)))
            return false;
         
         final Document document = new Document();
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         // Binds the document to the in-memory stream; the bytes are complete only after
         // document.close().
         PdfWriter writer = PdfWriter.getInstance(document, baos);
         // Metadata and the page event are set before open so they apply from the first page
         // onward.
         addDocumentMetaInformation(document);
         writer.setPageEvent(new RRecurAgreementPageEvent()); // Called on every new page

         document.open();
         addCustomerInfoToDocument(document);
         addPayorInfoToDocument(document);
         addPaymentTableToDocument(document);

         // The same flag also adds the "see additional page(s)" row in the payment table, so that
         // note appears only when the agreement page follows.
         if ((Boolean) config.get("generate_pdf_flag"))
            addAgreementSection(document);

         addLastPageText(document);
         document.close();
         // Read only after close, so the stored bytes hold the finished PDF.
         schedule.setRecurrenceAgreementPDF(baos.toByteArray());
         return true;
      }
      catch (DocumentException e)
      {
         e.printStackTrace();
         return false;
      }  
   }

   /**
    * Adds the document meta-information to the PDF.
    */
   private void addDocumentMetaInformation(Document document)
   {
      // The author and creator both join a fixed prefix with the configured company name; string
      // concatenation turns a null name into the text "null".
      String authorCreator = "PayDataCenter LLC on behalf of " + (String)config.get("companyname");
      String subject = "Payment Schedule & Agreement";
      String title = "Recurring Payment Schedule";

      document.addAuthor(authorCreator);
      // Stamps the current time as the creation date.
      document.addCreationDate();
      document.addCreator(authorCreator);
      document.addSubject(subject);
      document.addTitle(title);
   }

   /**
    * Adds the customer's company name and address to the document.
    */
   private void addCustomerInfoToDocument(Document document) throws DocumentException
   {
      // One paragraph of three lines: company name, street, then "city, state zip", all 15-point
      // bold apart from the separators.
      Paragraph p = new Paragraph();

      p.add(new Chunk((String) config.get("companyname"), FONT_TIMES_ROMAN_15_CPI_BOLD));
      p.add(Chunk.NEWLINE);
      p.add(new Chunk((String) config.get("address1"), FONT_TIMES_ROMAN_15_CPI_BOLD));
      p.add(Chunk.NEWLINE);
      p.add(new Chunk((String) config.get("city"), FONT_TIMES_ROMAN_15_CPI_BOLD));
      p.add(COMMA_SPACE);
      p.add(new Chunk((String) config.get("state"), FONT_TIMES_ROMAN_15_CPI_BOLD));
      p.add(SPACE);
      p.add(new Chunk((String) config.get("zip"), FONT_TIMES_ROMAN_15_CPI_BOLD));

      document.add(p);
   }

   /**
    * Adds the payor mailing address and the schedule introduction to the document.
    */
   private void addPayorInfoToDocument(Document document) throws DocumentException
   {
      // Ten points of space above and below each paragraph separate the payor block from the
      // schedule sentence.
      final float STANDARD_PARAGRAPH_SPACING = 10;
      Paragraph payorMailingAddressParagraph = new Paragraph();
      Paragraph scheduleParagraph = new Paragraph();
      StringBuffer scheduleMessage;
      GenericPayment type;

      payorMailingAddressParagraph.setSpacingBefore(STANDARD_PARAGRAPH_SPACING);
      payorMailingAddressParagraph.setSpacingAfter(STANDARD_PARAGRAPH_SPACING);

      scheduleParagraph.setSpacingBefore(STANDARD_PARAGRAPH_SPACING);
      scheduleParagraph.setSpacingAfter(STANDARD_PARAGRAPH_SPACING);

      payorMailingAddressParagraph.add(new Chunk(schedule.getPayorFirstName(), FONT_TIMES_ROMAN_12_CPI_BOLD));
      payorMailingAddressParagraph.add(SPACE);
      payorMailingAddressParagraph.add(new Chunk(schedule.getPayorLastName(), FONT_TIMES_ROMAN_12_CPI_BOLD));
      payorMailingAddressParagraph.add(Chunk.NEWLINE);
      payorMailingAddressParagraph.add(new Chunk(schedule.getPayorAddress(), FONT_TIMES_ROMAN_12_CPI_BOLD));
      payorMailingAddressParagraph.add(Chunk.NEWLINE);
      payorMailingAddressParagraph.add(new Chunk(schedule.getPayorCity(), FONT_TIMES_ROMAN_12_CPI_BOLD));
      payorMailingAddressParagraph.add(COMMA_SPACE);
      payorMailingAddressParagraph.add(new Chunk(schedule.getPayorState(), FONT_TIMES_ROMAN_12_CPI_BOLD));
      payorMailingAddressParagraph.add(SPACE);
      payorMailingAddressParagraph.add(new Chunk(schedule.getPayorZip(), FONT_TIMES_ROMAN_12_CPI_BOLD));
      scheduleMessage = new StringBuffer();
      scheduleMessage.append("The following is the schedule of payments that will ");
      
      // The payment type is read once, inside the condition; only ACH and credit-card types add a
      // sentence, so any other type leaves the schedule paragraph empty, though it is still added
      // with its spacing.
      if((type = schedule.getType()) instanceof ACHPayment)
      {
         scheduleMessage.append("be withdrawn from your checking account: Exhibit A");
         scheduleParagraph.add(new Chunk(scheduleMessage.toString(), FONT_TIMES_ROMAN_12_CPI_NORMAL));
         scheduleParagraph.add(Chunk.NEWLINE);
      }
      else if(type instanceof CreditCardPayment)
      {
         scheduleMessage.append("be charged to your credit card: Exhibit A");
         scheduleParagraph.add(new Chunk(scheduleMessage.toString(), FONT_TIMES_ROMAN_12_CPI_NORMAL));
         scheduleParagraph.add(Chunk.NEWLINE);
      }
      
      document.add(payorMailingAddressParagraph);
      document.add(scheduleParagraph);
   }

   /**
    * Adds a paragraph block to the document, which displays the payment schedule in a 6-column table (of sorts). 
    */
   private void addPaymentTableToDocument(Document document) throws DocumentException
   {
      final int TOTAL_COLUMNS = 6;
      PdfPCell cell;
      PdfPTable paymentTable = new PdfPTable(TOTAL_COLUMNS);
      // With width percentage 100 and the width not locked, the table spans the page and these
      // values act as proportions; for example the No. column gets 7/97 of the width.
      float[] columnWidths = {7f, 20f, 20f, 15f, 15f, 20f}; // Relative column widths.
      BigDecimal totalAmount = null;

      paymentTable.setTotalWidth(columnWidths);
      paymentTable.setWidthPercentage(100);
      // Marks the first row as a header, so it repeats at the top of each page when the table
      // breaks across pages.
      paymentTable.setHeaderRows(1);

      // Initializes the table header
      paymentTable.addCell(makePaymentTableHeaderCell("No."));
      paymentTable.addCell(makePaymentTableHeaderCell("Payment Date"));
      paymentTable.addCell(makePaymentTableHeaderCell("Principal Amount"));
      paymentTable.addCell(makePaymentTableHeaderCell("Fee Amount"));
      paymentTable.addCell(makePaymentTableHeaderCell("Total Amount"));
      paymentTable.addCell(makePaymentTableHeaderCell("Remaining Balance"));

      // For TERM and PAYMENT patterns, an opening row of five "---" cells plus the starting
      // balance completes one six-cell row above the payments.
      if(pattern.getType() == RPatternType.TERM || pattern.getType() == RPatternType.PAYMENT)
      {
       // Print the initial balance.
         addPaymentTableFillerCells(paymentTable, "---");
         paymentTable.addCell(makePaymentTablePDFPCell(formatDollarAmount(pattern.getBalance())));
      }
      
      // Iterates through payment schedule list
      for (GenericPayment p : schedule.getPayments())
      {
         paymentTable.addCell(makePaymentTablePDFPCell(p.getId()));
         paymentTable.addCell(makePaymentTablePDFPCell(formatDate(p.getPaymentDate())));
         paymentTable.addCell(makePaymentTablePDFPCell(formatDollarAmount(p.getPaymentAmount())));
         paymentTable.addCell(makePaymentTablePDFPCell(formatDollarAmount(p.getPaymentFee())));
         // Each row's total is principal plus fee; for example 100.00 + 2.50 gives 102.50, shown
         // as "$102.50".
         totalAmount = p.getPaymentAmount().add(p.getPaymentFee());
         paymentTable.addCell(makePaymentTablePDFPCell(formatDollarAmount(totalAmount)));
         paymentTable.addCell(makePaymentTablePDFPCell(formatDollarAmount(p.getRemainingBalance())));
      }
      
      // For CONTINUOUS patterns, one row spanning all six columns summarizes the recurrence; it
      // reads the first payment, so the schedule must hold at least one payment or get(0) throws.
      if(pattern.getType() == RPatternType.CONTINUOUS)
      {
         cell = new PdfPCell();
         cell.setColspan(TOTAL_COLUMNS);
         StringBuffer cellMessage = new StringBuffer();
         cellMessage.append("Continuous payments of ");
         cellMessage.append(formatDollarAmount(schedule.getPayments().get(0).getPaymentAmount().add(schedule.getPayments().get(0).getPaymentFee())) + " ");
         // With frequency 2 and interval WEEK the text reads "Continuous payments of $50.00 will
         // recur every 2 Weeks"; the plural "s" is added only when frequency exceeds 1.
         cellMessage.append("will recur every " + pattern.getFrequency() + " ");
         cellMessage.append(convertIntervalToWord(pattern.getInterval()));
         if(pattern.getFrequency() > 1)
            cellMessage.append("s");
         // The phrase gets no font, so this row uses the default font instead of Times Roman.
         cell.setPhrase(new Phrase(cellMessage.toString()));
         paymentTable.addCell(cell);
      }
      
      // The note is a borderless, centered cell spanning all six columns, added only when the
      // agreement page will follow.
      if ((Boolean) config.get("generate_pdf_flag"))
      // let customer know that additional pages will appear after this one
      {
         StringBuffer msg = new StringBuffer();
         msg.append("See additional page(s) for payment terms.");

         cell = new PdfPCell(new Phrase(msg.toString(), FONT_TIMES_ROMAN_12_CPI_BOLDITALIC));
         cell.setColspan(TOTAL_COLUMNS);
         cell.setHorizontalAlignment(Element.ALIGN_CENTER);
         cell.setBorder(Rectangle.NO_BORDER);

         // in case there is a lot in the list of payments we will have a new page specifying signature lines, etc.
         paymentTable.addCell(cell);
      }

      // The table is added only after all rows are built; the library splits it across pages as
      // needed.
      document.add(paymentTable);
   }

   /**
    * Generates an additional page and places the signature lines, headings, etc. on that particular page.
    */
   private void addAgreementSection(Document document) throws DocumentException
   {
      // Four columns per row: label, signature line, "Date:", date line, in proportions
      // 25/40/10/25 of the full width.
      final int TOTAL_COLUMNS = 4;
      final int PARAGRAPH_SPACING = 20;
      final String SIGNATURE_LINE = "_____________________________";
      final String DATE_LINE = "__________________";
      PdfPTable signatureTable;
      Paragraph headerParagraph;
      float[] columnWidths;

      // Starts a fresh page so the agreement text and signatures sit apart from the payment table.
      document.newPage();
      signatureTable = new PdfPTable(TOTAL_COLUMNS);
      signatureTable.setSpacingBefore(PARAGRAPH_SPACING);
      signatureTable.setSpacingAfter(PARAGRAPH_SPACING);
      columnWidths = new float[]{25f, 40f, 10f, 25f};
      signatureTable.setTotalWidth(columnWidths);
      signatureTable.setWidthPercentage(100);

      // Header and body text come from the customer's agreement settings; the header is centered,
      // 15-point bold, with 20 points of space above and below.
      headerParagraph = new Paragraph((String) config.get("header_text"), FONT_TIMES_ROMAN_15_CPI_BOLD);
      headerParagraph.setSpacingAfter(PARAGRAPH_SPACING);
      headerParagraph.setSpacingBefore(PARAGRAPH_SPACING);
      headerParagraph.setAlignment(Element.ALIGN_CENTER);
      document.add(headerParagraph);
      document.add(new Paragraph((String) config.get("body_text"), FONT_TIMES_ROMAN_12_CPI_NORMAL));

      // When the flag is false the signature table gets no cells, so the page shows only the
      // header and body text.
      if ((Boolean) config.get("signature_text_flag"))
      {
         // first signature and date
         signatureTable.addCell(makeSignatureTablePDFPCell("Signature:", FONT_TIMES_ROMAN_12_CPI_NORMAL));
         signatureTable.addCell(makeSignatureTablePDFPCell(SIGNATURE_LINE, FONT_TIMES_ROMAN_12_CPI_NORMAL));
         signatureTable.addCell(makeSignatureTablePDFPCell("Date:", FONT_TIMES_ROMAN_12_CPI_NORMAL));
         signatureTable.addCell(makeSignatureTablePDFPCell(DATE_LINE, FONT_TIMES_ROMAN_12_CPI_NORMAL));

         // second signature and date
         signatureTable.addCell(makeSignatureTablePDFPCell("Signature:", FONT_TIMES_ROMAN_12_CPI_NORMAL));
         signatureTable.addCell(makeSignatureTablePDFPCell(SIGNATURE_LINE, FONT_TIMES_ROMAN_12_CPI_NORMAL));
         signatureTable.addCell(makeSignatureTablePDFPCell("Date:", FONT_TIMES_ROMAN_12_CPI_NORMAL));
         signatureTable.addCell(makeSignatureTablePDFPCell(DATE_LINE, FONT_TIMES_ROMAN_12_CPI_NORMAL));

         // witness signature and date
         signatureTable.addCell(makeSignatureTablePDFPCell("Witness Signature:", FONT_TIMES_ROMAN_12_CPI_NORMAL));
         signatureTable.addCell(makeSignatureTablePDFPCell(SIGNATURE_LINE, FONT_TIMES_ROMAN_12_CPI_NORMAL));
         signatureTable.addCell(makeSignatureTablePDFPCell("Date:", FONT_TIMES_ROMAN_12_CPI_NORMAL));
         signatureTable.addCell(makeSignatureTablePDFPCell(DATE_LINE, FONT_TIMES_ROMAN_12_CPI_NORMAL));
      }

      document.add(signatureTable);
   }

   /**
    * Adds a horizontally centered message marking the last page of the document. 
    */
   private void addLastPageText(Document document) throws DocumentException
   {
      // One borderless, centered, full-width cell with 20 points of space above and below sets the
      // closing note apart from the content before it.
      final int TOTAL_COLUMNS = 1;
      final int WIDTH_PERCENTAGE = 100;
      float[] columnWidths;
      PdfPTable lastPageMessageTable;
      PdfPCell cell;

      columnWidths = new float[]{100};

      lastPageMessageTable = new PdfPTable(TOTAL_COLUMNS);
      lastPageMessageTable.setSpacingBefore(20);
      lastPageMessageTable.setSpacingAfter(20);
      lastPageMessageTable.setTotalWidth(columnWidths);
      lastPageMessageTable.setWidthPercentage(WIDTH_PERCENTAGE);

      cell = new PdfPCell(new Phrase("This is the last page of the document.", FONT_TIMES_ROMAN_12_CPI_ITALIC));
      cell.setBorder(Rectangle.NO_BORDER);
      cell.setColspan(TOTAL_COLUMNS);
      cell.setHorizontalAlignment(Element.ALIGN_CENTER);
      lastPageMessageTable.addCell(cell);

      document.add(lastPageMessageTable);
   }

   /**
    * Produces two-digit month, day and year separated by slashes; a new formatter per call avoids
    * sharing a SimpleDateFormat, which is not thread-safe, and a null date throws.
    */
   private String formatDate(Date value)
   {
      SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy");

      return formatter.format(value);
   }

   /**
    * Rounds half-even to two places, converts to double, then formats with a dollar sign and
    * thousands grouping; for example 1234.565 rounds to 1234.56 and prints "$1,234.56", and 0.5
    * prints "$0.50" because of the "0.00" tail.
    */
   private String formatDollarAmount(BigDecimal value)
   {
      DecimalFormat decimalFormatter = new DecimalFormat("$###,###,##0.00");
      return decimalFormatter.format(value.setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue());
   }

   private PdfPCell makePaymentTableHeaderCell(String cellText)
   {
      final Font HEADER_CELL_FONT = new Font(Font.TIMES_ROMAN, 12, Font.NORMAL);
      PdfPCell cell;

      cell = new PdfPCell(new Phrase(cellText, HEADER_CELL_FONT));
      cell.setHorizontalAlignment(Element.ALIGN_CENTER);
      // Header cells get a light grey background so the header row stands out from the data rows.
      cell.setBackgroundColor(new Color(190, 190, 190));

      return cell;
   }

   private PdfPCell makeSignatureTablePDFPCell(String cellText, Font font)
   {
      // A fixed 50-point height leaves room to sign or date by hand on each line.
      final float CELL_HEIGHT = 50;
      PdfPCell cell;

      cell = new PdfPCell(new Phrase(cellText, font));
      cell.setBorder(Rectangle.NO_BORDER);
      cell.setFixedHeight(CELL_HEIGHT);

      return cell;
   }

   /**
    * Right alignment lines up the amounts and balances in each column.
    */
   public PdfPCell makePaymentTablePDFPCell(String cellText)
   {
      final Font PAYMENT_TABLE_CELL_FONT = new Font(Font.TIMES_ROMAN, 12, Font.NORMAL);
      PdfPCell cell;

      cell = new PdfPCell(new Phrase(cellText, PAYMENT_TABLE_CELL_FONT));
      cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
      return cell;
   }

   /**
    * Maps the interval to a singular word that the caller may pluralize; any value other than the
    * four listed gives "Unknown", and a null interval throws in the switch.
    */
   private String convertIntervalToWord(RRange interval)
   {
      switch(interval)
      {
         case DAY:
            return "Day";
         case WEEK:
            return "Week";
         case MONTH:
            return "Month";
         case YEAR:
            return "Year";
         default:
            return "Unknown";
      }
   }
   
   private void addPaymentTableFillerCells(PdfPTable paymentTable, String fillerValue)
   {
      // Five fillers plus the one balance cell make a complete six-column row.
      final int TOTAL_FILLER_CELLS = 5;
      
      for (int i = 0; i < TOTAL_FILLER_CELLS; i++)
         paymentTable.addCell(makePaymentTablePDFPCell(fillerValue));
   }

   private boolean configure(Schedule schedule)
   {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      Connection conn = null;
      boolean status = true;
      StringBuffer sql;

      // The schedule is stored and config reset before connecting, so even a failed call leaves an
      // empty map rather than the previous customer's settings.
      this.schedule = schedule;
      config = new HashMap();

      // RUtil returns null when it cannot connect; the method then returns false before the try
      // block, so there is nothing to close.
      if ((conn = RUtil.getPDC4UDBConnection()) == null)
         return false;

      try
      {
         sql = new StringBuffer();
         sql.append("SELECT c.cust_id, c.companyname, c.address1, c.city, c.state, c.zip, a.* ");
         sql.append("FROM 4ucust c JOIN recur_customer_agreements a ON c.cust_id = a.customer_id ");
         // The join returns the customer's address with its agreement settings; LIMIT 1 keeps a
         // single row even if several agreements match.
         sql.append("WHERE c.cust_id = ? LIMIT 1");

         stmt = conn.prepareStatement(sql.toString());
         // The customer id is bound as a parameter rather than concatenated into the SQL.
         stmt.setString(1, schedule.getCustomerId());

         rs = stmt.executeQuery();
         // No matching row makes configure report failure, leaving config empty.
         if (!(rs.first()))
         {
            status = false;
         }
         else
         {
            config.put("companyname", rs.getString("companyname"));
            config.put("address1", rs.getString("address1"));
            config.put("city", rs.getString("city"));
            config.put("state", rs.getString("state"));
            config.put("zip", rs.getString("zip"));
            config.put("header_text", rs.getString("header_text"));
            config.put("body_text", rs.getString("body_text"));
            // Only a stored value of exactly 1 counts as true; any other value becomes false.
            config.put("signature_text_flag", rs.getInt("signature_text_flag") == 1 ? true : false);
            config.put("generate_pdf_flag", rs.getInt("generate_pdf_flag") == 1 ? true : false);
         }
      }
      catch (SQLException e)
      {
         e.printStackTrace();
         status = false;
      }
      finally
      {
         try
         {
            // Result set and statement are closed before the connection, inside finally, so
            // cleanup runs whether or not the query succeeded.
            if (rs != null)
               rs.close();
            if (stmt != null)
               stmt.close();

            RUtil.closePDC4UDBConnection(conn);
         }
         catch (SQLException e)
         {
            e.printStackTrace();
         }

         // Returning here also swallows any other failure raised above.
         return status;
      }
   }
}
