package eu.europa.esig.dss.pdf.pdfbox.visible;

import eu.europa.esig.dss.pdf.pdfbox.visible.defaultdrawer.PdfBoxDefaultSignatureDrawerFactory;

/**
 * Fábrica de dibujo de la firma visible PAdES. Es la de DSS por defecto sin
 * cambios: FirmaZenvizoPades ya crea el campo en la página y rota la imagen
 * según la rotación de la página, y DSS, sin rotación indicada (NONE), la
 * dibuja tal cual en el recuadro del campo. Con AUTOMATIC se rotaría dos veces.
 */
public class PdfBoxSignatureDrawerFactory2 extends PdfBoxDefaultSignatureDrawerFactory {

}
