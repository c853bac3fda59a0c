/*
 * Lets the user pick a signing certificate from a list, with optional extra entries loaded from a
 * PKCS#12 file. The constructor passes the GlobalFirma instance, the verification flags and the
 * fEmi/fSuj arrays to a new list model. The almacenes array is applied only when the window-opened
 * event calls rellenaDatos. Aceptar copies the chosen entry's data into fields and closes with
 * RET_OK, while cancelling or closing the window uses RET_CANCEL. Callers show the dialog, check
 * getReturnStatus, and only then use the getters.
 */
package com.zenvizo.dss.utilfirma;

import com.zenvizo.dss.xades.util.UtilFirma;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

public class DSeleccionCertificadoList extends JDialog {

	private LMSeleccionCertificado mo = null;

    /** Return status return when window is cancelled */
    public static final int RET_CANCEL = 0;
    /** Return status returned when event clic "OK" */
    public static final int RET_OK = 1;
    private int returnStatus = RET_CANCEL;

    // Datos del certificado seleccionado
    private int aliasCertificado2 = -1;
    /**
     * These fields keep their defaults (-1, empty strings and an empty char array) until Aceptar
     * accepts an entry, so they carry a selection only when getReturnStatus is RET_OK.
     */
    private String hashCert = "";
    private String dnCertificado = "";
    private String almacenCertificado = "";
    private char[] claveAlmacen = "".toCharArray();
    /**
     * Held from the constructor and passed to rellenaDatos only when the window opens.
     */
    private boolean[] almacenes = null;
    
    private boolean ratonSobreLink = false;
    
    // Herramientas de proposito general
    private UtilFirma utilFirma =  null;

    /** Creates new form DSeleccionCertificadoList */
    public DSeleccionCertificadoList(java.awt.Frame parent, boolean modal, GlobalFirma certsConf, boolean[] alma, boolean verificarOCSP, boolean mSoloVal, boolean mSoloConfianza, String[] fEmi, String[] fSuj, boolean verPkcs12) {
        super(parent, modal);
        almacenes = alma;
        utilFirma = new UtilFirma();
        initComponents();
        // Inicializar lista de certificados
        mo = new LMSeleccionCertificado(certsConf, verificarOCSP, mSoloVal, mSoloConfianza, fEmi, fSuj);
        jList1.setModel(mo);
        jList1.setCellRenderer(new LCRSeleccionCertificado());
        // Centrar ventana en el centro de pantalla
        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension screenSize = kit.getScreenSize();
        int screenHeight = screenSize.height;
        int screenWidth = screenSize.width;
        // The window is two fifths of the screen width and half its height, centred: a 1280x800
        // screen gives a 512x400 window at (384, 200).
        int fAncho = (screenWidth * 2) / 5;
        int fAlto = screenHeight / 2;
        setBounds((screenWidth - fAncho) / 2, (screenHeight - fAlto) / 2, fAncho, fAlto);
        jLabel1.setText("Cargando lista de certificados...");
        // When verPkcs12 is false the button is hidden, so CargaPKCS12 cannot be triggered from
        // the dialog.
        if (!verPkcs12)
        	jCargaPKCS12.setVisible(false);
    }

    /** @return the return status of this dialog - one of RET_OK or RET_CANCEL */
    public int getReturnStatus() {
        return returnStatus;
    }
    
    public int getAliasCertificado2() {
    	return aliasCertificado2;
    }
    
    public String getHashCertificado() {
    	return hashCert;
    }
    
    public String getDnCertificado() {
    	return dnCertificado;
    }
    
    public String getAlmacenCertificado() {
    	return almacenCertificado;
    }
    
