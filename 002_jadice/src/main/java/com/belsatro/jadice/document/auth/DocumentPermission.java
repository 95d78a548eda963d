package com.belsatro.jadice.document.auth;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Intent;
import com.belsatro.jadice.document.Permission;
import com.belsatro.jadice.document.flavor.AbstractJadiceLocalDataFlavor;
import com.belsatro.jadice.document.flavor.IntraDOCPDataFlavor;
import com.belsatro.jadice.document.flavor.JVMLocalDataFlavor;

import java.awt.datatransfer.DataFlavor;

/**
 * <p>
 * Factory for permissions on a {@link Document}.
 * </p>
 */
public abstract class DocumentPermission implements Permission<Document> {
  /**
   * The package-private constructor limits subclasses to this package, in practice the factory's
   * inner classes.
   */
  DocumentPermission() {
    // not instantiatable
  }

  /**
   * <p>
   * Accessor to all {@link DocumentPermission}s that satisfy a boolean state
   * set at instantiation.
   * </p>
   */
  public static final class DocumentPermissionFactory {

    /**
     * Only the shared allow and deny instances below are created.
     */
    DocumentPermissionFactory(boolean isAllow) {
      this.isAllow = isAllow;
    }

    private final boolean isAllow;

    /**
     * Every permission from one factory casts the same fixed vote. Subclasses decide only which
     * intent types they apply to.
     */
    abstract class FactoryPermission extends DocumentPermission {
      @Override
      public Vote vote(Document subject, Intent intent) {
        return isAllow ? Vote.GRANT : Vote.DENY;
      }
    }

    /**
     * An Allow/Deny permission to add a {@link Page} to a document.
     */
    public final DocumentPermission addPages = new FactoryPermission() {
      @Override
      public boolean pertainsTo(Class<? extends Intent> intentType) {
        // isAssignableFrom also matches subclasses of the intent type.
        return AddPagesIntent.class.isAssignableFrom(intentType);
      }
    };

    /**
     * An Allow/Deny permission to remove a {@link Page} from a document.
     */
    public final DocumentPermission removePages = new FactoryPermission() {
      @Override
      public boolean pertainsTo(Class<? extends Intent> intentType) {
        return RemovePagesIntent.class.isAssignableFrom(intentType);
      }
    };

    /**
     * An Allow/Deny permission to re-order Pages within a document.
     */
    public final DocumentPermission reorderPages = new FactoryPermission() {
      @Override
      public boolean pertainsTo(Class<? extends Intent> intentType) {
        return ReorderIntent.class.isAssignableFrom(intentType);
      }
    };

    /**
     * <p>
     * Allows a {@link DataFlavor} that originates from a different document
     * whilst remaining within the same JVM.
     * </p>
     * <p>
     * Any other Import request will be {@link Vote#ABSTAIN abstained} from.
     * </p>
     * 
     * @see JVMLocalDataFlavor
     */
    @SuppressWarnings("synthetic-access")
    public final DocumentPermission importWithinJVM = new ImportPermission() {
      @Override
      public Vote vote(Document subject, Intent intent) {
        // The cast relies on vote being called only for intents that pertainsTo accepted. Any
        // other intent raises ClassCastException.
        final DataFlavor flavor = ((ImportIntent)intent).flavor;

        // This grants or denies only JVM-local flavors from a different document. A flavor from
        // the same document is abstained from, which is the opposite of exportWithinJVM.
        return JVMLocalDataFlavor.isJVMLocalDataFlavor(flavor)
            && !AbstractJadiceLocalDataFlavor.isFromSameDocument(flavor, subject)
                ? super.vote(subject, intent)
                : Vote.ABSTAIN;
      }
    };

