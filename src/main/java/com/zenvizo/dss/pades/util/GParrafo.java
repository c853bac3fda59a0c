package com.zenvizo.dss.pades.util;

import java.util.ArrayList;

public class GParrafo
{
 private int anchoMaximo	= 0;
 
 private ArrayList<GLinea> lineas	= null;
  
 /**
  * Always starts with one empty line, so getUltLinea has a line to return.
  */
 public GParrafo(int anchoMax)
 {
  super();
  
  anchoMaximo        = anchoMax;
  
  lineas    = new ArrayList<GLinea>();
  
  insLinea();
 }
 public void insLinea()
 {
  GLinea lin = new GLinea(anchoMaximo);
  lineas.add(lin);
 }
 public GLinea getUltLinea()
 {
  return lineas.get(lineas.size()-1);
 }
 private boolean esUltimaLineaNueva()
 {
	 boolean ret=false;
	 if (getUltLinea().isVacia()) ret=true;

	 return ret;
 		 
 }
 
 public void insElemento(GTexto ele) throws Exception
 {
  GTexto part = null;
  GTexto txt = null;
  
  if(lineas.size()>0)
  {
   txt = ele;

   //Si cabe en la linea insertamos elemento. si no partimos.
   if((txt.cabe(getUltLinea().getAnchoQuedaLinea()))||(txt.getContenido().length()<=1))
	{
    getUltLinea().insElemento(txt);
	}
   else
	{
    //Probamos partir por espacios
    part=txt.partirTextoEspacios(getUltLinea().getAnchoQuedaLinea());
    //Si ni cabe ningún trozo probamos palabra.
    if((part==null) && esUltimaLineaNueva()) part=txt.partirTextoPalabra(getUltLinea().getAnchoQuedaLinea());

    if(part==null)
	{
	 //El trozo es demasiado grande y ni partiendo por espacio cabe. insertamos en nueva linea
	 insLinea();
     
     //Si cabe en la nueva línea
     if (txt.cabeTextoPalabra(getUltLinea().getAnchoQuedaLinea())!=-1)
		 insElemento(txt);
     else
		 getUltLinea().insElemento(txt);
     

	}
    else
	{
	 // txt now holds only the head that fits; the rest continues on a new line. Each recursion
	 // inserts or shortens the text, so it ends.
	 getUltLinea().insElemento(txt);
     
	 insLinea();
     
	 insElemento(part);
	}
   }
  }
  else
  {
	throw new Exception("GParrafo: insertando elemento sin linea.");    
  }
  
  
 }

 /**
  * Lines before the last add only their tallest ascent, and the last adds its full height. For
  * example, ascents 10, 10 and last height 13 give 33.
  */
 public float calAltoParr()
 {
  float alto = 0;
  for(int c1=0; c1<lineas.size(); c1++)
  {
   GLinea temp = lineas.get(c1);
   
   if(c1==(lineas.size()-1)) alto=alto+temp.getAltoMaximo();
   else alto=alto+temp.getAltoMaximoTexto();
  }
  
  return alto;
 }


public void dibujar(GContexto con) throws Exception
 {
  try
  {
   for(int c1=0; c1<lineas.size(); c1++)
   {
    GLinea temp = lineas.get(c1);
    
    temp.dibujar(con);
   }
  }
  catch(Exception e)
  {throw new Exception("GParrafo.dibujar: "+e.getMessage());}
 }
}
