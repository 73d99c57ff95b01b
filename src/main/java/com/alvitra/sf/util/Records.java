/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.alvitra.sf.util;

class Records {
}