    /**
     * <p>
     * Allows importing of a {@link DataFlavor} originating from another
     * process' DOCP (assuming both are local. i.e. runnning on the same
     * machine)
     * </p>
     * <p>
     * Any other Import request will be {@link Vote#ABSTAIN abstained} from.
     * </p>
     * 
     * @see IntraDOCPDataFlavor
     */
    @SuppressWarnings("synthetic-access")
    public final DocumentPermission importFromDOCP = new ImportPermission() {
      @Override
      public Vote vote(Document subject, Intent intent) {
        final DataFlavor flavor = ((ImportIntent)intent).flavor;

        // This votes only for DOCP flavors coming from another JVM. DOCP flavors from the same JVM
        // are abstained from.
        return IntraDOCPDataFlavor.isIntraDOCPDataFlavor(flavor)
          && !IntraDOCPDataFlavor.isFromSameJVM(flavor)
            ? super.vote(subject, intent)
            : Vote.ABSTAIN;
      }
    };

    /**
     * <p>
     * Allows all Import.
     * </p>
     */
    @SuppressWarnings("synthetic-access")
    public final DocumentPermission importAny = new ImportPermission();

    /**
     * <p>
     * Allows a {@link DataFlavor} that originates from the same document whilst
     * remaining within the same JVM.
     * </p>
     * <p>
     * Any other Export request will be {@link Vote#ABSTAIN abstained} from.
     * </p>
     */
    @SuppressWarnings("synthetic-access")
    public final DocumentPermission exportWithinJVM = new ExportPermission() {
      @Override
      public Vote vote(Document subject, Intent intent) {
        final DataFlavor flavor = ((ExportIntent)intent).flavor;

        // Export votes only when the JVM-local flavor comes from the subject document itself.
        return JVMLocalDataFlavor.isJVMLocalDataFlavor(flavor)
            && AbstractJadiceLocalDataFlavor.isFromSameDocument(flavor, subject)
                ? super.vote(subject, intent)
                : Vote.ABSTAIN;
      }
    };

    /**
     * <p>
     * Allows exporting to a {@link DataFlavor} targetting another process (e.g.
     * via DOCP).
     * </p>
     * <p>
     * Any other Export request will be {@link Vote#ABSTAIN abstained} from.
     * </p>
     * 
     * @see IntraDOCPDataFlavor
     */
    @SuppressWarnings("synthetic-access")
    public final DocumentPermission exportToDOCP = new ExportPermission() {
      @Override
      public Vote vote(Document subject, Intent intent) {
        final DataFlavor flavor = ((ExportIntent)intent).flavor;

        // Export votes only for DOCP flavors created in this JVM, which is the mirror image of
        // importFromDOCP.
        return IntraDOCPDataFlavor.isIntraDOCPDataFlavor(flavor)
          && IntraDOCPDataFlavor.isFromSameJVM(flavor)
            ? super.vote(subject, intent)
            : Vote.ABSTAIN;
      }
    };

    /**
     * <p>
     * Allows all Export.
     * </p>
     */
    @SuppressWarnings("synthetic-access")
    public final DocumentPermission exportAny = new ExportPermission();

    /**
     * Without a vote override, exportAny answers every ExportIntent with the factory's fixed vote.
     */
    class ExportPermission extends FactoryPermission {
      @Override
      public boolean pertainsTo(Class<? extends Intent> intentType) {
        return ExportIntent.class.isAssignableFrom(intentType);
      }
    }

    /**
     * Without a vote override, importAny answers every ImportIntent with the factory's fixed vote.
     */
    class ImportPermission extends FactoryPermission {
      @Override
      public boolean pertainsTo(Class<? extends Intent> intentType) {
        return ImportIntent.class.isAssignableFrom(intentType);
      }
    }
  }

  /**
   * <p>
   * An allowing factory for {@link DocumentPermission}s.
   * </p>
   * 
   * @see DocumentPermissionFactory
   */
  public static final DocumentPermissionFactory allow = new DocumentPermissionFactory(true);

  /**
   * <p>
   * A denying factory for {@link DocumentPermission}s.
   * </p>
   * 
   * @see DocumentPermissionFactory
   */
  public static final DocumentPermissionFactory deny = new DocumentPermissionFactory(false);
}
