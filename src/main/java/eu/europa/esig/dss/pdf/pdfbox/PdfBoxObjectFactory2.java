/*
 * Supplies DSS with PDFBox signature services whose visible signature appearance comes from
 * PdfBoxSignatureDrawerFactory2. Each method builds a new service and a new drawer factory on
 * every call; they differ only in PDFServiceMode, so signing and the three timestamp kinds share
 * one drawing setup.
 */
package eu.europa.esig.dss.pdf.pdfbox;

import eu.europa.esig.dss.pdf.AbstractPdfObjFactory;
import eu.europa.esig.dss.pdf.PDFServiceMode;
import eu.europa.esig.dss.pdf.PDFSignatureService;
import eu.europa.esig.dss.pdf.pdfbox.visible.PdfBoxSignatureDrawerFactory2;

public class PdfBoxObjectFactory2 extends AbstractPdfObjFactory {

   @Override
   public PDFSignatureService newPAdESSignatureService() {
      // SIGNATURE mode adds a PAdES signature, while the other modes add content, signature or
      // archive timestamps.
      return new PdfBoxSignatureService(PDFServiceMode.SIGNATURE, new PdfBoxSignatureDrawerFactory2());
   }

   @Override
   public PDFSignatureService newContentTimestampService() {
      return new PdfBoxSignatureService(PDFServiceMode.CONTENT_TIMESTAMP, new PdfBoxSignatureDrawerFactory2());
   }

   @Override
   public PDFSignatureService newSignatureTimestampService() {
      return new PdfBoxSignatureService(PDFServiceMode.SIGNATURE_TIMESTAMP, new PdfBoxSignatureDrawerFactory2());
   }

   @Override
   public PDFSignatureService newArchiveTimestampService() {
      return new PdfBoxSignatureService(PDFServiceMode.ARCHIVE_TIMESTAMP, new PdfBoxSignatureDrawerFactory2());
   }

}
