/*
 * Empty subclass of FileProvider. It gives the app its own provider class to declare and inherits
 * all behavior unchanged.
 */
package com.cymevan.fazmais.providers;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
