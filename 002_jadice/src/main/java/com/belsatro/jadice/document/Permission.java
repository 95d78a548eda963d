package com.belsatro.jadice.document;

/**
 * Decides by a vote whether an {@link Intent} may be carried out.
 * 
 * @see com.belsatro.jadice.document.Intent Intent
 * @see Permission.Vote Vote
 * 
 * @param <D>
 *          the context that can be asked for permission
 */
public interface Permission<D> {

  /** Grants the permission with any intent. DANGEROUS, handle with care. */
  static final Permission<Object> GRANT_ALL = new Permission<Object>() {

                                              // Grants every intent on every subject.
                                              @Override
                                              public Vote vote(Object subject,
                                                  Intent intent) {
                                                return Vote.GRANT;
                                              }

                                              @Override
                                              public boolean pertainsTo(
                                                  Class<? extends Intent> intentType) {
                                                // Claims every intent type, so it applies wherever
                                                // it is consulted.
                                                return true;
                                              }
                                            };

  /** Denies the permission with any intent. */
  static final Permission<Object> DENY_ALL  = new Permission<Object>() {

                                              @Override
                                              public Vote vote(Object subject,
                                                  Intent intent) {
                                                // Denies every intent on every subject and never
                                                // abstains.
                                                return Vote.DENY;
                                              }

                                              @Override
                                              public boolean pertainsTo(
                                                  Class<? extends Intent> intentType) {
                                                // Claims every intent type, so it applies wherever
                                                // it is consulted.
                                                return true;
                                              }

                                            };

  /**
   * The vote can be deny, grant or abstain. The vote ABSTAIN leaves the choice to
   * others.
   */
  public enum Vote {
    /**
     * The {@link Intent} has been answered positively.
     */
    GRANT,

    /**
     * The {@link Intent} has been answered negatively.
     */
    DENY,

    /**
     * The {@link Permission} neither grants nor denies the {@link Intent}.
     */
    ABSTAIN
  };

  /**
   * Votes on the given {@link Intent}.
   * 
   * @param subject
   *          the subject on which the permission is asked about
   * @param intent
   *          the {@link Intent Intent} to act upon
   * @return {@link Vote#GRANT}, {@link Vote#DENY} or {@link Vote#ABSTAIN}
   */
  Vote vote(D subject, Intent intent);

  /**
   * Tells whether this permission is concerned with the given {@link Intent} type.
   * 
   * @param intentType
   *          the type of intent
   * @return <code>true</code> if this permission pertains to the intent type
   */
  boolean pertainsTo(Class<? extends Intent> intentType);
}
