package com.belsatro.jadice.format.modca.internal.config;

import javax.xml.bind.annotation.XmlType;

/**
 * JAXB bean for the unicode element of a {@link Codepoint}.
 */
@XmlType
public class Unicode
{
}
