package com.belsatro.jadice.annotation.auth;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.document.Intent;

/**
 * This is the abstract base class for <em>all</em> annotation-specific
 * {@link com.belsatro.jadice.document.Permission} instances related to
 * {@link AnnotationIntent}s.
 */
public abstract class IndividualAnnotationPermission implements com.belsatro.jadice.document.Permission<Annotation> {

	/**
	 * This Factory can be used to create {@link AnnotationIntent}-related
	 * permissions with a given vote.
	 */
	public static class Factory {
		/**
		 * Fixed per factory. Each permission it creates always votes GRANT or DENY, whatever
		 * annotation or intent is passed.
		 */
		protected final boolean isAllow;

		/**
		 * This is an inner class, so vote reads isAllow from the enclosing factory instance.
		 */
		protected abstract class AbstractPerm extends IndividualAnnotationPermission {
			public Vote vote( Annotation voteFor, Intent voteAbout ) {
				return isAllow ? Vote.GRANT : Vote.DENY;
			}

		}

		/**
		 * This constructor is package-private, so outside this package only ALLOW and DENY are
		 * available.
		 */
		Factory( boolean isAllow ) {
			this.isAllow = isAllow;
		}

		/**
		 * This is the annotation-specific {@link RemoveAnnotationIntent}-related
		 * permission that represents the vote of this factory.
		 */
		public final IndividualAnnotationPermission REMOVE = new AbstractPerm() {
			// isAssignableFrom makes the permission cover subclasses of the intent too. Unlike the
			// document-level factory, this one has no ADD but offers SHOW and WRITE.
			public boolean pertainsTo( Class<? extends Intent> eventClass ) {
				return RemoveAnnotationIntent.class.isAssignableFrom( eventClass );
			}
		};

		/**
		 * This is the annotation-specific {@link ChangeAnnotationIntent}-related
		 * permission that represents the vote of this factory.
		 */
		public final IndividualAnnotationPermission CHANGE = new AbstractPerm() {
			public boolean pertainsTo( Class<? extends Intent> eventClass ) {
				return ChangeAnnotationIntent.class.isAssignableFrom( eventClass );
			}
		};

		/**
		 * This is the annotation-specific {@link ShowAnnotationIntent}-related
		 * permission that represents the vote of this factory.
		 */
		public final IndividualAnnotationPermission SHOW = new AbstractPerm() {
			public boolean pertainsTo( Class<? extends Intent> eventClass ) {
				return ShowAnnotationIntent.class.isAssignableFrom( eventClass );
			}
		};

		/**
		 * This is the annotation-specific {@link WriteAnnotationIntent}-related
		 * permission that represents the vote of this factory.
		 */
		public final IndividualAnnotationPermission WRITE = new AbstractPerm() {
			public boolean pertainsTo( Class<? extends Intent> eventClass ) {
				return WriteAnnotationIntent.class.isAssignableFrom( eventClass );
			}
		};
	}

	/**
	 * Each factory holds its own REMOVE, CHANGE, SHOW and WRITE instances. ALLOW.SHOW and
	 * DENY.SHOW are therefore different objects.
	 */
	public static final Factory ALLOW = new Factory( true );

	public static final Factory DENY = new Factory( false );
}
