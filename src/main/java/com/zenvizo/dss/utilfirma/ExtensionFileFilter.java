/*
 * Wraps a Swing FileNameExtensionFilter so it can be used where a FileFilter subclass is expected.
 * The constructor builds the filter once, and both accept and getDescription delegate to it.
 */
package com.zenvizo.dss.utilfirma;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Filtro de archivos por extensión (sin distinguir mayúsculas) que acepta las carpetas
 *
 */
public class ExtensionFileFilter extends FileFilter {
    private FileNameExtensionFilter filtro;

    public ExtensionFileFilter(String descripcion, String[] extensiones) {
        this.filtro = new FileNameExtensionFilter(descripcion, extensiones);
    }

    @Override
    public boolean accept(File f) {
        return filtro.accept(f);
    }

    @Override
    public String getDescription() {
        return filtro.getDescription();
    }
}
