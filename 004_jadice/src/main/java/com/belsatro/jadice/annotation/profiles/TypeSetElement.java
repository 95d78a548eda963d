/*
 * Common base for type set entries, naming both subclasses to JAXB.
 */
package com.belsatro.jadice.annotation.profiles;

import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso( { TypeRef.class, TypeSet.class })
public abstract class TypeSetElement {
}
