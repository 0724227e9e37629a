package com.calbetra.services.data;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;

/**
 * A read-only account view that declares getters only. It extends Serializable, so implementations
 * must keep their fields serializable.
 */
public interface User extends Serializable {

    public Long getId();

    /**
     * Get user name
     *
     * @return
     */
    public String getUserName();

    public String getAccountId();

    /**
     * Get first name
     *
     * @return
     */
    public String getFirstName();

    /**
     * Get last name
     *
     * @return
     */
    public String getLastName();

    /**
     * Get email
     *
     * @return
     */
    public String getEmail();

    /**
     * Get creation date and time
     *
     * @return
     */
    public OffsetDateTime getCreationDate();

    /**
     * Get last logged in date and time
     *
     * @return
     */
    public OffsetDateTime getLastAccessDate();

    /**
     * Get creation date and time as local date and time
     *
     * @return
     */
    public LocalDateTime getCreationAsLocalDateTime();

    /**
     * Get user preferences
     * 
     * @return
     */
    public UserPreferences getUserPreferences();

}
