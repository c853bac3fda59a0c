/*
 * A run of text in one font, measured through a Graphics2D, with its width, ascent and descent
 * refreshed on each measurement. It works out how much of its content fits a width, cutting either
 * after a space or character by character. It then splits itself in two, keeping the head and
 * returning the tail, so that a paragraph can wrap it across rows.
 */
package com.zenvizo.dss.pades.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

public class GTexto
{
	private String contenido=null;
	private Graphics2D g2d=null;
	private Font font=null;
	private int ancho=0;
	private float alto=0;
	private float bajo=0;
	

	public GTexto(String con,Graphics2D g,Font f)
	{
		contenido=con;
		g2d=g;
		font=f;
		
		ajustarTam();
	}

	public String getContenido()
	{
		return contenido;
	}

	public void ajustarTam()
	{
		ancho=obAnchoTexto(contenido);
	}


	

	public int obAnchoTexto(String texto)
	{

		g2d.setFont(font);
		FontMetrics fm=g2d.getFontMetrics();
		// Each measurement overwrites the stored ascent and descent and leaves the shared
		// Graphics2D set to this font.
		alto=fm.getMaxAscent();
		bajo=fm.getMaxDescent();
	
		return fm.stringWidth(texto);
	}

	public boolean cabe(int tamMax)
	{
		return ancho<=tamMax;
	}

	public float getAncho()
	{
		return ancho;
	}
 
 public float getAlto()
 {
  return alto;
 }

 public float getBajo()
 {
  return bajo;
 }


 public float getAltoBajo()
 {
  return alto+bajo;
 }
 
 private boolean cabeTrozoTexto(int tamMax,String texto)
 {
	 float anchoTrozo=obAnchoTexto(texto);
	 return anchoTrozo<=tamMax;
 }

	
	public int  cabeTextoEspacios(int tamMax)
	{
		int i_ret=-1;
		
		String aux=null;
		String texto=contenido;
		
		//Buscamos el primer espacio
	    int i_ini=0;
		int i_esp=texto.indexOf(' ',i_ini);
		
		
		// Tests the prefix before each space in turn and keeps the last one that fits: for "ab cd
		// ef", if "ab" and "ab cd" fit, the result is 5. It returns -1 if there is no space or if
		// even the first prefix is too wide.
		while(i_esp!=-1)
		{
		   aux=texto.substring(0,i_esp);
		   if (cabeTrozoTexto(tamMax,aux))
		   {
		    i_ini=i_esp+1;
		    i_ret=i_esp;			
		    i_esp=texto.indexOf(' ',i_ini);

		   }
		   else
		   {
		    i_esp=-1; 
		   }
 		}
		return i_ret;		
	}

	
	public int  cabeTextoPalabra(int tamMax)
	{
	    int i_ret=-1;	
	 	
		String aux=null;
		String texto=contenido;
		
		if (texto.length()>=1)
		{		
		//Buscamos el mayor número de caracteres que cabe
		int i_ini=1;
		boolean fin=false;
		// Starts at 1 even when the first character alone is too wide, so at least one character
		// is taken. The whole content is never tested, so the result is at most length-1, or 1 for
		// a single character.
		i_ret=1;
		while ((i_ini<texto.length()) && !fin)
		{
		   aux=texto.substring(0,i_ini);
		   if (cabeTrozoTexto(tamMax,aux))
		   {
		    i_ret=i_ini;
		    i_ini++;
		   }
		   else
		   {
		    fin=true; 
		   }

		}
		} 
		else
		{
		    i_ret=-1;		
		}
		
		return i_ret;		
	}
	
	 public static String quitaUnEspInicial(String s)
	 {
	  if(s.length()>0)
	  {
	   if(s.charAt(0) ==  ' ')
	   {
            return s.substring(1,s.length());
	   }
	   else
	   {
	    return s;
	   }
	  }
	  else return s;
	 }
	 
	
	
	public GTexto partePor(int ind)
	{
		GTexto ret=new GTexto(contenido,g2d,font);
		contenido=contenido.substring(0,ind);
		ret.contenido=ret.contenido.substring(ind,ret.contenido.length());
		
		ret.contenido=quitaUnEspInicial(ret.contenido);
		ret.ajustarTam();
		ajustarTam();
		
		return ret;
		
	}

	
	public GTexto partirTextoEspacios(int tamMax)
	{
	 GTexto ret=null;
	 int ind=0;
	 ind=cabeTextoEspacios(tamMax);
	 if (ind!=-1)
	 {
	  ret=partePor(ind);
	 }
	 return ret;
	}

	
	public GTexto partirTextoPalabra(int tamMax)
	{
		GTexto ret=null;
	 int ind=0;
	 ind=cabeTextoPalabra(tamMax);
	 if (ind!=-1)
	 {
	  ret=partePor(ind);
	 }
	 
	 if (ret==null) return this; else return ret;
	}

	public int numEspacios()
	{
		int ret=0;
		for (int c1=0;c1<contenido.length();c1++)
		{
			if (contenido.charAt(c1)==' ') ret++;
		}
		return ret;
	}
	
 public void dibujar(GContexto con) throws Exception
 {

  con.g2d.setFont(font);
  con.g2d.drawString(contenido, con.x, con.y + getAlto());
  
  
  con.x += ancho;
 }
	
}
