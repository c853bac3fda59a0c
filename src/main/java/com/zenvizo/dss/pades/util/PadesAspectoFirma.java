package com.zenvizo.dss.pades.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * 
 * Utilidades para la firma PAdES visible
 *
 */
public class PadesAspectoFirma {
	/**
	 * Builds the blank canvas at four pixels per unit of the rectangle, never below 60 pixels
	 * high, keeping its width to height ratio. A 100 x 25 area gives 400 x 100; a 100 x 10 area
	 * gives 40, raised to 60, so 600 x 60.
	 */
	private static BufferedImage paso1GenImagen(float llX,float llY,float urX,float urY) throws Exception {
		BufferedImage imgFirma = null;
		try
		{
			float fAncho = urX - llX;
			float fAlto = urY - llY;
			float proporcion = fAncho/fAlto;
			
			float xDPI = 4;
			float iAlto = fAlto*xDPI;
			
			float altoMinimo = 60;
			if (iAlto < altoMinimo)
			{
				iAlto = altoMinimo;
			}
			
			float iAncho = iAlto*proporcion;

			// The int casts drop the fractional part. This three-byte type has no alpha channel,
			// so the result can be written as JPEG.
			imgFirma = new BufferedImage((int) iAncho, (int) iAlto, BufferedImage.TYPE_3BYTE_BGR);
			return imgFirma;
		}
		catch(Exception e)
		{
			throw new Exception("Error generando imagen de firma paso 1: "+e.getMessage(),e);
		}
	}
	
