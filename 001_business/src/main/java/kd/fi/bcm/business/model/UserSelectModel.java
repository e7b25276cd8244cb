package kd.fi.bcm.business.model;

import java.io.Serializable;

/**
 * The member choices a user made on a page, kept between visits.
 */
public class UserSelectModel implements Serializable {

    /**
     * Kept at 1L; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;
}
