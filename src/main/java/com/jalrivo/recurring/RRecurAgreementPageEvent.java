package com.jalrivo.recurring;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Page event of the agreement PDF: writes the page number at the foot of each page.
 */
class RRecurAgreementPageEvent extends PdfPageEventHelper
{
   public void onEndPage(PdfWriter writer, Document document)
   {
      ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER, new Phrase("Page " + writer.getPageNumber()),
            (document.left() + document.right()) / 2, document.bottom() - 20, 0);
   }
}
