package com.belsatro.jadice.annotation.auth;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Intent;

/**
 * This is the abstract base class for <em>all</em> document-specific
 * {@link com.belsatro.jadice.document.Permission} instances related to
 * {@link AnnotationIntent}s.
 */
public abstract class DocumentAnnotationPermission implements com.belsatro.jadice.document.Permission<Document> {

	/**
	 * This Factory can be used to create {@link AnnotationIntent}-related
	 * permissions with a given vote.
	 */
	public static class Factory {
		/**
		 * Fixed per factory. Every permission the factory creates votes GRANT or DENY regardless
		 * of the document or intent passed to vote.
		 */
		protected final boolean isAllow;

		/**
		 * This is an inner, non-static class, so vote reads isAllow from the factory that created
		 * the permission.
		 */
		protected abstract class AbstractPerm extends DocumentAnnotationPermission {
			public Vote vote( Document voteFor, Intent voteAbout ) {
				return isAllow ? Vote.GRANT : Vote.DENY;
			}
		}

		/**
		 * This constructor is package-private, so outside this package only the ALLOW and DENY
		 * factories below exist.
		 */
		Factory( boolean isAllow ) {
			this.isAllow = isAllow;
		}

		/**
		 * This is the document-specific {@link RemoveAnnotationIntent}-related
		 * permission that represents the vote of this factory.
		 */
		public final DocumentAnnotationPermission REMOVE = new AbstractPerm() {
			// isAssignableFrom makes the permission apply to subclasses of the intent as well.
			public boolean pertainsTo( Class<? extends Intent> eventClass ) {
				return RemoveAnnotationIntent.class.isAssignableFrom( eventClass );
			}
		};

		/**
		 * This is the document-specific {@link AddAnnotationIntent}-related
		 * permission that represents the vote of this factory.
		 */
		public final DocumentAnnotationPermission ADD = new AbstractPerm() {
			public boolean pertainsTo( Class<? extends Intent> eventClass ) {
				return AddAnnotationIntent.class.isAssignableFrom( eventClass );
			}
		};

		/**
		 * This is the document-specific
		 * {@link ChangeAnnotationIntent}-related permission that represents the
		 * vote of this factory.
		 */
		public final DocumentAnnotationPermission CHANGE = new AbstractPerm() {
			public boolean pertainsTo( Class<? extends Intent> eventClass ) {
				return ChangeAnnotationIntent.class.isAssignableFrom( eventClass );
			}
		};
	}

	/**
	 * REMOVE, ADD and CHANGE are instance fields, so ALLOW.ADD and DENY.ADD are distinct objects
	 * with opposite votes.
	 */
	public static final Factory ALLOW = new Factory( true );

	public static final Factory DENY = new Factory( false );

}
