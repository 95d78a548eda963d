package com.belsatro.jadice.swing.infotree.ls;

/**
 * The LogicalStructModule makes the logical structure of a document appear in the info tree.
 * 
 * @privatable
 */
@Deprecated
public class LogicalStructModule extends com.belsatro.jadice.swing.internal.infotree.ls.LogicalStructModule {

}
