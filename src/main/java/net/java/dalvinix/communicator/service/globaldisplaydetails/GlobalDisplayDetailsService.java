package net.java.dalvinix.communicator.service.globaldisplaydetails;

/**
 * The user's display details.
 */
public interface GlobalDisplayDetailsService {
    /**
     * @return the user's display name
     */
    String getGlobalDisplayName();
}
