/*
 * Declares a class with no fields, no methods and no constructor beyond the default one.
 */
package com.mirero.webtomht.helpers;

public class PdfSaver {
}
