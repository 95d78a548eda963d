package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

import java.awt.Dimension;

/**
 * Interface that barcode modules have to implement
 */
public interface ModcaBarcodeModule {
  /**
   * Producing a ModcaContainer out of the StructuredFieldInfo for a 2d image.
   * 
   * @param pst_p the pst_p
   * @param imageSize_p size of the image
   * @param moduleSize_p size of a single bar (publicly invisible unit of image taken for painting)
   * @param factory_p the factory_p
   * 
   * @return the mc impl
   * 
   * @throws JadiceException the jadice exception
   */
  public ModcaContainer getBarcodeImpl(
    ModcaStruct pst_p,
    Dimension imageSize_p,
    Dimension moduleSize_p,
    ModcaFontFactory factory_p)
    throws JadiceException;
}
