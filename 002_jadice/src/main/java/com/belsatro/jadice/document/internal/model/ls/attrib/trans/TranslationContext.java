package com.belsatro.jadice.document.internal.model.ls.attrib.trans;

// Marker interface for the context an attribute is translated into.
public interface TranslationContext {

}
