package de.galbevo.firstspirit.agency;

/**
 * {@link Specialist} for locking the UI of specific CMS user agents.
 */
public interface UILockAgent {

    /**
     * Key used to look up this agent from a broker.
     */
    public static final SpecialistType<UILockAgent> TYPE = new SpecialistType<UILockAgent>() {};

    /**
     * Returns whether the user interface of the CMS user agent is locked.
     *
     * Note: This method is only meant to observe this state, and does not guarantee, that
     * {@link #lock()} will succeed.
     *
     * @return <code>true</code> if the user interface is locked
     */
    public boolean isLocked();

    /**
     * Tries to lock the graphical user interface of a CMS user agent
     * and returns whether the attempt was successful.
     *
     * @return {true} if lock is successful and interface modifications are sufficiently disabled
     */
    public boolean lock();


}
