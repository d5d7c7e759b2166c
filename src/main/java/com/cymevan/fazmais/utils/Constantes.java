/*
 * Holds one shared constant: the splash screen delay in milliseconds.
 */
package com.cymevan.fazmais.utils;

public class Constantes {
    public static final int SPLASH_TIME_OUT = 3000;//3 segundos
}
