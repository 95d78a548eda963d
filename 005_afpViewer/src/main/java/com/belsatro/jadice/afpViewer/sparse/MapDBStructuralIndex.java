/*
 * Persists a sparse-document index in a MapDB file whose name is the SHA-1 hex digest of the given
 * identity strings, so each distinct combination gets its own store in the directory. If opening a
 * store fails, every file in that directory starting with the digest is deleted and a fresh store
 * is created. Named tree maps and tree sets are exposed as the writable index views that a reader
 * fills. A metadata map records the digest, the identity strings and the creation time. isComplete
 * trusts the store only after markComplete has committed a flag and the recorded identity still
 * matches.
 */
package com.belsatro.jadice.afpViewer.sparse;

import com.belsatro.jadice.document.internal.sparse.index.WritableGenericIndex;
import com.belsatro.util.base.Strings;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.NavigableSet;

import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Fun;

public class MapDBStructuralIndex implements WritableGenericIndex {
  private DB db;
  private final BTreeMap<String, Serializable> structuralIndex;
  private final File dbDirectory; // directory storing the DB files
  private final String[] fileIDComponents; // additional multi-file-indices must derive this from the primary file
  /**
   * Hex SHA-1 of the identity strings. It is both the DB file name and the prefix used to find
   * that store's files during cleanup.
   */
  private String id;

  public MapDBStructuralIndex( File dbDirectory, String... fileIDComponents ) {
    this.dbDirectory = dbDirectory;
    this.fileIDComponents = fileIDComponents;
    try {
      MessageDigest md = MessageDigest.getInstance( "SHA1" );
      // The strings are hashed in order and without separators, using the platform default
      // charset. AfpFileOpener passes path, length and modification date, so a changed length
      // gives a new file name.
      for ( String c: fileIDComponents ) {
        md.update( c.getBytes() );
      }

      id = Strings.toHex( md.digest() );
      File dbFile = new File( dbDirectory, id );
      try {
        // The first attempt enables async writes, compression and memory mapping. The fallback
        // below recreates the store with async writes only.
        db = DBMaker.newFileDB( dbFile ).asyncWriteEnable().compressionEnable().mmapFileEnable().make();
      } catch ( Throwable e ) {
        // for whatever reason, the metadata is not readable. This could be because the file is empty or just corrupt
        // In any case, we can just delete all DB related files and start from scratch

        File[] staleFiles = dbFile.getParentFile().listFiles( new FileFilter() {
          @Override
          public boolean accept( File pathname ) {
            return pathname.getName().startsWith( id );
          }
        } );
        // listFiles returns null when the directory cannot be listed, which is treated as no stale
        // files.
        for ( File f: staleFiles != null ? staleFiles : new File[0] ) {
          f.delete();
        }
        db = DBMaker.newFileDB( dbFile ).asyncWriteEnable().make();
      }

      // These entries are rewritten on every open, Created included. Complete is left alone, so a
      // reopened store keeps a flag committed earlier.
      BTreeMap<String, Object> metadata = db.getTreeMap( "metadata" );
      metadata.put( "ID", id ); // just for sanity check
      metadata.put( "FileID", fileIDComponents ); // just for sanity check
      metadata.put( "Created", new Date() );

      structuralIndex = db.getTreeMap( "structuralIndex" );
    } catch ( NoSuchAlgorithmException e ) {
      throw new RuntimeException( "Unexpected: can't create SHA-1 hash", e );
    }
  }

  /**
   * The commit persists the flag together with all index writes made before it.
   */
  public void markComplete() {
    db.getTreeMap( "metadata" ).put( "Complete", true );
    db.commit();
  }

  public void close() {
    db.close();
  }

  @Override
  public boolean isComplete() {
    BTreeMap<String, Object> metadata = db.getTreeMap( "metadata" );
    return Boolean.TRUE.equals( metadata.get( "Complete" ) ) &&
        id.equals( metadata.get( "ID" ) ) &&
        Arrays.equals( fileIDComponents, (String[]) metadata.get( "FileID" ) );
  }

  @Override
  public <A extends Serializable, B extends Serializable> WritableIndexMap<A, B> getMap( String name ) {
    final BTreeMap<Serializable, Serializable> m = db.getTreeMap( name );
    return new WritableIndexMap<A, B>() {

      @Override
      public B get( Serializable key ) {
        return (B) m.get( key );
      }

      @Override
      public void put( A key, B value ) {
        m.put( key, value );
      }
    };
  }

  @Override
  public <K1 extends Serializable & Comparable<K1>, K2 extends Serializable & Comparable<K2>> WritableIndexSet<K1, K2> getSortedSet( String name ) {
    final NavigableSet<Fun.Tuple2<K1, K2>> s = db.getTreeSet( name );
    return new WritableIndexSet<K1, K2>() {
      @Override
      public Iterable<K2> getAll( K1 key ) {
        return Fun.filter( s, key );
      }

      @Override
      public void put( K1 k1, K2 k2 ) {
        s.add( Fun.t2( k1, k2 ) );
      }
    };
  }
}