	/**
	 * The caller owns the returned Graphics2D and must dispose it; it is disposed here only when a
	 * step fails.
	 */
	private static Graphics2D paso2GenImagenFondo(BufferedImage imgFirma, byte[] fImage, boolean dibRecuadro) throws Exception
	{
		Graphics2D g2d = null;
		try
		{
			g2d = imgFirma.createGraphics();
			
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);	// anti rendering
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			
			// limpialos todo en blanco
			g2d.setPaint(Color.WHITE);
			g2d.fillRect(0,0,imgFirma.getWidth(),imgFirma.getHeight());
			
			// si e se aporta esta imagen de fondo
			if (fImage != null)
			{
				// ImageIO.read returns null for an unrecognised format, so the next getHeight call
				// throws and the failure is rewrapped below.
				BufferedImage bImage = ImageIO.read(new ByteArrayInputStream(fImage));

				// recalcula la escala
				// intenta ponerla al alto del area
				AffineTransform t1 = null;
				// The background fits the longer side's opposite: height on a wide canvas, width
				// otherwise. It is then centred along the remaining axis.
				if (imgFirma.getWidth() > imgFirma.getHeight())
				{
					// si es mayor el area horizontal, salta el calcula por alto
					float escala = ((float) imgFirma.getHeight()) / ((float) bImage.getHeight());
					t1 = AffineTransform.getScaleInstance(escala, escala);
					
					// y se situa al medio
					double xTrans = (imgFirma.getWidth() / 2.0) - ((bImage.getWidth() * escala) / 2.0);
					// The translation is concatenated after the scale, so it is given in unscaled
					// units and must be divided by escala.
					t1.concatenate(AffineTransform.getTranslateInstance(xTrans / escala, 0));

				} else
				{
					// si no, si es mayor de lo ancho, salta el escalado por ancho
					float escala = ((float) imgFirma.getWidth()) / ((float) bImage.getWidth());
					t1 = AffineTransform.getScaleInstance(escala, escala);
					
					// y se situa al medio
					double yTrans = (imgFirma.getHeight() / 2.0) - ((bImage.getHeight() * escala) / 2.0);
					t1.concatenate(AffineTransform.getTranslateInstance(0, yTrans / escala));
				}

				g2d.drawImage(bImage, t1, null);
			}
			
			// prepara el negro para detalles
			g2d.setPaint(Color.BLACK);

			// pone un marco negro al recuadro
			if (dibRecuadro)
			{
				// Minus one keeps the one-pixel frame inside the canvas.
				g2d.drawRect(0,0,imgFirma.getWidth()-1,imgFirma.getHeight()-1);
			}

			return g2d;
		}
		catch(Exception e)
		{
			if (g2d != null)
			{
				g2d.dispose();
			}
			
			throw new Exception("Error generando imagen de firma paso 2: "+e.getMessage(),e);
		}
	}

	/**
	 * Text is drawn only with no background or when fusing. So cads is checked for four entries
	 * only then, and may be anything otherwise.
	 */
	public static BufferedImage genImagenAspectoFirmaReader(String[] cads,
			byte[] fImage,
			boolean fusionaImagenDatos,
			float llX,float llY,float urX,float urY) throws Exception
	{
		BufferedImage imgFirma = paso1GenImagen(llX,llY,urX,urY);
		
		try
		{
			Graphics2D g2d = paso2GenImagenFondo(imgFirma,fImage,false);
			
			try
			{
				// si _NO_ hay imagen de fondo
				// o se quiere fusionar la imagen con los datos
				if ((fImage == null) || fusionaImagenDatos)
				{
					// se calcula el area local
					float minAltoAncho = imgFirma.getHeight();
					if (imgFirma.getWidth() < minAltoAncho)
					{
						minAltoAncho = imgFirma.getWidth();
					}

					// segun el ancho se calcula el tamaño de la fuente
					if (cads.length != 4)
					{
						throw new Exception("Para dibujar el texto de la firma se han de aportar 4 textos: validez, cert cn, fecha, reason");
					}
					
					// el tamaño de fuente permitido en esta linea,
					// el tamaño de fuente permitido dentro de otra fuente
					float tamFuenteLinea = minAltoAncho / 6;
					float tamFuente = tamFuenteLinea * 0.8f;
					
					Font f1 = new Font("Serif", Font.PLAIN, (int) (tamFuente * 2));
					Font f2 = new Font("Serif", Font.PLAIN, (int) (tamFuente));
					
					GParrafo gp = new GParrafo(imgFirma.getWidth());
					gp.insElemento(new GTexto(cads[0], g2d, f1));
					gp.insLinea();
					gp.insElemento(new GTexto(cads[1], g2d, f2));
					gp.insLinea();
					gp.insElemento(new GTexto(cads[2], g2d, f2));
					gp.insLinea();
					gp.insElemento(new GTexto(cads[3], g2d, f2));
					float altoParrafo = gp.calAltoParr();
					
					// The top offset centres the paragraph vertically.
					GContexto gCon = new GContexto(g2d, 0, (imgFirma.getHeight() - altoParrafo) / 2);
					gp.dibujar(gCon);
				}
			}
			finally
			{
				g2d.dispose();
			}
		}
		catch(Exception e)
		{
			throw new Exception("Error generando imagen: "+e.getMessage(),e);
		}
		
		return imgFirma;
	}	

	public static BufferedImage genImagenAspectoFirmaCopiaImprimible(String[] cads,
			byte[] fImage,
			float llX,float llY,float urX,float urY) throws Exception
	{
		BufferedImage imgFirma = paso1GenImagen(llX,llY,urX,urY);
		
		try
		{
			Graphics2D g2d = paso2GenImagenFondo(imgFirma,fImage,false);
			
			try
			{
				// se calcula el area local
				float minAltoAncho = imgFirma.getHeight();
				if (imgFirma.getWidth() < minAltoAncho)
				{
					minAltoAncho = imgFirma.getWidth();
				}

				// segun el ancho se calcula el tamaño de la fuente
				if (cads.length != 4)
				{
					throw new Exception("Para dibujar el texto de la firma se han de aportar 4 textos: antefirma, nombre, fecha, emisor cert");
				}

				GParrafo gp = null;
				float altoParrafo = 0;
				
				// el tamaño de fuente permitido en esta linea,
				// el tamaño de fuente permitido dentro de otra fuente
				float tamFuenteLinea = minAltoAncho / 6;
				float tamFuente = tamFuenteLinea * 0.8f;
				
				float tamFuenteMinimoVisible = 7;

				// se reintenta 4 veces a cortar la fuente
				// se busca un tamaño mas pequeño hasta que quepa el texto
				for (int c1 = 0;c1 < 4;c1++)
				{
					Font f2 = new Font("Serif", Font.PLAIN, (int) (tamFuente));
	
					gp = new GParrafo(imgFirma.getWidth());
					gp.insElemento(new GTexto(cads[0], g2d, f2));
					gp.insLinea();
					gp.insElemento(new GTexto(cads[1], g2d, f2));
					gp.insLinea();
					gp.insElemento(new GTexto(cads[2], g2d, f2));
					gp.insLinea();
					gp.insElemento(new GTexto(cads[3], g2d, f2));

					altoParrafo = gp.calAltoParr();
					
					// si cabe lo deja
					if (altoParrafo < imgFirma.getHeight())
					{
						break;
					}

					// si no cabe, corta y prueba
					tamFuente *= 0.75f;

					// si la letra es muy pequeña
					// deja de reducirla
					if (tamFuente < tamFuenteMinimoVisible)
					{
						break;
					}						
				}

				GContexto gCon = new GContexto(g2d, 0, (imgFirma.getHeight() - altoParrafo) / 2);
				gp.dibujar(gCon);
			}
			finally
			{
				g2d.dispose();
			}
		}
		catch(Exception e)
		{
			throw new Exception("Error generando imagen: "+e.getMessage(),e);
		}
		
		return imgFirma;
	}	
	
	public static void dibCadena(Graphics2D g2d,float x,float y,String cadena)
	{
		g2d.drawString(cadena, x, y);
	}
	
	/**
	 * calidad is the ImageWriteParam compression quality, from 0 to 1. next() throws if no JPEG
	 * writer is registered.
	 */
	public static byte[] getJPG(BufferedImage img,float calidad) throws Exception
	{
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		
		ImageOutputStream outputStream = new MemoryCacheImageOutputStream(compressed);
		ImageWriter jpgWriter = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam jpgWriteParam = jpgWriter.getDefaultWriteParam();
		jpgWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		jpgWriteParam.setCompressionQuality(calidad);
		jpgWriter.setOutput(outputStream);

		jpgWriter.write(null, new IIOImage(img, null, null), jpgWriteParam);
		jpgWriter.dispose();
		
		return compressed.toByteArray();
	}
	
	public static byte[] getPNG(BufferedImage img) throws Exception
	{
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		
		ImageOutputStream outputStream = new MemoryCacheImageOutputStream(compressed);
		ImageWriter pngWriter = ImageIO.getImageWritersByFormatName("png").next();
		ImageWriteParam pngWriteParam = pngWriter.getDefaultWriteParam();

		pngWriter.setOutput(outputStream);
		pngWriter.write(null, new IIOImage(img, null, null), pngWriteParam);
		
		pngWriter.dispose();
		
		return compressed.toByteArray();
	}

	/**
	 * Only these exact values are accepted; -90 or 360 are rejected.
	 */
	public static BufferedImage rotate(BufferedImage image,int rot) throws Exception
	{

		switch (rot)
		{
		case 0:
			return image;
		case 90:
			return rotate90(image);
		case 180:
			return rotate180(image);
		case 270:
			return rotate270(image);
		default:
			throw new Exception("La rotación debe ser [0, 90, 180, 270]");
		}

	}

	/**
	 * Pixel (x, y) moves to (y, w-1-x), turning the image a quarter counterclockwise. An image
	 * whose getType is TYPE_CUSTOM makes the constructor throw.
	 */
	public static BufferedImage rotate90(BufferedImage image) {
		BufferedImage imageOut = new BufferedImage(image.getHeight(),
				image.getWidth(), image.getType());

		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int newX = y;
				int newY = image.getWidth() - 1 - x;
				imageOut.setRGB(newX, newY, image.getRGB(x, y));
			}
		}
		return imageOut;
	}

	public static BufferedImage rotate180(BufferedImage image) {
		BufferedImage imageOut = new BufferedImage(image.getWidth(),
				image.getHeight(), image.getType());

		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int newX = image.getWidth() - 1 - x;
				int newY = image.getHeight() - 1 - y;
				imageOut.setRGB(newX, newY, image.getRGB(x, y));
			}
		}
		return imageOut;
	}

	/**
	 * Pixel (x, y) moves to (h-1-y, x), a quarter turn clockwise.
	 */
	public static BufferedImage rotate270(BufferedImage image) {
		BufferedImage imageOut = new BufferedImage(image.getHeight(),
				image.getWidth(), image.getType());

		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int newX = image.getHeight() - 1 - y;
				int newY = x;
				imageOut.setRGB(newX, newY, image.getRGB(x, y));
			}
		}
		return imageOut;
	}
	
}
