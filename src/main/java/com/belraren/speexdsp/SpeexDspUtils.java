/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.belraren.speexdsp;

public class SpeexDspUtils {
}
