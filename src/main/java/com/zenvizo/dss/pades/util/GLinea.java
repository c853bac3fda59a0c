/*
 * Holds the pieces of text laid out on one row, within a width budget fixed at construction. Each
 * insert adds the piece's width and raises the tallest ascent and descent seen so far. The
 * paragraph asks for the remaining width to decide whether its next piece fits or must be split.
 */
package com.zenvizo.dss.pades.util;

import java.util.ArrayList;

public class GLinea
{
 private ArrayList<GTexto>	elementos		= null;
 private int			anchoMaximo		= 0;  
 private int		    ancho		    = 0;
 private float		    altoMaximo		= 0f;
 private float		    bajoMaximo		= 0f;
 private float		    altoMaximoTexto	= 0f;
  
 public GLinea(int aMax)
 {
  super();
  
  elementos  = new ArrayList<GTexto>();
  
  anchoMaximo        = aMax;
  ancho		         = 0;
  altoMaximo		 = 0f; 
  bajoMaximo		 = 0f; 
  altoMaximoTexto	 = 0f;
 }
 public void insElemento(GTexto ele)
 {
  elementos.add(ele);
  
  ancho=ancho+(int)ele.getAncho();
  
  if(ele.getAlto()  > altoMaximo) altoMaximo    =ele.getAlto();
  if(ele.getBajo()  > bajoMaximo) bajoMaximo    =ele.getBajo();
  if(ele.getAlto()  > altoMaximoTexto) altoMaximoTexto    =ele.getAlto();
  
 }
 
  public GTexto getElemento(int i)
 {
  return elementos.get(i);
 } 
 
 public int getAncho()
 {
  return ancho;
 }
 
 
public int getAnchoMaximo() {
	return anchoMaximo;
}

/**
 * Can go negative when a piece wider than the budget was inserted anyway, e.g. a budget of 100
 * holding a 130-wide word gives -30.
 */
public int getAnchoQuedaLinea()
{
	return anchoMaximo-ancho;
}

 /**
  * Full row height, tallest ascent plus tallest descent, e.g. 12 + 3 = 15; the paragraph uses it
  * only for its last row.
  */
 public float getAltoMaximo()
 {
	 return altoMaximo+bajoMaximo;
 }


 public float getAltoMaximoTexto()
 {
  return altoMaximoTexto;
 }
 
 public boolean isVacia()
 {
  if(elementos.size()>0)
   return false;
  else
   return true;    
 }
 
 /**
  * The elements are drawn one after another on the same row. Then y moves down by the line's
  * tallest ascent and x returns to x_inicial.
  */
 public void dibujar(GContexto con) throws Exception
 {
  try
  {
   for(int c1=0; c1<elementos.size(); c1++)
   {
    GTexto temp = elementos.get(c1);
    
    temp.dibujar(con);
   }
   con.y=con.y +getAltoMaximoTexto();
   con.x=con.x_inicial;
    
  }
  catch(Exception e)
  {throw new Exception("GParrafo.dibujar: "+e.getMessage());}
 }
}
