package com.belsatro.jadice.document.flavor;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.util.base.Objects;

import java.awt.datatransfer.DataFlavor;
import java.util.List;

public abstract class AbstractJadiceLocalDataFlavor extends DataFlavor {

  public AbstractJadiceLocalDataFlavor(Document document) throws ClassNotFoundException {
    // The document's identity hash goes into the MIME type, so flavors for different documents
    // differ. The List and Page class names must resolve, or ClassNotFoundException is thrown.
    super(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + List.class.getName() + ";elementClass=" + Page.class.getName() + ";document=" + getId(document));
  }

  static String getId(Object item) {
    Objects.assertNotNull("item", item);
    // This is an identity hash, not equals(), so two equal but distinct documents get different
    // ids.
    return Integer.toString(System.identityHashCode(item));
  }
  
  @Override
  public boolean equals(DataFlavor obj) {
    // A matching MIME type is not enough: a reorder flavor and a JVM-local flavor for the same
    // document stay unequal.
    return super.equals(obj) && Objects.equals(getClass(), obj.getClass());
  }
  
  @Override
  public int hashCode() {
    // The class is mixed in so that hashCode stays consistent with the class-sensitive equals.
    return super.hashCode() + 31 * getClass().hashCode();
  }
  
  /**
   * Checks whether the given flavor is a jadice local flavor created for the
   * given document. The Document's identity hash code is put in the MIME type
   * as <code>document</code> parameter, which makes data flavors for different
   * documents different.
   * 
   * @param flavor the data flavor to compare
   * @param document the document to compare
   * @return true if the given document has the same id information
   */
  public static boolean isFromSameDocument( DataFlavor flavor, Document document ) {
    Objects.assertNotNull("flavor", flavor);
    Objects.assertNotNull("document", document);
    
    return flavor instanceof AbstractJadiceLocalDataFlavor &&
        Objects.equals(flavor.getParameter("document"), getId(document));
  }
  
}
