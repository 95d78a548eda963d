/*
 * Declares one operation that maps input component values to output values.
 */
package com.belsatro.jadice.document.internal.model.cs;

public interface TintTransformation {

    float[] process(float[] inputValues);

}
