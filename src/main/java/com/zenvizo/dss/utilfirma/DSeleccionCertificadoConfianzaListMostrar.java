/*
 * Shows a dialog that lists a supplied set of trusted X.509 certificates for viewing only. The
 * constructor stores the list, builds the Swing components, installs mo as the list model with a
 * custom cell renderer, and centres the window. The certificates are handed to mo only when the
 * window-opened event fires, and that handler also writes the certificate count into the header
 * label. Double-clicking an entry opens its certificate details. The exit button and the
 * window-close request both dispose the dialog through doClose with RET_CANCEL.
 */
package com.zenvizo.dss.utilfirma;

import com.zenvizo.dss.xades.util.UtilFirma;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

public class DSeleccionCertificadoConfianzaListMostrar extends javax.swing.JDialog {

	private LMSeleccionCertificadoListaConfianza mo = null;

    /** Return status return when window is cancelled */
    public static final int RET_CANCEL = 0;
    /** Return status returned when event clic "OK" */
    public static final int RET_OK = 1;
    /**
     * Stays RET_CANCEL in this dialog, because the exit button and the window-close handler both
     * pass RET_CANCEL to doClose and no path passes RET_OK.
     */
    private int returnStatus = RET_CANCEL;

    private boolean ratonSobreLink = false;
    
    // Herramientas de proposito general
    private UtilFirma utilFirma =  null;

    /**
     * Kept from the constructor until AcWindowOpened passes it to the list model; the header count
     * is taken from this list's size, not from the model's.
     */
    private List<X509Certificate> lcerts = null;

    /** Creates new form DSeleccionCertificadoConfianzaListMostrar */
    public DSeleccionCertificadoConfianzaListMostrar(java.awt.Frame parent, boolean modal, List<X509Certificate> lc) {
        super(parent, modal);
        utilFirma = new UtilFirma();
        lcerts = lc;
        // initComponents must run first because it creates jList1 and jLabel1, which the following
        // lines configure.
        initComponents();
        // Inicializar lista de certificados
        mo = new LMSeleccionCertificadoListaConfianza();
        // Replaces the placeholder model of Item strings set in initComponents, so those strings
        // are not what the list holds once the constructor returns.
        jList1.setModel(mo);
        jList1.setCellRenderer(new LCRSeleccionCertificado());
        // Centrar ventana en el centro de pantalla
        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension screenSize = kit.getScreenSize();
        int screenHeight = screenSize.height;
        int screenWidth = screenSize.width;
        // The window is two fifths of the screen width and half its height, centred: on a
        // 1920x1080 screen fAncho is 768 and fAlto is 540, giving an origin of (576, 270).
        int fAncho = (screenWidth * 2) / 5;
        int fAlto = screenHeight / 2;
        setBounds((screenWidth - fAncho) / 2, (screenHeight - fAlto) / 2, fAncho, fAlto);
        // Temporary text that AcWindowOpened replaces with the certificate count once the window
        // has opened.
        jLabel1.setText("Cargando lista de certificados...");
    }

    /** @return the return status of this dialog - one of RET_OK or RET_CANCEL */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        jPanel1 = new JPanel();
        jBCancelar = new JButton();
        jPanel2 = new JPanel();
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jList1 = new JList<String>();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Lista de certificados");
        setIconImage(null);
        // A close request goes through cerrarVentana so the status is recorded by doClose, and the
        // first window-opened event triggers loading of the list.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                cerrarVentana(evt);
            }

            public void windowOpened(WindowEvent evt) {
                AcWindowOpened(evt);
            }
        });

        jBCancelar.setText("Salir");
        jBCancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                Salir(evt);
            }
        });
        jPanel1.add(jBCancelar);

        getContentPane().add(jPanel1, BorderLayout.SOUTH);

        jLabel1.setText("Seleccione un certificado válido para firmar");
        jPanel2.add(jLabel1);

        getContentPane().add(jPanel2, BorderLayout.NORTH);

        jList1.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jList1.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                AcListMouseClicked(evt);
            }
        });
        jList1.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent evt) {
                AcListMouseMoved(evt);
            }
        });
        jScrollPane1.setViewportView(jList1);

        getContentPane().add(jScrollPane1, BorderLayout.CENTER);

        pack();
    }// </editor-fold>                        

    private void Salir(ActionEvent evt) {                                                  
        doClose(RET_CANCEL);
    }                                                 

    private void cerrarVentana(WindowEvent evt) {
    	doClose(RET_CANCEL);
    }

    /**
     * Called on window-opened. A failure while filling the model only shows an error dialog. The
     * header is still set from lcerts' own size, so three certificates give a count of 3 and an
     * empty list gives the no-certificates text.
     */
    private void AcWindowOpened(WindowEvent evt) {
        try {
        	mo.rellenaDatos(lcerts);
        } catch (Exception e) {
        	utilFirma.dialogoError(this, e.getMessage());
        }
        if (lcerts.size() > 0)
        	jLabel1.setText("Lista de certificados de confianza (" + lcerts.size() + ")");
        else
        	jLabel1.setText("No hay certificados disponibles (0)");
    }
    
    /**
     * Acts only on an exact double click (click count 2) when the selected value is a
     * TDatosCertLista; any other selection or click count does nothing. Errors from the details
     * viewer are shown in an error dialog and are not propagated.
     */
    private void AcListMouseClicked(MouseEvent evt) {
        // Mostrar la informacion del certificado seleccionado
        Object obj = jList1.getSelectedValue();
        if (obj instanceof TDatosCertLista) {
        	TDatosCertLista dcl = (TDatosCertLista) obj;
            if (evt.getClickCount() == 2) {
            	// Usuario ha pulsado dos veces
                try {
                	DInfoCertificados.abrirCert(this, dcl.cert);
                } catch (Exception e) {
                	utilFirma.dialogoError(this, "Error obteniendo información del certificado: " + e.getMessage());
                }
            }
        }
    }                                        

    private void AcListMouseMoved(MouseEvent evt) {                                             
    }       
    
    /**
     * Shared close path: it records the status for getReturnStatus, hides the dialog so that a
     * caller's modal setVisible(true) returns, and then releases the window's resources.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    /** @param args the command line arguments */
    public static void main(String args[]) {
        // Everything runs on the event dispatch thread. If the GlobalFirma constructor fails,
        // gFirma is null and the method returns without showing anything. If only loading the
        // default certificates fails, the dialog still opens with whatever listaCertsConfianza
        // returns.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
            	GlobalFirma gFirma = null;
                try {
                    gFirma = new GlobalFirma("http://tss.accv.es:8318/tsa");
                    gFirma.cargaCertificadosDefecto();
                            
                }
                catch (Exception e) {
                	System.out.println("Error: " + e.getMessage());
                	if (gFirma == null)
                		return;
                }
                
                DSeleccionCertificadoConfianzaListMostrar dialog = new DSeleccionCertificadoConfianzaListMostrar(new JFrame(), true, gFirma.listaCertsConfianza());
                // Standalone run: both the close request and the disposal of the dialog end the
                // JVM.
                dialog.addWindowListener(new WindowAdapter() {
                    public void windowClosed(WindowEvent e) {
                        System.exit(0);
                    }

					@Override
					public void windowClosing(WindowEvent e) {
						System.exit(0);
					}
                });
                dialog.setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify                     
    private JButton jBCancelar;
    private JLabel jLabel1;
    private JList jList1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    // End of variables declaration                   

}
