/*
 * Stand-in for the PAX Neptune Diamond API, which no registry serves: the called members only.
 * This machine is no PAX terminal, so getDal always fails as it does off such a device.
 */
package com.pax.neptune.diamond.api;

import android.content.Context;

import com.pax.dal.IDAL;

public class NeptuneDiamondUser {
    private static final NeptuneDiamondUser instance = new NeptuneDiamondUser();

    public static NeptuneDiamondUser getInstance() {
        return instance;
    }

    public IDAL getDal(Context context) throws Exception {
        throw new Exception("No PAX device on this machine");
    }
}
