/*
 * Callback pair for a two-way choice. Each method receives an untyped Object that the caller
 * passes through.
 */
package com.cymevan.fazmais.listeners;

public interface ConfirmationDialogListener {
    void positive(Object object);
    void negative(Object object);
}
