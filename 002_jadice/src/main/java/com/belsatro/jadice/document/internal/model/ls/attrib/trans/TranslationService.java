/*
 * Routes attributes to translators registered either for a whole namespace identifier or for one
 * definition name within it. Each registration method reduces a Namespace or AttributeDefinition
 * to strings and files the translator in a per-namespace rack, which is created on first use.
 * translate finds the rack by the attribute's namespace identifier, then calls the namespace-wide
 * translators first and the name-specific ones after, each group in registration order. An
 * attribute whose namespace has no rack is ignored.
 */
package com.belsatro.jadice.document.internal.model.ls.attrib.trans;

import com.belsatro.jadice.document.internal.model.ls.attrib.Attribute;
import com.belsatro.jadice.document.internal.model.ls.attrib.AttributeDefinition;
import com.belsatro.jadice.document.internal.model.ls.attrib.Namespace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranslationService<C extends TranslationContext> {

  // Container for all {@link AttributeTranslator Translators} a namespace contains.
  private static class TranslatorsRack<C extends TranslationContext> {
    /**
     * Translators called for every attribute of the namespace, always before the name-specific
     * ones.
     */
    private final List<AttributeTranslator<C>>                         entire   = new ArrayList<AttributeTranslator<C>>(5);
    /**
     * Translators keyed by definition name; each list is created on the first registration for
     * that name.
     */
    private final Map<String, List<AttributeTranslator<C>>> specific = new HashMap<String, List<AttributeTranslator<C>>>();

    void equipForEntireNamespace(AttributeTranslator<C> translator) {
      this.entire.add(translator);
    }

    void equipFor(String definitionName, AttributeTranslator<C> translator) {
      getOrCreateTranslatorsList(definitionName).add(translator);
    }

    List<AttributeTranslator<C>> getForEntireNamespace() {
      return this.entire;
    }

    List<AttributeTranslator<C>> getFor(String definitionName) {
      List<AttributeTranslator<C>> translators = this.specific.get(definitionName);
      if (translators != null) {
        return translators;
      }
      // An unknown name yields an empty list, so dispatchTo loops zero times and needs no null
      // check.
      return Collections.emptyList();
    }

    private final List<AttributeTranslator<C>> getOrCreateTranslatorsList(String attributeDefinitionName) {
      if (this.specific.containsKey(attributeDefinitionName)) {
        return this.specific.get(attributeDefinitionName);
      }

      List<AttributeTranslator<C>> result = new ArrayList<AttributeTranslator<C>>(4);
      this.specific.put(attributeDefinitionName, result);
      return result;
    }
  }

  private final Map<String, TranslatorsRack<C>> racks = new HashMap<String, TranslatorsRack<C>>();

  private TranslatorsRack<C> getOrCreateRack(String namespaceName) {
    TranslatorsRack<C> rack;

    if (this.racks.containsKey(namespaceName)) {
      rack = this.racks.get(namespaceName);
    } else {
      rack = new TranslatorsRack<C>();
      this.racks.put(namespaceName, rack);
    }
    
    return rack;
  }

  public void registerTranslator(AttributeTranslator<C> translator, Namespace namespace) {
    registerTranslator(translator, namespace.getIdentifier());
  }
  
  public void registerTranslator(AttributeTranslator<C> translator, String namespaceName) {
    getOrCreateRack(namespaceName).equipForEntireNamespace(translator);
  }

  public void registerTranslator(AttributeTranslator<C> translator, AttributeDefinition definition) {
    registerTranslator(translator, definition.getNamespace(), definition.name());
  }
  
  public void registerTranslator(AttributeTranslator<C> translator, Namespace namespace, String definitionName) {
    registerTranslator(translator, namespace.getIdentifier(), definitionName);
  }
  
  /**
   * Lists allow duplicates, so registering the same translator twice makes it run twice for each
   * matching attribute.
   */
  public void registerTranslator(AttributeTranslator<C> translator, String namespaceName, String definitionName) {
    TranslatorsRack<C> rack = getOrCreateRack(namespaceName);

    rack.equipFor(definitionName, translator);
  }

  
  public void translate(Attribute attribute, C context) {
    // Racks are keyed by the identifier string alone, so distinct Namespace objects with equal
    // identifiers share one rack.
    TranslatorsRack<C> racksForAttribute = this.racks.get(attribute.getDefinition().getNamespace().getIdentifier());

    if (racksForAttribute != null) {
      
      /* Dispatch all translation attempts to the translators registered for the entire namespace. */
      dispatchTo(racksForAttribute.getForEntireNamespace(),
                 attribute, 
                 context);
      
      /* Dispatch all translation attempts to the translators registered for
       * the definition name of this attribute. */
      dispatchTo(racksForAttribute.getFor(attribute.getDefinition().name()),
                 attribute,
                 context);
      
    }
  }
  
  
  /**
   * An exception thrown by a translator propagates and skips the translators after it, including
   * the whole name-specific group.
   */
  private void dispatchTo(List<AttributeTranslator<C>> translators, Attribute attribute, C context) {    
    for(AttributeTranslator<C> translator : translators) {
      translator.translate(attribute, context);
    }
  }
  
}
