/*
 * Tests PadesAspectoFirma's image helpers and the GLinea, GTexto and GContexto text layout. The
 * cases cover rotating appearance images, building the appearance bitmap with and without texts,
 * JPEG encoding, and how a line with several texts moves the drawing cursor.
 */
package com.zenvizo.dss.pades.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

public class PadesAspectoFirmaTest {

	// Giros de 90/180/270 llevan cada píxel a su sitio; otro giro se rechaza
	@Test
	void rotaImagenYRechazaRotacionMala() throws Exception {
		// A 3x2 image with one red pixel at (0,0); the loop checks where that pixel lands.
		BufferedImage im = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		im.setRGB(0, 0, Color.RED.getRGB());
		// Rotation 0 returns the same object, not a copy.
		assertSame(im, PadesAspectoFirma.rotate(im, 0));
		// Rotation, then the expected x and y of the red pixel: 90 puts it at (0,2), 180 at (2,1),
		// 270 at (1,0). Quarter turns make the width 2.
		int[][] esperado = { { 90, 0, 2 }, { 180, 2, 1 }, { 270, 1, 0 } };
		for (int[] e : esperado) {
			BufferedImage r = PadesAspectoFirma.rotate(im, e[0]);
			assertEquals(e[0] == 180 ? 3 : 2, r.getWidth());
			assertEquals(Color.RED.getRGB(), r.getRGB(e[1], e[2]), "giro " + e[0]);
		}
		Exception ex = assertThrows(Exception.class, () -> PadesAspectoFirma.rotate(im, 45));
		assertTrue(ex.getMessage().contains("La rotación debe ser"));
	}

	// Imagen de fondo centrada y escalada, alto mínimo 60, textos obligatorios y JPEG
	@Test
	void generaImagenesAspecto() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", bos);
		// Sin fusionar no se dibuja texto: los textos pueden faltar
		BufferedImage im = PadesAspectoFirma.genImagenAspectoFirmaReader(null, bos.toByteArray(), false, 0, 0, 100, 10);
		assertEquals(600, im.getWidth());
		assertEquals(60, im.getHeight());
		assertEquals(Color.BLACK.getRGB(), im.getRGB(300, 30));
		assertEquals(Color.WHITE.getRGB(), im.getRGB(10, 30));
		Exception ex = assertThrows(Exception.class, () -> PadesAspectoFirma.genImagenAspectoFirmaReader(
				new String[] { "a", "b", "c" }, null, false, 0, 0, 200, 100));
		assertTrue(ex.getMessage().contains("4 textos"), ex.getMessage());
		// Four texts in a 200x100 box; the JPEG decodes to 800x400, keeping the 2:1 ratio.
		im = PadesAspectoFirma.genImagenAspectoFirmaCopiaImprimible(new String[] { "a", "b", "c", "d" }, null, 0, 0, 200, 100);
		BufferedImage jpg = ImageIO.read(new ByteArrayInputStream(PadesAspectoFirma.getJPG(im, 0.7f)));
		assertEquals(800, jpg.getWidth());
		assertEquals(400, jpg.getHeight());
	}

	// Dos textos de una misma línea van uno tras otro y la línea baja una sola vez
	@Test
	void lineaConDosTextosSeDibujaEnUnaFila() throws Exception {
		Graphics2D g = new BufferedImage(200, 50, BufferedImage.TYPE_INT_RGB).createGraphics();
		Font f = new Font("Serif", Font.PLAIN, 12);
		GLinea linea = new GLinea(200);
		linea.insElemento(new GTexto("uno", g, f));
		linea.insElemento(new GTexto("dos", g, f));
		// The cursor starts at x=5, y=10; after drawing, y has moved down once by the tallest text
		// and x is back at 5.
		GContexto con = new GContexto(g, 5, 10);
		linea.dibujar(con);
		assertEquals(10 + linea.getAltoMaximoTexto(), con.y, 0.001f);
		assertEquals(5, con.x, 0.001f);
	}
}
