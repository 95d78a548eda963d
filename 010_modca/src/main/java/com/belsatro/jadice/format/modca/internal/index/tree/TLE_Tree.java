/*
 * Builds a metadata tree rooted at a "TLE-Fields" node, using the same structure as NOP_Tree. A
 * stack tracks the open nodes with the root at the bottom. Enter calls push a new child, leave
 * calls pop it, and add calls attach to the current top. Page and TLE field content is written by
 * ModcaUtils.addTLEFieldsToMetaData.
 */
package com.belsatro.jadice.format.modca.internal.index.tree;

import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.jadice.format.modca.internal.ModcaUtils;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

import java.util.EmptyStackException;
import java.util.Stack;

public class TLE_Tree {

  private final MutableMetadataNode metadata;

  /**
   * The root stays at the bottom of the stack, so the first enterPageGroup or addTLE call attaches
   * to it when no node has been entered.
   */
  private final Stack<MutableMetadataNode> nodes = new Stack<MutableMetadataNode>();

  public TLE_Tree() {
    metadata = MetadataBuilder.newDocument(true).setInvalidCharacterHandling(MetadataBuilder.InvalidCharacterHandling.STRIP)
        .addRoot("TLE-Fields");

    nodes.push(metadata);
  }

  public void enterDocument() {
    // Always added under the root rather than the current top, so Document nodes never nest inside
    // page groups.
    nodes.push(metadata.addNode("Document"));
  }

  public void leaveDocument() {
    // Pop errors are ignored, so extra leave calls are harmless here. If the root itself has been
    // popped, however, enterPageGroup and addBPG throw EmptyStackException.
    try {
      nodes.pop();
    } catch (EmptyStackException e) {
      // ignore
    }
  }

  public void enterPageGroup(String name) {
    MutableMetadataNode pgNode = nodes.peek().addNode("PageGroup");
    pgNode.addAttribute("name", name);
    nodes.push(pgNode);
  }

  public void leavePageGroup() {
    try {
      nodes.pop();
    } catch (EmptyStackException e) {
      // ignore
    }
  }

  public void addBPG(ModcaStruct struct, int pageIndex) {
    // The page goes under the current top, so pages added while a page group is open become
    // children of that group; pageIndex is stored exactly as passed.
    MutableMetadataNode pageNode = nodes.peek().addNode("Page");
    pageNode.addAttribute("name", struct.getName());
    pageNode.addAttribute("pageIndex", pageIndex);

    ModcaUtils.addTLEFieldsToMetaData(pageNode, struct);
  }

  public void addTLE(ModcaStruct struct) {
    try {
      ModcaUtils.addTLEFieldsToMetaData(nodes.peek(), struct);
    } catch (EmptyStackException e) {
      // ignore
    }
  }

  /**
   * @return the document root of the built tree
   */
  public Metadata getMetaData() {
    return metadata.getDocument();
  }
}