    /**
     * Returns the same array that Aceptar took from the selected entry's pin, not a copy, so a
     * change made through either reference is seen by both.
     */
    public char[] getClaveAlmacen() {
    	return claveAlmacen;
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        jPanel1 = new JPanel();
        jAceptar = new JButton();
        jCargaPKCS12 = new JButton();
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

        jAceptar.setText("Aceptar");
        jAceptar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                Aceptar(evt);
            }
        });
        jPanel1.add(jAceptar);

        jCargaPKCS12.setText("Abrir almacén PKCS12");
        jCargaPKCS12.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                CargaPKCS12(evt);
            }
        });
        jPanel1.add(jCargaPKCS12);

        jBCancelar.setText("Cancelar");
        jBCancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                Cancelar(evt);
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

    private void CargaPKCS12(ActionEvent evt) {                                             
		String nombreArchivo = "";
		JFileChooser fileopen = new JFileChooser();
		// Filtro para mostrar solo almacenes PKCS12
		FileFilter filter1 = new ExtensionFileFilter("Archivos pkcs12 (*.p12,*.pfx)", new String[] { "p12", "pfx" });
		// Removing the default filters first leaves the p12/pfx filter as the only choice the
		// chooser offers.
		fileopen.resetChoosableFileFilters();
		fileopen.addChoosableFileFilter(filter1);
		int ret = fileopen.showDialog(this, "Seleccionar archivo de almacén PKCS12");
		if (ret == JFileChooser.APPROVE_OPTION)
			nombreArchivo = fileopen.getSelectedFile().getAbsolutePath();
		// If the chooser is cancelled or closed, nombreArchivo stays empty and nothing is loaded.
		if ("".equals(nombreArchivo)) return;
        try {
        	// Any exception from loading the file is reported in an error dialog, and the dialog
        	// stays open with its current list.
        	mo.rellenaDatosPkcs12(nombreArchivo); 
        } catch (Exception e) {
        	utilFirma.dialogoError(this, "Error cargando almacén PKCS12: " + e.getMessage());
        }
    }                                              

    private void Cancelar(ActionEvent evt) {                                                  
        doClose(RET_CANCEL);
    }                                                 

    private void Aceptar(ActionEvent evt) {                                          

		// Compruebo si se ha seleccionado un certificado correcto
		Object obj = jList1.getSelectedValue();
		if (obj instanceof TDatosCertLista) {
			TDatosCertLista dcl = (TDatosCertLista) obj;
			// Only entries whose estado begins with the text Válido are accepted. An entry in any
			// other state leaves the dialog open with an info message and leaves the result fields
			// unchanged.
			if (dcl.estado.startsWith("Válido")) {
				aliasCertificado2 = dcl.alias2;
				hashCert = dcl.hashCert;
				// dnCertificado is filled from emisorCorto, so getDnCertificado returns that
				// value.
				dnCertificado = dcl.emisorCorto;
				almacenCertificado = dcl.almacen;
				claveAlmacen = dcl.pin;
				// The status is set to RET_OK only after all five fields have been copied, so a
				// caller that sees RET_OK reads one complete selection.
				doClose(RET_OK);
			}
			else
				utilFirma.dialogoInfo(this, "Seleccione un certificado válido para firmar.");
		}
		else
			utilFirma.dialogoInfo(this, "Seleccione un certificado para firmar.");
    }                                         

    private void cerrarVentana(WindowEvent evt) {
    	doClose(RET_CANCEL);
    }

    /**
     * Fills the list once the window opens. A failure shows an error dialog, and in either case
     * the header is reset to the selection prompt, replacing the loading text set in the
     * constructor.
     */
    private void AcWindowOpened(WindowEvent evt) {
        try {
        	mo.rellenaDatos(almacenes);
        } catch (Exception e) {
        	utilFirma.dialogoError(this, e.getMessage());
        }
        jLabel1.setText("Seleccione un certificado válido para firmar");
    }
    
    /**
     * An exact double click on a TDatosCertLista entry opens its certificate details, while single
     * clicks only select it. Errors from the viewer are shown in an error dialog.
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
     * Shared close path: it stores the status, hides the dialog so that a modal caller's
     * setVisible(true) returns, and then disposes it.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    /** @param args the command line arguments */
	public static void main(String[] args) throws Exception {
		// Abrir GlobalFirma
		GlobalFirma gf = new GlobalFirma("http://tss.accv.es:8318/tsa");
        // Loading runs on the main thread before any Swing work. Because main declares Exception,
        // a failure here ends the program without showing the dialog.
        gf.cargaCertificadosDefecto();

		EventQueue.invokeLater(new Runnable() {
            public void run() {
            	boolean[] almacenes = new boolean[] { true, true, true, true };
                // All four almacenes flags are true. The remaining arguments are verificarOCSP
                // true, mSoloVal false, mSoloConfianza true, null for fEmi and fSuj, and the
                // PKCS12 button shown.
                DSeleccionCertificadoList dialog = new DSeleccionCertificadoList(new JFrame(), true, gf, almacenes, true, false, true, null, null, true);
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
    private JButton jAceptar;
    private JButton jBCancelar;
    private JButton jCargaPKCS12;
    private JLabel jLabel1;
    private JList jList1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    // End of variables declaration                   

}
