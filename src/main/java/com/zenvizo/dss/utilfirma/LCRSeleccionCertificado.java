/*
 * Draws each TDatosCertLista entry of the certificate selection list as a panel. An icon sits on
 * the left, and the centre holds the short subject name in bold, the issuer, the validity dates
 * and a double-click hint. The icon reflects the store label when the status starts with 'Válido';
 * otherwise a not-valid icon is used and the status becomes the tooltip. A new panel is built on
 * every call, and the hint label is written back into the entry.
 */
package com.zenvizo.dss.utilfirma;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.text.SimpleDateFormat;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Dibuja cada certificado en la lista de selección
 *
 */
public class LCRSeleccionCertificado implements ListCellRenderer {
    /**
     * Any value other than a TDatosCertLista is drawn as a plain 'Error' label; the list and index
     * arguments are not used.
     */
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
        if (value instanceof TDatosCertLista) {
            return genLineaLista((TDatosCertLista) value, isSelected, hasFocus);
        } else {
            JLabel jl = new JLabel();
            jl.setText("Error");
            return jl;
        }
        
    }

    public Component genLineaLista(TDatosCertLista dcl, boolean isSelected, boolean hasFocus) {
        // The same dd/MM/yyyy pattern formats both validity dates on the third text line.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
      
        JPanel jPanel1 = new JPanel();
        JPanel jPanel3 = new JPanel();
        JPanel jPanel4 = new JPanel();
        JPanel jPanel2 = new JPanel();

        JLabel jLabel1 = new JLabel();
        JLabel jLabel2 = new JLabel();
        JLabel jLabel3 = new JLabel();
        JLabel jLabel5 = new JLabel();
        JLabel jLabel4 = new JLabel();
       
        // Selected rows get light blue (204, 236, 255) on every inner panel and on the icon label;
        // other rows stay white.
        Color clSel = Color.WHITE;
        if (isSelected) {
            clSel = new Color(204, 236, 255);
        }

        // The black border only marks the focused cell and does not depend on selection.
        if (hasFocus) {
            jPanel1.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        }

        jPanel1.setLayout(new BorderLayout());

        jPanel3.setBackground(clSel);

        jLabel1.setBackground(clSel);

        //Icono según el almacén de origen, o de no válido
        if (dcl.estado.startsWith("Válido")) {
            String tipoAlmacen = dcl.almacen;
            // Store labels come from LMSeleccionCertificado. Three are matched exactly, while the
            // PKCS#12 and PKCS#11 labels are matched by prefix because they carry a path after the
            // comma, as in 'Pkcs12,' followed by the file path. Any other label gets the generic
            // icon.
            if ("Windows".equals(tipoAlmacen)) {
                jLabel1.setIcon(new ImageIcon(getClass().getResource("/com/zenvizo/dss/utilfirma/resources/certificate_windows.png")));
            } else {
                if ("Mozilla".equals(tipoAlmacen)) {
                    jLabel1.setIcon(new ImageIcon(getClass().getResource("/com/zenvizo/dss/utilfirma/resources/certificate_firefox.png")));
                } else {
                    if ("Apple".equals(tipoAlmacen)) {
                        jLabel1.setIcon(new ImageIcon(getClass().getResource("/com/zenvizo/dss/utilfirma/resources/certificate_apple.png")));
                    } else {
                        if (tipoAlmacen.startsWith("Pkcs12,")) {
                            jLabel1.setIcon(new ImageIcon(getClass().getResource("/com/zenvizo/dss/utilfirma/resources/certificate_pkcs12.png")));
                        } else {
                            if (tipoAlmacen.startsWith("Pkcs11,")) {
                                jLabel1.setIcon(new ImageIcon(getClass().getResource("/com/zenvizo/dss/utilfirma/resources/certificate_pkcs11.png")));
                            } else {
                                jLabel1.setIcon(new ImageIcon(getClass().getResource("/com/zenvizo/dss/utilfirma/resources/certicon.png")));
                            }
                        }
                    }
                }
            }
        } else {
            jLabel1.setIcon(new ImageIcon(getClass().getResource("/com/zenvizo/dss/utilfirma/resources/certicon_novalido.png")));
            // The tooltip is set only on invalid rows and shows the reason, for example 'No es de
            // firma'.
            jPanel1.setToolTipText(dcl.estado);
        }

        jPanel3.add(jLabel1);

        jPanel1.add(jPanel3, BorderLayout.WEST);

        jPanel4.setBackground(clSel);
        jPanel4.setLayout(new FlowLayout(FlowLayout.LEFT));

        jPanel2.setBackground(clSel);
        jPanel2.setLayout(new BoxLayout(jPanel2, BoxLayout.Y_AXIS));

        // Adds bold to the current style and grows the size by one point, for example from 12 to
        // 13; the other labels clear only the bold bit with & ~Font.BOLD.
        jLabel2.setFont(jLabel2.getFont().deriveFont(jLabel2.getFont().getStyle() | Font.BOLD, jLabel2.getFont().getSize()+1));
        jLabel2.setText(dcl.emitidoCorto);
        jPanel2.add(jLabel2);

        jLabel3.setFont(jLabel3.getFont().deriveFont(jLabel3.getFont().getStyle() & ~Font.BOLD));
        jLabel3.setText("Emisor: " + dcl.emisorCorto); //Pendiente de internacionalizar
        jPanel2.add(jLabel3);

        jLabel5.setFont(jLabel5.getFont().deriveFont(jLabel5.getFont().getStyle() & ~Font.BOLD));
        jLabel5.setText("Válido desde: " + sdf.format(dcl.cert.getNotBefore())+" hasta "+sdf.format(dcl.cert.getNotAfter())); //Pendiente de internacionalizar
        jPanel2.add(jLabel5);

        jLabel4.setFont(jLabel4.getFont().deriveFont(jLabel4.getFont().getStyle() & ~Font.BOLD));
        jLabel4.setText("<html><u>Haga doble click para ver las propiedades del certificado</u></html>"); //Pendiente de internacionalizar
        jPanel2.add(jLabel4);
        

        jPanel4.add(jPanel2);

        jPanel1.add(jPanel4, BorderLayout.CENTER);

        // Rendering stores the hint label in the entry, so the entry points at the label of its
        // most recently drawn panel.
        dcl.link = jLabel4;
        return jPanel1;
    }
}
