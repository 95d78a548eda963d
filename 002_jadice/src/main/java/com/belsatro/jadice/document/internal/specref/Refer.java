package com.belsatro.jadice.document.internal.specref;

/**
 * This annotation can be used in conjunction with {@link SpecRefs} as a "check mark" that the implementation was done and
 * checked against the respective document 'to'.
 * 
 * In particular it references a section in the documents which was used during the development and therefore referenced by three elements:
 * <ul>
 * <li>{@code Spec to()} - a reference to which document was used
 * <li>{@code String section()} - wherein the section was described in a particular document
 * <li>{@code int page()} - on which page within that document.
 * </ul>
 * 
 * Optionally it's possible to provide free form text in {@code String called() } to describe which section was used during development. This
 * will help to quickly glance at the documents section naming and checking careless / wrongly modified annotations.
 * 
 * Of course the users must acquire such a document themselves, as we cannot make them available public or really point to that documents as the
 * mostly have to be purchased at some 'store'.
 * 
 * IF A REFERENCE DOCUMENT IS MISSING, PLEASE CHECK WITH QA ON HOW WE ACCOUNTED / PURCHASED THAT DOCUMENT.
 * 
 */
public @interface Refer {
  Spec to ();

  /**
   * This is the section number, named within to document.
   */
  String section ();

  /**
   * This is the page in the referenced document where the section to take into account was described.
   * 
   * Please note that this is not the page number as it's annotated/printed in the document AND it might not even be one. It also refers to a
   * page within that respective PDF.
   */
  int page () default -1; // - 1 == not set

  /**
   * The section of the document, mapped as free-from string that summarises what might help to identify the section within the reference
   * document, sometimes it might be wise to also add what would be alternatives to that.
   */
  String called () default "";
}
