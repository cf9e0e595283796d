/*
 * Stand-in for the PAX device SDK (com.pax.dal), which no registry serves: the called members only.
 * There is no PAX device on this machine; NeptuneDiamondUser.getDal refuses to hand one out.
 */
package com.pax.dal;

public interface IDAL {
    IPrinter getPrinter();
}
