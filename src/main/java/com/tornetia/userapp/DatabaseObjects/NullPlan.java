/*
 * Placeholder plan with all numbers zero, empty strings, both flags false, and a null expiration
 * and email list.
 */
package com.tornetia.userapp.DatabaseObjects;

public class NullPlan extends Plan{
    public NullPlan() {
        super(0,0,0,0,0,0,0,
                "",0,
                "",0,"",
                "","",0,
                0,0, null, false, false, null);
    }
}
