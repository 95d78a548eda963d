/*
 * Marker interface without methods, implemented by every instruction type.
 */
package com.belsatro.jadice.document.internal.instruction;

public interface Instruction {}
