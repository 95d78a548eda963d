/*
 * Answers whether an annotation may be changed, removed or shown by handing the annotation and one
 * shared intent per action to that annotation's own permissions object.
 */
package com.belsatro.jadice.annotation.auth;

import com.belsatro.jadice.annotation.Annotation;

/**
 * This is the central access-point for verifying annotation access permissions.
 */
public class Permission {
	/**
	 * The intent classes declare no fields, so one shared instance of each serves every check.
	 */
	private static final AnnotationIntent CHANGE = new ChangeAnnotationIntent();
	private static final AnnotationIntent REMOVE = new RemoveAnnotationIntent();
	private static final AnnotationIntent SHOW = new ShowAnnotationIntent();
	
	public static final boolean isChangeAllowed( Annotation that ) {
		return that.getPermissions().isPermissionGranted( that, CHANGE );
	}
	
	public static final boolean isRemoveAllowed( Annotation that ) {
		return that.getPermissions().isPermissionGranted( that, REMOVE );
	}
	
	public static final boolean isShowAllowed( Annotation that ) {
		return that.getPermissions().isPermissionGranted( that, SHOW );
	}
}
