/*
 * Reads a chosen file into a Document for the chooser preview.
 */
package com.belsatro.jadice.appbase.chooser;

import com.belsatro.jadice.document.Document;

import java.io.File;

public interface ReadStrategy
{
  Document read(File file);
}
