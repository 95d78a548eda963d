package com.belsatro.jadice.document.internal.specref;

/**
 * This annotation can be added to any field, method, class or constructor to point at what needs to be taken into account when working on those
 * elements.
 * 
 * In particular it references a set of (one or more) sections in a document which was used during the development and therefore referenced by 
 * a couple of elements:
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
public @interface SpecRefs {
  Refer[] value ();
}
