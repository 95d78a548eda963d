/*
 * Callback that translates one attribute into a context of type C, invoked by TranslationService.
 */
package com.belsatro.jadice.document.internal.model.ls.attrib.trans;

import com.belsatro.jadice.document.internal.model.ls.attrib.Attribute;

public interface AttributeTranslator<C extends TranslationContext> {
  void translate(Attribute attribute, C context);
}
