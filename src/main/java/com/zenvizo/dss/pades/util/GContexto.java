package com.zenvizo.dss.pades.util;

import java.awt.Graphics2D;

public class GContexto
{
 /**
  * x advances as text is drawn, and x_inicial keeps the starting x so each row returns to the left
  * margin.
  */
 public Graphics2D  g2d    = null;		
 public float	    x	   = 0f; 
 public float	    x_inicial = 0f;
 public float	    y	   = 0f;
  
 /**
  * Crea un contexto.
  * 
  * @param g2d Contexto gráfico sobre el que se dibuja.
  * @param x Parametro indicando la posición X.
  * @param y Parametro indicando la posición Y.
  */
 public GContexto(Graphics2D g2d, float x, float y)
 {
  super();
  this.g2d = g2d;
  this.x_inicial = x;
  this.x = x;
  this.y = y;
 }
}
